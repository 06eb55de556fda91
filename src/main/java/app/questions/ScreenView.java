/*
 * Fallback question view that only shows the translated "not-supported-screen-type" text. In
 * portrait it adds a main layout holding an attachment bar and the text; otherwise it fills the
 * header bar found in rootView and places the text in the content area of a new scroll view. Its
 * other overrides do nothing or return fixed values.
 */
package app.questions;

import android.view.View;
import android.view.ViewGroup;

import com.zenlaro.client.android.app.R;

import app.dispatch.StartupDelegate;
import app.model.HeaderModel;
import formdata.MapDataSource;
import app.screen.AbstractScreen;
import app.ui.util.ScreenSize;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;

public class ScreenView extends QuestionView {
  public final HeaderModel screenModel;


  public ScreenView(View rootView, MapDataSource question, boolean portrait,
                    AbstractScreen listener, Refreshable navigator, StartupDelegate eventSink) {
    super(rootView, question, portrait, listener, navigator, eventSink);
    screenModel = question;
    ViewGroup outerContainer;
    if (portrait) {
      outerContainer = StyleDrawables.createMainLayout(getContext());
      addView(outerContainer);
      addAttachmentBar(question, outerContainer);
    } else {
      createHeaderBar(question);
      View screenScrollContainer = StyleDrawables.createSimpleScrollView(question);
      addView(screenScrollContainer);
      // The content container is looked up by id inside the scroll view just added; the text goes
      // there, not into this view directly.
      outerContainer = (ViewGroup) screenScrollContainer.findViewById(R.id.SynevelScreenContent);
    }
    String message = resources.getText("not-supported-screen-type");
    addQuestionText(message, outerContainer);
  }


  @Override
  public boolean setSelectable(boolean selectable) {
    // Reports success without changing anything.
    return true;
  }


  @Override
  public boolean isSearchable() {
    return true;
  }


  @Override
  public void applyLayout(ScreenSize viewport) {
  }


  @Override
  public void onAttached() {

  }


  @Override
  public void onOpen() {

  }


  @Override
  public void onClose() {

  }


  @Override
  public Object getEventData() {
    return null;
  }


  @Override
  public void onDispose() {

  }


  @Override
  public void onDetached() {

  }


  @Override
  public boolean hasFocusedInput() {
    return false;
  }
}
