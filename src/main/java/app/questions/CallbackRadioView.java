/*
 * Multi-select screen view that, on opening, re-applies its search visibility from the model and
 * then reports to a caller by passing callbackArg to the callback's onCompleted.
 */
package app.questions;

import core.ItemsModel;
import android.view.View;

import app.dispatch.StartupDelegate;
import formdata.MapDataSource;
import app.screen.AbstractScreen;
import app.screen2.MultiSelectScreenView;
import app.ui.ActionListener;
import app.ui3.Refreshable;

public class CallbackRadioView extends MultiSelectScreenView {
  public final ActionListener callback;
  public final MapDataSource callbackArg;


  public CallbackRadioView(QuestionViewObserver observer, View rootView, MapDataSource question, boolean portrait,
                           AbstractScreen listener, Refreshable navigator, StartupDelegate eventSink, boolean requestInitialFocus, ActionListener callback, MapDataSource callbackArg) {
    // The question must also be an ItemsModel, or the cast throws ClassCastException.
    super(rootView, (ItemsModel) question, portrait, listener, navigator, eventSink, requestInitialFocus);
    this.callback = callback;
    this.callbackArg = callbackArg;
  }

  @Override
  public void onOpen() {
    // Search visibility is updated before the callback fires, so the listener is called only after
    // that update.
    updateSearchVisibility(model);
    if (callback != null) {
      callback.onCompleted(callbackArg);
    }
  }
}
