/*
 * Whatever message arrives, this handler clears a SignatureScreenView: it removes its child views,
 * recycles and drops the preview bitmap, and clears the signature view when present, before the
 * default handling.
 */
package app.screen2;

import android.os.Handler;
import android.os.Message;

public class ImageViewResetHandler extends Handler {

  public final SignatureScreenView imageScreen;

  public ImageViewResetHandler( SignatureScreenView screen ) {
    super(); 
    this.imageScreen = screen; 
  }
  
  @Override
  public void handleMessage( Message msg ) {
    imageScreen.removeAllViewsInLayout();
    if( imageScreen.m_PreviewBitmap != null ) {
      imageScreen.m_PreviewBitmap.recycle();
      imageScreen.m_PreviewBitmap = null;
    }
    if( imageScreen.m_SignatureView != null ) {
      imageScreen.m_SignatureView.clear();
    }

    super.handleMessage( msg );
  }
  
}
