/*
 * Builds a modal form dialog from an InputFormModel: for each entry it picks an input widget by
 * the entry's value type, wraps it with preview, label and info text in a MultiTextItem row and
 * adds the row to the content layout. inputViews, labelViews and itemViews each get one element
 * per entry in the same order, so position n in each list is entry n; onTabSelected and
 * onPageLoaded rely on this. After the rows are built, focusable inputs are chained for keyboard
 * navigation. The confirm button validates every tagged input and keeps the dialog open until all
 * pass, showing the error text on each failing row.
 */
package dialog;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.AutoSuggestEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import java.util.ArrayList;
import java.util.List;

import app.client.ClientProxy;
import app.ui.form.ChoiceField;
import app.ui.form.CheckBoxItemView;
import app.ui.form.InputBox;
import app.ui.form.MultiInputField;
import app.ui.form.SliderField;
import app.ui.form.StepperItem;
import form.InputFormModel;
import options.OptionItem;
import app.core.Translator;
import app.ui3.BoxEventListener;
import app.ui3.ErrorReportable;
import app.ui3.RadioChoiceGroup;
import app.ui3.Refreshable;
import app.ui3.RequiredCheckable;
import app.ui3.TabListener;
import app.ui3.ViewCallback;
import app.ui.item.MultiTextItem;
import app.ui.listeners.ViewFactory;
import logging.Logger;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.screen.ScreenCallback;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import suggestview.SecureEditText;
import app.util2.ValueUtils;
import ui.valueview.ValueTextView;
import app.ui.util.EditTextUtils;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;

public class QuestionDialog extends ModalDialog
        implements ScreenCallback, TextView.OnEditorActionListener, ViewCallback, Refreshable, TabListener {
    /**
     * Metrics from the form; they feed the text-field background states built in the constructor.
     */
    public MetricsSource themeColors;

    /**
     * Lists indexed by entry number: itemViews holds each row, inputViews its input widget,
     * labelViews its info text view.
     */
    public ArrayList<View> itemViews;
    public ArrayList<View> inputViews;
    public ArrayList<View> labelViews;
    public InputFormModel formData;
    /**
     * Inputs that take keyboard focus, in entry order; the IME chain at the end of the constructor
     * is built from it.
     */
    public List<View> focusableViews;
    public Translator translations;
    /**
     * Starts false; onClick sets it to true when the cancel button is tapped.
     */
    public boolean submitRequested;

    /**
     * cb and context are only stored, in the inherited contentTag and dataTag.
     */
    public QuestionDialog(final InputFormModel data, Object cb, Object context) {
        super(data);
        translations = ClientProxy.getInstance().helper;
        submitRequested = false;
        formData = data;
        themeColors = formData.getMetrics();
        inputViews = new ArrayList<>();
        labelViews = new ArrayList<>();
        itemViews = new ArrayList<>();
        contentTag = cb;
        dataTag = context;
        // The model's icon is cast to Bitmap, so getIcon must return a Bitmap or null; any other
        // type throws ClassCastException.
        final Bitmap icon = (Bitmap) formData.getIcon();
        setHeader(icon, formData.getTitle(), false, formData);
        setMessage(formData.getDescription(), formData);
        // With a count of 0 the loop adds no rows, focusableViews stays empty and only the header,
        // message and footer buttons are set.
        int count = formData.getEntryCount();
        focusableViews = new ArrayList<>();
        for (int n = 0; n < count; ++n) {
            View inputView = null;
            final byte constraint = formData.getValueType(n);
            final boolean required = formData.isEntryRequired(n);
            // The preview shows the entry's HTML text; for constraint 13 it is cut to one line
            // ending in an ellipsis.
            ValueTextView previewField = new ValueTextView(getContext());
            if (constraint == 13) {
                previewField.setLines(1);
                previewField.setEllipsize(TextUtils.TruncateAt.END);
            }
            ViewFactory.bindHtmlText(previewField, formData, constraint, required, n);
            ValueTextView labelField = new ValueTextView(getContext());
            ViewFactory.bindPlainText(labelField, formData, n);
            final Point2 text_style = formData.getPrimaryStyle(n);
            final byte text_gravity = formData.getGravity(n);
            final String value = formData.getEntryReplyText(n);
            final boolean resetOnCancel = formData.isProtected(n);
            // Constraints 11 and 60 become a checkbox; both take the same constructor call, and 60
            // also gets an option label from the element text, secondary style and sub-label
            // alignment.
            if (constraint == 11 || constraint == 60) {
                final boolean hasHardwareKeyboard = KeyboardUtils.hasHardwareKeyboard(getContext());
                CheckBoxItemView cbv;
                // Checked only when the reply equals X in any case: "x" checks it, while null, ""
                // or "yes" leave it unchecked.
                final boolean checked = null != value && value.equalsIgnoreCase("X");
                final String dsc = formData.getEntryInfoText(n);
                final boolean top = formData.isWide(n);
                if (constraint == 11)
                    cbv = new CheckBoxItemView(getContext(), hasHardwareKeyboard, checked, resetOnCancel, true, constraint, formData.getValueProvider(), formData.getStyleState(), this, dsc, top);
                else {
                    cbv = new CheckBoxItemView(getContext(), hasHardwareKeyboard, checked, resetOnCancel, true, constraint, formData.getValueProvider(), formData.getStyleState(), this, dsc, top);
                    final String o_label = formData.getElementText(n);
                    final Point2 o_settings = formData.getSecondaryStyle(n);
                    final byte o_gravity = formData.getSubLabelAlignment(n);
                    cbv.setOptionLabel(o_label, o_settings, o_gravity);
                }
                // For a selected entry, the highlight layout is colored with the value returned by
                // getBlockSize(n).
                if (formData.isSelected(n))
                    cbv.getHighlightCheckBoxItemLayout().setBackgroundColor(formData.getBlockSize(n));
                // Gravity 1 gives top-right and 2 gives top-center; 0, 3 and any other value fall
                // to top-left.
                switch (text_gravity) {
                    case 3:
                        cbv.setGravity(Gravity.TOP | Gravity.LEFT);
                        break;
                    case 1:
										/* Right */
                        cbv.setGravity(Gravity.TOP | Gravity.RIGHT);
                        break;
                    case 2:
										/* center */
                        cbv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        break;
                    case 0:
										/* Left/Default */
                    default:
                        cbv.setGravity(Gravity.TOP | Gravity.LEFT);
                        break;
                }
                inputView = cbv;
            } else switch (constraint) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                // Constraints 0 to 5 and 7 share one inflated TextItemEditText, configured from
                // the entry's flags, style, reply text and hint.
                case 7: {
                    byte textContext = formData.getTagKind(n);
                    final boolean mandatory = formData.isEntryRequired(n);
                    final boolean highlighted = formData.isSelected(n);
                    final int highlightColor = formData.getBlockSize(n);
                    TextItemEditText tec = (TextItemEditText) Logger.inflate(R.layout.synevel_screens_textitem_edittext, null);
                    final boolean byMail = formData.isTextEntry(n);
                    final ValueProvider vp = formData.getValueProvider();
                    final StyleState ss = formData.getStyleState();
                    final String xField = formData.getEntryInfoText(n);
                    final boolean xDock = formData.isWide(n);
                    tec.configure(constraint, textContext, mandatory, resetOnCancel, highlighted, highlightColor, value, text_style, text_gravity, byMail, this, ss, vp, xField, xDock, true, formData.isBarcodeAssumeGs1());
                    tec.setInputErrorCallback(this);
                    // tag_view_index marks an input for validation in onClick; inputs left without
                    // it, such as checkboxes, choice fields, sliders, formatted labels and the
                    // default SecureEditText, are skipped there.
                    tec.setTag(R.id.tag_view_index, n);
                    final String hint = formData.getEntryHelpText(n);
                    ViewStyles.setHintWithStyle(hint, ss.getCornerRadius(), tec, formData.getAlternateStyle(n));
                    inputView = tec;
                    break;
                }
                case 6: {
                    final OptionItem[] items = formData.getEntryChoices(n);
                    final String dt = formData.getElementText(n);
                    final Point2 ds = formData.getSecondaryStyle(n);
                    final byte dsize = formData.getSubLabelAlignment(n);
                    final int w = ClientProxy.getInstance().getSmallerDisplaySide();
                    final byte mg = formData.getGravity(n);
                    final boolean top2 = formData.isProtected(n);
                    final StyleState ss2 = formData.getStyleState();
                    final ValueProvider vp2 = formData.getValueProvider();
                    final String ds2 = formData.getEntryReplyText(n);
                    final String q = formData.getEntryInfoText(n);
                    final boolean top3 = formData.isWide(n);
                    final boolean mut = formData.isEntryRequired(n);
                    // The choice field is built with the reply text and choices, then setUp
                    // repeats most of those values with true where the constructor got
                    // isProtected(n).
                    final ChoiceField fdd = new ChoiceField(getContext(), dt, ds, dsize, ds2, items, top2, text_style, mg, w, ss2, vp2, this, mut, q, top3);
                    fdd.setUp(dt, ds, dsize, ds2, items, true, text_style, mg, w, mut, q, top3);
                    ViewStyles.applyTextStyleWithGravity(fdd, text_style, mg, text_style.color);
                    fdd.setHeight(Dimens.buttonSize);
                    // The isProtected(n) flag here chooses the state set of the text-field
                    // background.
                    fdd.setBackground(StyleDrawables.createTextFieldStates(getContext(), themeColors, top2));
                    inputView = fdd;
                }
                break;
                case 18: {
                    final int min = (int) formData.getEntryLowerBound(n);
                    final int max = (int) formData.getEntryUpperBound(n);
                    final int incre = (int) formData.getEntryStepSize(n);
                    final Point2 text_style2 = formData.getPrimaryStyle(n);
                    final StyleState ss3 = formData.getStyleState();
                    final boolean resetOnCancel2 = formData.isProtected(n);
                    // Bounds and step from the model are narrowed to int by cast before they reach
                    // the slider, along with the raw reply text.
                    final SliderField sliderField = new SliderField(getContext(), min, max, value, incre, text_style2, ss3, null, this, resetOnCancel2);
                    inputView = sliderField;
                    break;
                }
                case 20:
                // Constraints 20 and 21 both build a StepperItem; its value view gets a text-field
                // background only when it is an EditText, and only 21 gets a hint on the stepper
                // edit text.
                case 21: {
                    final int min2 = (int) formData.getEntryLowerBound(n);
                    final int max2 = (int) formData.getEntryUpperBound(n);
                    final int incre2 = (int) formData.getEntryStepSize(n);
                    final byte grp = formData.getColumnSizeType(n);
                    final StyleState ss4 = formData.getStyleState();
                    final boolean resetOnCancel3 = formData.isProtected(n);
                    final boolean mandatory2 = formData.isEntryRequired(n);
                    final boolean highlighted2 = formData.isSelected(n);
                    final int highlightColor2 = formData.getBlockSize(n);
                    final boolean byMail2 = formData.isTextEntry(n);
                    final ValueProvider vp4 = formData.getValueProvider();
                    final String xField2 = formData.getEntryInfoText(n);
                    final boolean xDock2 = formData.isWide(n);
                    final StepperItem stepperItem = new StepperItem(getContext());
                    stepperItem.initialize(constraint, mandatory2, value, min2, max2, grp, incre2, highlighted2, highlightColor2, text_style, text_gravity, resetOnCancel3, true, byMail2, ss4, vp4, this, null, this, this, xField2, xDock2);
                    stepperItem.setInputErrorCallback(this);
                    stepperItem.setTag(R.id.tag_view_index, n);
                    if (stepperItem.getValueView() instanceof EditText) {
                        EditText e = (EditText) stepperItem.getValueView();
                        e.setBackground(StyleDrawables.createTextFieldStates(getContext(), themeColors, resetOnCancel3));
                    }
                    if (constraint == 21) {
                        final String hint2 = formData.getEntryHelpText(n);
                        ViewStyles.setHintWithStyle(hint2, ss4.getCornerRadius(), stepperItem.getStepperEditText(), formData.getAlternateStyle(n));
                    }
                    inputView = stepperItem;
                    break;
                }
                case 23:
                case 24: {
                    final MultiInputField multiInputField = new MultiInputField(getContext());
                    final int mnubm = formData.getRowCount(n);
                    final String[] lics = formData.getParts(n);
                    final int[] bxs = formData.getLevels(n);
                    final String spr = formData.getTagText(n);
                    final boolean recognize = formData.isEntrySimple(n);
                    final boolean resetOnCancel4 = formData.isProtected(n);
                    final Point2 text_style3 = formData.getPrimaryStyle(n);
                    final byte text_gravity3 = formData.getGravity(n);
                    final boolean highlighted3 = formData.isSelected(n);
                    final int highlightColor3 = formData.getBlockSize(n);
                    final boolean byMail3 = formData.isTextEntry(n);
                    final StyleState ss5 = formData.getStyleState();
                    multiInputField.configure(constraint, required, resetOnCancel4, mnubm, lics, bxs, spr, formData.isAllNumeric(n), recognize, text_style3, text_gravity3, highlighted3, highlightColor3, byMail3, ss5, formData.getValueProvider(), this, null, this, true);
                    multiInputField.setInputErrorCallback(this);
                    multiInputField.setTag(R.id.tag_view_index, n);
                    // Every input box gets a text-field background from isProtected(n); a null box
                    // list skips this step.
                    ArrayList<InputBox> boxes = multiInputField.getInputBoxes();
                    if (boxes != null)
                        for (final InputBox i2 : boxes) {
                            i2.setBackground(StyleDrawables.createTextFieldStates(getContext(), themeColors, resetOnCancel4));
                        }
                    inputView = multiInputField;
                    break;
                }
                case 38: {
                    final ValueProvider vp = formData.getValueProvider();
                    final StyleState ss6 = formData.getStyleState();
                    final RadioChoiceGroup rcg = new RadioChoiceGroup(getContext(), null, vp, ss6, this, true);
                    // The radio group reads its options from the model for entry n itself.
                    rcg.populate(formData, n);
                    rcg.setInputErrorCallback(this);
                    rcg.setTag(R.id.tag_view_index, n);
                    inputView = rcg;
                    break;
                }
                case 13:
                case 8:
                case 25:
                case 26:
                // Constraints 13, 8 and 25 to 27 show the reply, formatted by formatDateLabel with
                // the entry's date format, in a ValueTextView; 13 is again limited to one
                // ellipsized line.
                case 27: {
                    final ValueTextView tf = new ValueTextView(getContext());
                    ViewStyles.applyTextStyleWithGravity(tf, text_style, text_gravity, text_style.color);
                    tf.setText(ValueUtils.formatDateLabel(null, null, constraint, value, formData.getDateFormat(n)));
                    if (constraint == 13) {
                        tf.setLines(1);
                        tf.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    inputView = tf;
                    break;
                }
                case 28:
                case 29: {
                    final OptionItem[] items2 = formData.getEntryChoices(n);
                    final String[] autoSuggestValues = new String[items2.length];
                    StyleState ss7 = formData.getStyleState();
                    ValueProvider vp5 = formData.getValueProvider();
                    final byte userInputRule = formData.getEntryOptionalMode(n);
                    final boolean autoComplete = formData.isGrid(n);
                    boolean dropDownSuggestions = true;
                    String suggestValue = value;
                    // The suggestion list is the text of each option, in option order.
                    for (int i3 = 0; i3 < items2.length; i3++)
                        autoSuggestValues[i3] = items2[i3].text;
                    // a selected option overrides the initial value
                    if (constraint == 29)
                        for (int i3 = 0; i3 < items2.length; i3++) {
                            // When several options are selected the last one wins: with A and C
                            // selected out of A, B, C, C is used; with none selected the reply
                            // text stays.
                            final OptionItem option = items2[i3];
                            if (option.selected)
                                suggestValue = option.text;
                        }
                    // The field gets the suggestions, the input rule from getEntryOptionalMode and
                    // the isGrid flag for completion, with drop-down suggestions always on.
                    AutoSuggestEditText ase = (AutoSuggestEditText) Logger.inflate(R.layout.synevel_screens_textitem_autosuggest_edittext, null);
                    ase.setupField(constraint, required, resetOnCancel, formData.isSelected(n), formData.getBlockSize(n), suggestValue, text_style, text_gravity, formData.isTextEntry(n), this, autoSuggestValues, userInputRule, autoComplete, ss7, vp5, formData, formData.getEntryInfoText(n), formData.isWide(n), dropDownSuggestions);
                    ase.setInputErrorCallback(this);
                    ase.setTag(R.id.tag_view_index, n);
                    ViewStyles.setHintWithStyle(formData.getEntryHelpText(n), ss7.getCornerRadius(), ase, formData.getAlternateStyle(n));
                    ase.setBackground(StyleDrawables.createTextFieldStates(getContext(), themeColors, resetOnCancel));
                    inputView = ase;
                    break;
                }
                // Any other constraint, 17 among them, gets a bare SecureEditText with no tag,
                // reply text or entry style.
                default: {
                    final SecureEditText e2 = new SecureEditText(getContext());
                    inputView = e2;
                    final StyleState ss8 = formData.getStyleState();
                    e2.setBackground(StyleDrawables.createTextFieldBackground(ss8, false, -1, true));
                    break;
                }
            }
            // Added on every pass, so inputViews stays aligned with labelViews and itemViews by
            // entry index.
            inputViews.add(inputView);
            ValueTextView infoField = new ValueTextView(getContext());
            ViewFactory.bindSecondaryText(infoField, formData, n);
            labelViews.add(infoField);
            final byte leftOffset = formData.getValueAlignment(n);
            final byte rightOffset = formData.getValueInfoAlignment(n);
            final byte displayMode = formData.getEntryOrientationMode(n);
            // The row combines preview, label, input and info views with the entry's orientation
            // mode and value alignments.
            MultiTextItem item = new MultiTextItem(getContext(), (byte) 5, displayMode, constraint, false,
                    0, (byte) 0, previewField, labelField, inputView, infoField, false, leftOffset, rightOffset, formData.getStyleState(), true);
            itemViews.add(item);
            // Row tags carry the entry index, answer id, client key and constraint, so code
            // holding only the view can find its entry.
            item.setTag(R.id.tag_view_index, n);
            item.setTag(R.id.tag_answer_id, formData.getAnswerId(n));
            item.setTag(R.id.tag_answer_client_key, formData.getClientKey(n));
            item.setTag(R.id.tag_constraint, constraint);
            item.updateLayoutGravity(false, leftOffset, rightOffset);
            ViewStyles.applyMarginsToViews(formData.getExtraInsets(n), item);
            ViewStyles.applyPaddingToViews(formData.getInsets(n), item);
            // The row goes both into the inherited viewList and into contentLayout.
            viewList.add(item);
            contentLayout.addView(item);
            // An input joins the IME chain if it is a focusable EditText, a StepperItem with an
            // edit text, or a constraint 23, 24 or 17 entry whose isProtected flag is true.
            final boolean fc = (inputView instanceof EditText) && inputView.isFocusable();
            final boolean fc2 = ((inputView instanceof StepperItem)
                    && null != ((StepperItem) inputView).getStepperEditText());
            final boolean fc3 = (constraint == 23 || constraint == 24) && resetOnCancel;
            final boolean fc4 = constraint == 17 && resetOnCancel;
            if (fc || fc2 || fc3 || fc4)
                focusableViews.add(inputView);
        }
        // Interactive forms pass getLabel as the first button text; otherwise null is passed in
        // its place, with getSubtitle as the second text either way.
        if (formData.isInteractive()) {
            final String yesText = formData.getLabel();
            setFooterButtons(yesText, formData.getSubtitle(), formData);
        } else {
            setFooterButtons(null, formData.getSubtitle(), formData);
        }
        // chain IME actions: "next" on all focusable fields but the last, "done" on the last one
        final List<View> fx = focusableViews;
        for (int l = 0; l < fx.size(); ++l) {
            View v0 = fx.get(l);
            // A StepperItem is swapped for its edit text so the IME action lands on the field that
            // takes typing.
            if (null != v0 && v0 instanceof StepperItem)
                v0 = ((StepperItem) v0).getStepperEditText();
            // With three focusable fields, positions 0 and 1 get action 5 and position 2 gets
            // action 6 plus this dialog as editor listener, which onEditorAction then handles.
            if (v0 instanceof EditText) {
                if (l < fx.size() - 1)
                    ViewStyles.setImeAction((EditText) v0, 5);
                else {
                    EditText e3 = (EditText) v0;
                    e3.setOnEditorActionListener(this);
                    ViewStyles.setImeAction(e3, 6);
                }
            } else if (v0 instanceof MultiInputField && null != v0) {
                // A MultiInputField gets no IME action; only when it is last in the chain is
                // styleLastBox called on it.
                if (l == fx.size() - 1) {
                    MultiInputField m3 = (MultiInputField) v0;
                    m3.styleLastBox();
                }
            }
        }
    }

    /**
     * Hides the soft keyboard and clears focus from the decor view; any exception is logged under
     * the ModalDialog tag and not rethrown.
     */
    @Override
    public void refresh2() {
        try {
            KeyboardUtils.hideKeyboard(getWindow().getDecorView());
            getWindow().getDecorView().clearFocus();
        } catch (final Exception e) {
            Log.e("ModalDialog", Log.getStackTraceString(e));
        }
    }

    /**
     * n must be below the size of itemViews and labelViews or get throws
     * IndexOutOfBoundsException; the cast holds because labelViews only ever gets ValueTextView
     * elements. Rebinds the row's info text from the model and recomputes gravity with null
     * offsets.
     */
    @Override
    public void onTabSelected(int n) {
        View item = itemViews.get(n);
        ValueTextView infoItem = (ValueTextView) labelViews.get(n);
        ViewFactory.bindSecondaryText(infoItem, formData, n);
        if (item instanceof MultiTextItem) {
            final MultiTextItem mti = (MultiTextItem) item;
            mti.updateLayoutGravity(false, null, null);
        }
    }

    /**
     * Puts label into a MultiTextItem row's value info text, which is how onClick shows validation
     * messages; every row the constructor builds is a MultiTextItem, so the fallback to
     * onTabSelected is not taken for them.
     */
    @Override
    public void onPageLoaded(int n, String label) {
        View item = itemViews.get(n);
        if (item instanceof MultiTextItem) {
            final MultiTextItem mti = (MultiTextItem) item;
            formData.getTagText(n);
            mti.setValueInfoText(label, false);
        } else {
            onTabSelected(n);
        }
    }

    /**
     * fc stays true unless validation fails; a tap on anything but the confirm button, a null view
     * included, dismisses at once.
     */
    @Override
    public void onClick(final View v) {
        boolean fc = true;
        if (v != null && v.equals(cancelButton))
            submitRequested = true;
        if (v != null && v.equals(confirmButton)) {
            // validate inputs; the dialog stays open while any is missing or invalid
            if (null != inputViews && inputViews.size() >= 1) {
                View missing = null;
                // The loop checks every input instead of stopping at the first failure, so each
                // failing row shows its message; missing keeps the first failure in entry order.
                for (int n = 0, size = inputViews.size(); n < size; ++n) {
                    View inputView = inputViews.get(n);
                    Integer index = (Integer) inputView.getTag(R.id.tag_view_index);
                    // Inputs without the index tag map to -1 and are skipped.
                    final int qK = null != index ? index : -1;
                    if (qK >= 0) {
                        // The required check runs first; a missing required input gets the
                        // translated required-input text and skips the validity check.
                        if (inputView instanceof RequiredCheckable) {
                            RequiredCheckable required = (RequiredCheckable) inputView;
                            if (required.isMissingRequired()) {
                                if (null == missing)
                                    missing = inputView;
                                onPageLoaded(qK, translations.getText("required-input"));
                                fc = false;
                                continue;
                            }
                        }
                        if (inputView != missing) {
                            if (inputView instanceof ErrorReportable) {
                                final ErrorReportable reportable = (ErrorReportable) inputView;
                                // An input that is not valid makes the row show its error text.
                                if (!reportable.isValid()) {
                                    if (null == missing) {
                                        missing = inputView;
                                    }
                                    // The row shows the input's own error text.
                                    onPageLoaded(qK, reportable.getErrorText());
                                    fc = false;
                                    continue;
                                }
                            }
                        }
                    }
                }
                // Focus moves to the first failing input only when it is a BoxEventListener; other
                // types get no focus change.
                if (null != missing) {
                    Integer i2 = (Integer) missing.getTag(R.id.tag_view_index);
                    int qK2 = null != i2 ? i2 : -1;
                    if (qK2 >= 0) {
                        if (missing instanceof BoxEventListener) {
                            BoxEventListener bel = (BoxEventListener) missing;
                            bel.focusInput();
                        }
                    }
                }
            }
            // Returning keeps the dialog open: with entry 0 valid and entry 1 required but empty,
            // row 1 shows the required text, takes focus if it can, and dismiss is not reached.
            if (!fc)
                return;
        }
        dismiss();
    }

    /**
     * Action 6 on an EditText, the action the constructor sets on the last field, hides the
     * keyboard, clears focus and consumes the event; any other action goes to moveFocusOnEnter,
     * whose result is returned.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (null != v && (v instanceof EditText)) {
            if (actionId == 6) {
                EditText v2 = (EditText) v;
                KeyboardUtils.hideKeyboard(v2);
                v2.clearFocus();
                return true;
            }
        }
        return KeyboardUtils.moveFocusOnEnter(v, actionId);
    }

    @Override
    public void onViewAttached(View view) {

    }

    @Override
    public void onViewDetached(View view) {

    }

    /**
     * Moves focus from v to the next input, using inputViews order and the model.
     */
    @Override
    public void onViewUpdated(View v) {
        EditTextUtils.moveFocusToNext(v, inputViews, formData);
    }

    @Override
    public void onAction() {
    }
}
