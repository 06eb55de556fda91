/*
 * Menu screen view whose opening also reports to a caller: onOpen runs the inherited opening, then
 * hands the stored callbackArg to the callback's onCompleted.
 */
package app.questions;

import core.ItemsModel;
import android.view.View;

import app.dispatch.StartupDelegate;
import formdata.MapDataSource;
import app.screen.AbstractScreen;
import app.screen2.MenuScreenView2;
import app.ui.ActionListener;
import app.ui.util.ScreenSize;
import app.ui3.Refreshable;

public class CallbackSliderView extends MenuScreenView2 {
  public final ActionListener callback;
  public final MapDataSource callbackArg;


  public CallbackSliderView(QuestionViewObserver observer, View rootView, MapDataSource question, boolean portrait,
                            AbstractScreen listener, Refreshable navigator, StartupDelegate eventSink, boolean requestInitialFocus, ScreenSize viewport, ActionListener callback, MapDataSource callbackArg) {
    // The question is cast to ItemsModel; a question of another type throws ClassCastException
    // before any field is set.
    super(rootView, (ItemsModel) question, portrait, listener, navigator, eventSink, requestInitialFocus, viewport);
    this.callback = callback;
    this.callbackArg = callbackArg;
  }


  @Override
  public void onOpen() {
    super.onOpen();
    if (callback != null) {
      callback.onCompleted(callbackArg);
    }
  }
}
