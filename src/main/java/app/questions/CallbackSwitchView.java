/*
 * Single-select screen that notifies a caller on opening: onOpen completes the inherited opening
 * first, then passes the stored callbackArg to the stored ActionListener's onCompleted.
 */
package app.questions;

import android.view.View;

import app.dispatch.StartupDelegate;
import formdata.MapDataSource;
import app.screen.AbstractScreen;
import app.screen2.SingleSelectScreen;
import app.ui.ActionListener;
import app.ui3.Refreshable;

public class CallbackSwitchView extends SingleSelectScreen {
  public final ActionListener callback;
  public final MapDataSource callbackArg;


  public CallbackSwitchView(QuestionViewObserver observer, View rootView, MapDataSource question, boolean portrait,
                            AbstractScreen listener, Refreshable navigator, StartupDelegate eventSink, boolean requestInitialFocus, ActionListener callback, MapDataSource callbackArg) {
    super(rootView, question, portrait, listener, navigator, eventSink, requestInitialFocus);
    this.callback = callback;
    this.callbackArg = callbackArg;
  }


  @Override
  public void onOpen() {
    super.onOpen();
    // Nothing is reported when callback is null; callbackArg is handed over unchanged.
    if (callback != null) {
      callback.onCompleted(callbackArg);
    }
  }
}
