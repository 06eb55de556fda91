/*
 * Chart screen view whose opening only notifies a caller: onOpen passes the stored callbackArg to
 * the stored ActionListener's onCompleted, without running the inherited onOpen.
 */
package app.questions;

import android.view.View;

import app.dispatch.StartupDelegate;
import formdata.MapDataSource;
import app.screen.AbstractScreen;
import app.screen2.ChartScreenView;
import app.ui.ActionListener;
import app.ui.util.ScreenSize;
import app.ui3.Refreshable;

public class CallbackPlainView extends ChartScreenView {
  public final ActionListener callback;
  public final MapDataSource callbackArg;


  public CallbackPlainView(QuestionViewObserver observer, View rootView, MapDataSource question, boolean portrait,
                           AbstractScreen listener, Refreshable navigator, StartupDelegate eventSink, ScreenSize viewport, ActionListener callback, MapDataSource callbackArg) {
    super(rootView, question, portrait, listener, navigator, eventSink, viewport);
    this.callback = callback;
    this.callbackArg = callbackArg;
  }


  @Override
  public void onOpen() {
    // With a null callback, opening this view does nothing; the argument is passed as given, null
    // included.
    if (callback != null) {
      callback.onCompleted(callbackArg);
    }
  }
}
