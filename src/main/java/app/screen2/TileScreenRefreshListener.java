/*
 * Acts only once: it removes itself from a live observer, then recomputes the RowScreenView's
 * column widths and rebuilds its rows, in that order.
 */
package app.screen2;

import android.view.ViewTreeObserver;

public class TileScreenRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {
  
  public final RowScreenView tileScreen;
  
  public TileScreenRefreshListener( RowScreenView screen ) {
    this.tileScreen = screen;
  }
  
  @Override
  public void onGlobalLayout() {
    if( tileScreen.getViewTreeObserver().isAlive() ) {
      tileScreen.getViewTreeObserver().removeOnGlobalLayoutListener( this );
    }

    tileScreen.computeColumnWidth();
    tileScreen.buildRows();
  }
}
