/*
 * Runs a caller-supplied step when a message screen opens: the constructor keeps an ActionListener
 * and its MapDataSource argument, and onOpen hands that argument to the listener's onCompleted.
 */
package app.questions;

import core.ItemsModel;
import android.view.View;

import app.dispatch.StartupDelegate;
import formdata.MapDataSource;
import app.screen.AbstractScreen;
import app.screen2.MessageScreenView;
import app.ui.ActionListener;
import app.ui3.Refreshable;

public class CallbackBasicView extends MessageScreenView {
  public final ActionListener callback;
  public final MapDataSource callbackArg;


  public CallbackBasicView(QuestionViewObserver observer, View rootView, MapDataSource question, boolean portrait,
                           AbstractScreen listener, Refreshable navigator, StartupDelegate eventSink, ActionListener callback, MapDataSource callbackArg) {
    // The question is cast to ItemsModel, so a question of another type throws ClassCastException
    // here.
    super(rootView, (ItemsModel) question, portrait, listener, navigator, eventSink);
    this.callback = callback;
    this.callbackArg = callbackArg;
  }


  @Override
  public void onOpen() {
    if (callback != null) {
      callback.onCompleted(callbackArg);
    }
  }
}
