/*
 * Abstract vertical LinearLayout that is the base of each question shown on a screen. The
 * constructor takes the host activity, translator and client state from the ClientProxy singleton
 * and the theme and font style from the question, and makes the view share its parent's height by
 * weight. The screen drives hook methods: onRun paints the background, onTrigger refreshes the
 * attachment bar and onReset restyles the question text, while subclasses supply attach, detach,
 * dispose and layout. Helpers look up header and footer bars in rootView by id and build title
 * bars, toolbars, search bars and the question text.
 */
package app.questions;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import app.core.Translator;
import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.focus.events.ScreenValueChangeData;
import app.data.ChangeEvent;
import app.model.HeaderModel;
import formdata.MapDataSource;
import app.screen.AbstractScreen;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.titlebar.ComplexScreenTitleBar;
import app.titlebar.ComplexToolbar;
import headerbar.SwitchViewListener;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.TextMetrics;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import logging.Logger;
import listeners.OpenCloseListener;
import ui.preview.ActionButtonListener;
import ui.search.SearchBarLayout;
import ui.search.SearchBarListener;

public abstract class QuestionView extends LinearLayout implements OpenCloseListener {
  public final ScreenCallback tracker;
  public final AbstractScreen listener;
  public final Translator resources;
  public final boolean portrait, tablet;
  public final MapDataSource question;
  /**
   * savedWidth, savedHeight and savedWeight hold the footer bar's layout while
   * QuestionViewObserver collapses it; a width or height of 0 means there is nothing to restore.
   */
  public int savedWidth = 0;
  public int savedHeight = 0;
  public float savedWeight = (float) 0;
  /**
   * Set by createQuestionText; stays null until then, and onReset does nothing while it is null.
   */
  public TextView questionText;
  public final Refreshable navigator;
  public final StartupDelegate eventSink;
  public final ValueProvider theme;
  public final StyleState fontStyle;
  public ComplexScreenTitleBar attachmentBar;
  public final View rootView;

  public final LayoutInflater inflater;

  /**
   * Copied once from the client's state at construction; later changes of that state are not seen
   * here.
   */
  public final byte screenType;


  public QuestionView(View rootView, MapDataSource question, boolean portrait,
                      AbstractScreen targetListener, Refreshable navigator, StartupDelegate eventSink) {
    // The host activity of ClientProxy is this view's context, so the singleton must hold a host
    // before any question view is built.
    super(ClientProxy.getInstance().host);
    ClientProxy client = ClientProxy.getInstance();
    this.question = question;
    this.tablet = KeyboardUtils.hasHardwareKeyboard(getContext());
    KeyboardUtils.getInputMode(getContext());
    listener = targetListener;
    tracker = targetListener;
    this.rootView = rootView;
    this.portrait = portrait;
    screenType = client.state;
    theme = question.getTheme();
    fontStyle = question.getFontStyle();
    resources = client.helper;
    this.navigator = navigator;
    this.eventSink = eventSink;
    inflater = (LayoutInflater) client.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Width matches the parent and height is 0 with weight 1, so in a vertical LinearLayout parent
    // the height comes from sharing the remaining space by weight.
    setLayoutParams(new LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setOrientation(VERTICAL);
    setTag(R.id.tag_question_view, Boolean.TRUE);
    ViewStyles.applyPadding(this, question.getOuterPadding());
  }


  public void onRun() {
    // Fills the background from the question's filled flag, color and background type, with
    // Dimens.cornerRadiusSmall as the corner radius.
    ViewStyles.setRectBackground(this, question.isFilled(),
        question.getBackgroundColor(), question.getBackgroundType(), Dimens.cornerRadiusSmall);
  }


  public void onTrigger() {
    if (attachmentBar != null) {
      attachmentBar.applyScreenModel(question);
    }
  }


  public void onReset() {
    // Re-applies text, font style, gravity and color; the background color is only set when the
    // question has one, so an earlier color otherwise stays.
    String text = question.getQuestionText();
    if (questionText != null) {
      questionText.setText(text);
      TextView tv = questionText;
      Point2 questionStyle = question.getTextStyle();
      byte gravity = question.getTextGravity();
      ViewStyles.applyFontStyle(tv, questionStyle);
      tv.setGravity(ViewStyles.getGravityFromType(gravity));
      tv.setTextColor(questionStyle.color);
      if (question.hasTextBackground()) {
        questionText.setBackgroundColor(question.getTextBackgroundColor());
      }
      // Blank text hides the label with GONE so it takes no space; non-blank text shows it again,
      // so repeated calls follow the current text.
      if (StringUtils2.isBlank(text)) {
        questionText.setVisibility(View.GONE);
      } else {
        questionText.setVisibility(View.VISIBLE);
      }
    }
  }


  /**
   * Called when the screen shows this question again; a question whose views hold state they
   * must rebuild or redraw overrides it.
   */
  public void onRefresh() {
  }

  /**
   * The bar is built from this view's question, while the passed model only decides visibility: a
   * blank title hides the bar but it stays in parent, so onTrigger can still update it.
   */
  public void addAttachmentBar(HeaderModel question, ViewGroup parent) {
    attachmentBar = new ComplexScreenTitleBar(getContext(), this.question, null, null, null, null);
    parent.addView(attachmentBar);
    if (StringUtils2.isBlank(question.getTitle())) {
      attachmentBar.setVisibility(View.GONE);
    }
  }


  public void addQuestionText(String title, ViewGroup parent) {
    questionText = createQuestionText(title);
    // Margins are applied after addView because the label was inflated without a parent and only
    // gets layout params once added.
    parent.addView(questionText);
    ViewGroup.LayoutParams params = questionText.getLayoutParams();
    ViewStyles.applyMargins(params, question.getMargins());
    ViewStyles.applyPadding(questionText, question.getPadding());
  }


  public abstract boolean setSelectable(boolean selectable);
  public abstract boolean isSearchable();

  public abstract void applyLayout(ScreenSize viewport);


  /**
   * The question's own action, which the screen triggers by SPACE or its action button: that of a
   * view with an action button (capture, scan, sign...), none for the others.
   */
  public void performAction() {
    if (this instanceof ActionButtonListener) {
      ((ActionButtonListener) this).onAction2();
    }
  }


  public void notifyChanged() {
    if (navigator != null) {
      navigator.refresh2();
    }
  }


  public abstract void onAttached();

  public void onAfterLoad() { }


  public abstract Object getEventData();

  public abstract void onDispose();

  public abstract void onDetached();

  public abstract boolean hasFocusedInput();


  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }


  public ScreenValueChangeData createEvent(byte screenType, ChangeEvent args) {
    return new ScreenValueChangeData(this.question.getId(), screenType, args);
  }


  //##########################################################
  // Helpers & styling
  //##########################################################


  public HeaderBar createHeaderBar(HeaderModel question) {
    // Looks in rootView, not in this view, and throws if the header bar is missing; the icon is
    // cast to Bitmap.
    HeaderBar headerBar = findViewByType(R.id.SynevelScreenHeaderBar, HeaderBar.class);
    headerBar.setScreenTypeIconBitmap((Bitmap) question.getScreenTypeIcon());
    headerBar.setScreenTitle(question.getTitle());
    return headerBar;
  }



  public FooterBar getFooterBar() {
    return findViewByType(R.id.SynevelScreenFooterBar, FooterBar.class);
  }


  /**
   * Searches rootView by id and checks the view's class against type before casting, so it returns
   * a matching view or throws RuntimeException; it never returns null.
   */
  public <T extends View> T findViewByType(int id, Class<T> type) {
    View view = rootView.findViewById(id);
    if (view == null) {
      throw new RuntimeException("Can't find View with ID " + id);
    } else {
      if (type.isAssignableFrom(view.getClass())) {
        return (T) view;
      } else {
        throw new RuntimeException("The Type of the given Id isn't a " + type.getName());
      }
    }
  }


  public ComplexScreenTitleBar addBitmapButton(ViewGroup container, Bitmap s, Bitmap sub, SwitchViewListener listener) {
    ComplexScreenTitleBar button = new ComplexScreenTitleBar(getContext(), question, s, sub, null, null);
    button.setSwitchViewButtonListener(listener);
    container.addView(button);
    return button;
  }


  /**
   * Unlike addBitmapButton, the bar is not added to any container; the caller must attach the
   * returned view, as with addSimpleButton.
   */
  public ComplexScreenTitleBar addActionButton(Bitmap leftIcon, Bitmap leftSub, Bitmap rightIcon, Bitmap rightSub, String title, SwitchViewListener showScreenListener, ActionButtonListener actionListener) {
    ComplexScreenTitleBar scalableLayout = new ComplexScreenTitleBar(getContext(), question, leftIcon, leftSub, rightIcon, rightSub);
    scalableLayout.setSwitchViewButtonListener(showScreenListener);
    scalableLayout.setActionButtonListener(actionListener);
    return scalableLayout;
  }

  public ComplexToolbar addSimpleButton(Bitmap leftIcon, Bitmap rightIcon, ActionButtonListener actionListener) {
    ComplexToolbar scalableLayout = new ComplexToolbar(getContext(), leftIcon, rightIcon);
    scalableLayout.setActionButtonListener(actionListener);
    return scalableLayout;
  }


  public TextView createQuestionText(String message) {
    // Inflated with no parent, so it has no layout params until added; padding of
    // TextMetrics.cornerRadius goes on every side.
    TextView messageTextView = (TextView) Logger.inflate(R.layout.synevel_screens_questiontext, null);
    int padding = TextMetrics.cornerRadius;
    messageTextView.setPadding(padding, padding, padding, padding);
    // The field is set before onReset, because onReset styles whatever questionText points to and
    // skips a null one.
    questionText = messageTextView;
    onReset();
    return questionText;
  }


  public SearchBarLayout createSwitchView(Context context, SearchBarListener listener, boolean isScannerEnabled) {
    return new SearchBarLayout(context, true, isScannerEnabled, question.getSearchHint(), fontStyle, theme, listener, tracker);
  }
}
