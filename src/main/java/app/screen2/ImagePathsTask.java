package app.screen2;

/**
 * Applies imported values (one a column) to both the table's search row and the table screen. A
 * null array changes nothing.
 */
public class ImagePathsTask implements Runnable {
  
  public final TableScreenView2 screen;
  public final String[] paths; 
  
  public ImagePathsTask( TableScreenView2 screenView, String[] paths ) {
    this.screen = screenView;
    this.paths = paths;
  }
  
  @Override
  public void run() {
    if( paths != null ) {
      this.screen.tableView.fillValues( paths );
      this.screen.onHeadersChanged( paths ); 
    }
  }
  
}
