/*
 * Builds a RowScreenView's tile content after its first global layout. It unregisters itself,
 * copies the question, the selection mode and the screen size into the view, and computes column
 * widths. It then adds the bars and question text, places a TileLayout inside a horizontal scroll
 * view, and calls buildRows.
 */
package app.screen2;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import com.zenlaro.client.android.app.R;

import app.listitem.TileLayout;
import app.ui.util.ScreenSize;
import lorvemex.Sink;
import app.ui2.StyleDrawables;
import formdata.MapDataSource;
import config.AnswerTypes;

public class TileScreenLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  public final RowScreenView tileScreen;
  public final MapDataSource question;
  public final ScreenSize data;

  public TileScreenLayoutListener( RowScreenView screen, MapDataSource question, ScreenSize data ) {
    this.tileScreen = screen;
    this.question = question;
    this.data = data;
  }

  @Override
  public void onGlobalLayout() {
    // Acts only once, since later layouts must not rebuild; isAlive is checked because removing a
    // listener from a dead observer throws.
    if( tileScreen.getViewTreeObserver().isAlive() ) {
      tileScreen.getViewTreeObserver().removeOnGlobalLayoutListener( this );
    }
    tileScreen.m_FormItemMap = (Sink)question;
    // Multi-select is on when AnswerTypes maps the mode to 1.
    tileScreen.m_MultiSelect = AnswerTypes.forMode( tileScreen.m_FormItemMap.getMode() ) == 1;
    tileScreen.m_ScreenData = data;
    tileScreen.computeColumnWidth();

    ViewGroup group;
    // Portrait builds into the view itself; landscape builds into a scroll view's content area
    // under a header bar.
    if( tileScreen.portrait ) {
      tileScreen.addAttachmentBar( tileScreen.m_FormItemMap, tileScreen );
      group = tileScreen;
    } else {
      tileScreen.createHeaderBar( tileScreen.m_FormItemMap );
      View screenView = StyleDrawables.createSimpleScrollView( tileScreen.m_FormItemMap );
      tileScreen.addView( screenView );
      group = (ViewGroup)screenView.findViewById( R.id.SynevelScreenContent );
    }
    tileScreen.addQuestionText( tileScreen.m_FormItemMap.getQuestionText(), group );

    tileScreen.m_RowContainer = new TileLayout( tileScreen.getContext() );
    // Tiles run horizontally unless the question is vertical.
    tileScreen.m_RowContainer.setHorizontalStyle( !tileScreen.m_FormItemMap.isVertical() );
    HorizontalScrollView scrollView = new HorizontalScrollView( tileScreen.getContext() );
    scrollView.addView( tileScreen.m_RowContainer );
    group.addView( scrollView );

    // Rows are built last, once m_RowContainer is in the hierarchy.
    tileScreen.buildRows();
    tileScreen.setContentDescription( "TileScreenView" );
  }
}
