package app.ui;

import android.content.Context;
import android.view.Display;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

/**
 * A runnable that sets the width of a dialog to the shorter
 * side of the screen and shows it
 * 
 */
public class DialogResizer implements Runnable {
  public final SslErrorDialog dialog;
  
  public DialogResizer(SslErrorDialog dialog) {
    this.dialog = dialog;
  }
  
  @Override
  public void run() {
    Display display = ((WindowManager) 
        dialog.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    int screenWidth = display.getWidth();
    int screenHeight = display.getHeight();
    
    // The shorter screen side is used so the dialog keeps the same width in portrait and
    // landscape.
    int width = screenWidth < screenHeight ? screenWidth : screenHeight;
    
    dialog.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
    
    // Showing happens inside the runnable, so the dialog appears only once the layout is set.
    dialog.show();
    
  }
}
