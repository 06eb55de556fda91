package app.screen2;

import android.os.Handler;
import android.os.Message;

/**
 * Clears the signature screen's views, preview bitmap and drawn signature when a message arrives.
 */
public class ImageViewResetHandler extends Handler {

  public final SignatureScreenView imageScreen;

  public ImageViewResetHandler( SignatureScreenView screen ) {
    super(); 
    this.imageScreen = screen; 
  }
  
  @Override
  public void handleMessage( Message msg ) {
    imageScreen.removeAllViewsInLayout();
    if( imageScreen.previewBitmap != null ) {
      imageScreen.previewBitmap.recycle();
      imageScreen.previewBitmap = null;
    }
    if( imageScreen.signatureView != null ) {
      imageScreen.signatureView.clear();
    }

    super.handleMessage( msg );
  }
  
}
