/*
 * Collapses the question view's footer bar while an observed flag is dirty and restores it once
 * the flag clears, only on devices without a hardware keyboard. The footer's width, height and
 * weight are kept in the question view's saved fields between the two updates, and quegtionView
 * must be set before updates arrive or they are ignored.
 */
package app.questions;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Observable;
import java.util.Observer;

import app.dispatch.AppConfig;
import app.dispatch.StartupDelegate;
import formdata.MapDataSource;
import app.screen.AbstractScreen;
import app.ui.ActionListener;
import app.ui.ObservableFlag;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui3.Refreshable;

public class QuestionViewObserver implements Observer {
  public QuestionView quegtionView;

  @Override
  public void update(Observable o, Object arg) {
    boolean refresh = ((ObservableFlag) o).dirty;

    if(quegtionView != null) {
      if (refresh) {
        if (!KeyboardUtils.hasHardwareKeyboard(quegtionView.getContext())) {
          quegtionView.getFooterBar();
          // Without layout params the measured size is saved, and savedWeight keeps its previous
          // value.
          if (quegtionView.getFooterBar().getLayoutParams() != null) {
            quegtionView.savedWidth = ((LinearLayout.LayoutParams) quegtionView.getFooterBar().getLayoutParams()).width;
            quegtionView.savedHeight = ((LinearLayout.LayoutParams) quegtionView.getFooterBar().getLayoutParams()).height;
            quegtionView.savedWeight = ((LinearLayout.LayoutParams) quegtionView.getFooterBar().getLayoutParams()).weight;
          } else {
            quegtionView.savedWidth = quegtionView.getFooterBar().getMeasuredWidth();
            quegtionView.savedHeight = quegtionView.getFooterBar().getMeasuredHeight();
          }
          // A 0 x 0 size collapses the footer. A second dirty update before a clean one saves
          // these 0 values, and the clean update then restores nothing.
          quegtionView.getFooterBar().setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }
      } else {
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) count as saved; for example, saved -1 x 120 with
        // weight 0 gives back a full-width footer 120 px high.
        if (!KeyboardUtils.hasHardwareKeyboard(quegtionView.getContext()) && quegtionView.savedWidth != 0 && quegtionView.savedHeight != 0) {
          quegtionView.getFooterBar();
          quegtionView.getFooterBar().setLayoutParams(new LinearLayout.LayoutParams(quegtionView.savedWidth, quegtionView.savedHeight, quegtionView.savedWeight));
        }
      }
    }
  }


  public QuestionView createQuestionView(View view, MapDataSource question, boolean portrait, StartupDelegate eventSink, AppConfig appConfig, AbstractScreen abstractScreen, Refreshable refreshable, ScreenSize viewport, AbstractScreen iterator, ActionListener callback) {
    throw null;
  }
}
