/*
 * Adapts an array of PreparedAnswer entries to the InputFormModel interface, answering per-index
 * queries about texts, choices, layout and styling. The constructor builds a sorted option array
 * for each entry whose value code has choices and caches it in layerCache under the entry's key;
 * the choice queries later read that cache through ScreenSearchHelper instead of rebuilding it.
 * Text queries resolve through the strings table. Styling getters take a per-entry override field
 * when it is set and otherwise fall back to defaults from state (AppSettings), engine
 * (CustomizationManager) or the ServiceManager's syncHelper and synevelManager. Every per-index
 * getter goes through entryAt, so indexes past the end give a null entry, which the null-checking
 * getters turn into a default value.
 */
package app.layer;

import app.style.EdgeInsets;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;

import app.customization.CustomizationManager;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import app.wrapper.SectionAdapter;

import form.InputFormModel;
import options.OptionItem;

import java.util.Hashtable;
import java.util.Objects;

import navigation.PreparedAnswer;
import navigation.PreparedReply;

import config.AnswerTypes;
import survey.validation.AnswerValidator;
import screen.ScreenSearchHelper;

public class LayerInfo extends SectionAdapter implements InputFormModel {

  /** User interface elements and input fields. */
  public final PreparedAnswer[] entries;

  /** Sorted option lists of the entries that have choices, keyed by entry. */
  public final Hashtable layerCache = new Hashtable();

  public final Object icon;
  public final String name;
  public final String description;
  /**
   * Holds the constructor's displayed argument and is returned by isInteractive.
   */
  public final boolean interactive;
  public final String label;
  public final String subtitle;
  /** Lookup table used to resolve the entries' texts. */
  public final Hashtable strings;

  /**
   * Supplies synevelManager and syncHelper both to the superclass and to the style, limit and
   * metrics getters below.
   */
  public final ServiceManager config;

  /**
   * The items array is stored as entries by reference, so the caller must not change it
   * afterwards. Each entry with choices also gets a sorted option array in layerCache.
   */
  public LayerInfo(byte direction,
            PreparedAnswer[] items,
            Object icon, String name, String description,
            boolean displayed, String label, String url, Hashtable strings, ServiceManager config) {
    // The getters below cast engine to CustomizationManager and state to AppSettings; if either
    // holds another type, those getters throw ClassCastException.
    super(config.synevelManager, config.syncHelper);
    entries = items;
    this.icon = icon;
    this.name = name;
    this.description = description;
    this.interactive = displayed;
    this.label = label;
    // subtitle is filled from the url argument, so getSubtitle returns that value.
    subtitle = url;
    this.strings = strings;
    this.config = config;

    // Build and sort the option list of every entry that has choices.
    int i = 0;
    while (i < items.length) {
      PreparedAnswer item = items[i];
      // Only entries whose valueCode has choices get a cache entry; entries without choices leave
      // no key in layerCache.
      if (AnswerTypes.hasChoices(item.valueCode)) {
        OptionItem[] data = AnswerTypes.createChoices(
                item.valueCode,
                item,
                item.answerItems,
                item.getReplyText(),
                strings, true, item.isRequired);
        // The bounds are inclusive: for a 5-element array it sorts indexes 0 through 4, passing a
        // null comparator.
        ValueUtils.sortArray(data, 0, data.length - 1, null);
        // Hashtable replaces an existing key, so when two entries share a key, the later entry's
        // options win. A null key or null option array throws NullPointerException.
        layerCache.put(item.getKey(), data);
      }
      i++;
    }
  }

  @Override
  public String getTitle() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public Object getIcon() {
    return icon;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public String getSubtitle() {
    return subtitle;
  }

  @Override
  public boolean isInteractive() {
    return interactive;
  }

  @Override
  public StyleState getStyleState() {
    return ((CustomizationManager) engine).customOptions;
  }

  @Override
  public ValueProvider getObserver() {
    return ((CustomizationManager) engine).observer;
  }

  @Override
  public ValueProvider getValueProvider() {
    return config.synevelManager.observer;
  }

  @Override
  public boolean isBarcodeAssumeGs1() {
    return config.syncHelper.barcodeAssumeGs1;
  }

  /**
   * Return the number of entries in the form.
   *
   * @return the number of entries in the form.
   */
  @Override
  public int getEntryCount() {
    return entries.length;
  }

  /** Returns the entry at the given index, or null if the index is past the end. */
  public final PreparedAnswer entryAt(int index) {
    // With 3 entries, index 2 returns entries[2] and index 3 returns null. A negative index
    // reaches the array access and throws ArrayIndexOutOfBoundsException.
    return index <= entries.length - 1 ?
            entries[index] :
            null;
  }

  @Override
  public byte getValueType(int index) {
    PreparedAnswer element = entryAt(index);
    // A missing entry reports value code 0.
    return element != null ? element.valueCode : (byte) 0;
  }

  @Override
  public short getAnswerId(int index) {
    // A PreparedAnswer is read here as a PreparedReply. A missing entry gives answer id -1.
    PreparedReply element = entryAt(index);
    return element != null ? element.answerId : -1;
  }

  @Override
  public String getClientKey(int index) {
    PreparedReply element = entryAt(index);
    return element != null ? element.clientKey : null;
  }

  @Override
  public OptionItem[] getEntryChoices(int index) {
    // Reads the option array sorted in the constructor rather than building a new one.
    return ScreenSearchHelper.getChoices(entryAt(index), layerCache);
  }

  @Override
  public int getLayoutIndex(int index) {
    // Every entry reports layout index 0, whatever the index.
    return 0;
  }

  @Override
  public String getEntryName(int index) {
    return ScreenSearchHelper.getNonEmptyText(entryAt(index), strings);
  }

  @Override
  public String getEntryHelpText(int index) {
    PreparedAnswer element = entryAt(index);
    return element != null ? StringUtils2.lookup(strings, element.getHelpText()) : null;
  }

  @Override
  public String getEntryInfoText(int index) {
    PreparedAnswer element = entryAt(index);
    return element != null ? StringUtils2.lookup(strings, element.getTagText()) : null;
  }

  @Override
  public String getEntryReplyText(int index) {
    PreparedReply entry = entryAt(index);
    return entry != null ? StringUtils2.lookup(strings, entry.getReplyText()) : null;
  }

  /** Returns the tag text of this entry, or an empty string if it has none. */
  @Override
  public String getTagText(int index) {
    // Reads field segment 3 of the entry; a blank result is returned as the empty string.
    String result = ScreenSearchHelper.getFieldSegment(3, entryAt(index), strings);
    return StringUtils2.isBlank(result) ? "" : result;
  }

  @Override
  public boolean isTextEntry(int index) {
    return ScreenSearchHelper.isTextElement(entryAt(index));
  }

  @Override
  public boolean isEntryRequired(int index) {
    return ScreenSearchHelper.isRequiredInput(entryAt(index));
  }

  @Override
  public boolean isProtected(int index) {
    return ScreenSearchHelper.isNotNoFlag(entryAt(index), strings);
  }

  @Override
  public boolean isSelected(int index) {
    return ScreenSearchHelper.isYesFlag(entryAt(index), strings);
  }

  @Override
  public String getEntryDisplayText(int index) {
    return ScreenSearchHelper.getDisplayText(entryAt(index), strings);
  }

  /**
   * Return the size of this input entry in rows, between 1 and 10.
   *
   * @param index The zero-based entry id number.
   * @return the size of this input entry in rows.
   */
  @Override
  public int getRowCount(int index) {
    PreparedAnswer element = entryAt(index);
    int result = 1;
    if (element != null) {
      // Reads attribute 1 with default 1 and keeps it only when it is within 1 to 10. For example,
      // 4 gives 4 rows, while 0 or 12 leave the result at 1.
      int candidateRowSize = ScreenSearchHelper.getIntAttribute(1, element, strings, 1);
      if (candidateRowSize >= 1 && candidateRowSize <= 10) {
        result = candidateRowSize;
      }
    }
    return result;
  }

  @Override
  public int getBlockSize(int index) {
    // The index is ignored, so every entry gets the same block size, read from customization
    // option 86.
    return ((CustomizationManager) engine).customOptions.getValue(86);
  }

  @Override
  public byte getEntryOptionalMode(int index) {
    return ScreenSearchHelper.getOptionalMode(entryAt(index));
  }

  @Override
  public int[] getLevels(int index) {
    // Passes the row count from getRowCount, so the parsed levels follow its 1 to 10 range.
    return ScreenSearchHelper.parseLevels(entryAt(index), strings, getRowCount(index));
  }

  @Override
  public boolean isGrid(int index) {
    // No entry is laid out as a grid.
    return false;
  }

  @Override
  public boolean isWide(int index) {
    // No entry is marked wide.
    return false;
  }

  @Override
  public Point2 getPrimaryStyle(int index) {
    PreparedAnswer element = entryAt(index);
    // Throws NullPointerException when config.spiFactory is null, even though environment is not
    // used below.
    Objects.requireNonNull(config.spiFactory);
    // A missing entry is classified as value code 8 when choosing between the edit-text and
    // item-text settings.
    boolean choiceField = AnswerTypes.isChoiceField(element != null ? element.valueCode : (byte) 8);
    // Choice fields take the edit-text font value, size and style; all other fields take the
    // item-text ones.
    int availableSpace = choiceField ? config.synevelManager.customOptions.getEditTextFontValue() :
            config.synevelManager.customOptions.getItemTextFontValue();
    byte defaultFontSize =
            choiceField ? config.syncHelper.dialogPopupEditTextFontSizeValue :
                    config.syncHelper.dialogPopupItemTextFontSizeValue;
    byte defaultStandardStyle =
            choiceField ? config.syncHelper.dialogPopupEditTextFontStyleValue :
                    config.syncHelper.dialogPopupItemTextFontStyleValue;
    // Argument order is style, then size, then font value. For example, an entry with columnCount
    // null and groupCode 14 gives Point2(defaultStandardStyle, 14, availableSpace).
    return new Point2(element != null && element.columnCount != null ?
            element.columnCount : defaultStandardStyle,
            element != null && element.groupCode != null ?
                    element.groupCode : defaultFontSize,
            availableSpace);
  }

  @Override
  public byte getGravity(int index) {
    // The gravity is resolved against the AppSettings held in state.
    return ScreenSearchHelper.resolveGravity(entryAt(index), (AppSettings) state);
  }

  @Override
  public String[] getParts(int index) {
    return ScreenSearchHelper.splitParts(entryAt(index), getRowCount(index), strings);
  }

  @Override
  public String getElementText(int index) {
    return ScreenSearchHelper.resolveElementText(entryAt(index), strings);
  }

  @Override
  public boolean isAllNumeric(int index) {
    // Checks the entry together with its cached choices from layerCache.
    return ScreenSearchHelper.allNumeric(entryAt(index), ScreenSearchHelper.getChoices(entryAt(index), layerCache));
  }

  @Override
  public float getEntryStepSize(int index) {
    PreparedAnswer element = entryAt(index);
    // Both bounds are resolved first because the step size is computed from the range between
    // them.
    float start = ScreenSearchHelper.getLowerBound(element, strings);
    float end = ScreenSearchHelper.getUpperBound(element, strings);
    return ScreenSearchHelper.getStepSize(element, strings, start, end);
  }

  @Override
  public Point2 getSecondaryStyle(int index) {
    PreparedAnswer element = entryAt(index);
    AppSettings preferences = (AppSettings) state;
    // This local config (the CustomizationManager) shadows the config field, which is why the
    // spiFactory check names this.config.
    CustomizationManager config = (CustomizationManager) engine;
    Objects.requireNonNull(this.config.spiFactory);
    // fontCode overrides the size and borderCode overrides the style. The result keeps the
    // style-first order of getPrimaryStyle.
    byte start = element != null && element.fontCode != null ?
            element.fontCode : preferences.dialogPopupItemSecondaryFontSizeValue;
    byte end = element != null && element.borderCode != null ?
            element.borderCode : preferences.dialogPopupItemSecondaryFontStyleValue;
    int type = config.customOptions.getSecondaryFontValue();
    return new Point2(end, start, type);
  }

  @Override
  public Point2 getAlternateStyle(int index) {
    PreparedAnswer element = entryAt(index);
    AppSettings preferences = (AppSettings) state;
    CustomizationManager config = (CustomizationManager) engine;
    Objects.requireNonNull(this.config.spiFactory);
    // marginCode overrides the size and paddingCode overrides the style, with the same secondary
    // defaults and argument order as getSecondaryStyle.
    byte first = element != null && element.marginCode != null ?
            element.marginCode : preferences.dialogPopupItemSecondaryFontSizeValue;
    byte middle = element != null && element.paddingCode != null ?
            element.paddingCode : preferences.dialogPopupItemSecondaryFontStyleValue;
    int type = config.customOptions.getSecondaryFontValue();
    return new Point2(middle, first, type);
  }

  @Override
  public Point2 getLimits(int index) {
    PreparedAnswer element = entryAt(index);
    Objects.requireNonNull(config.spiFactory);
    // The limits are built by AnswerValidator from the entry plus the helper and manager settings.
    // The entry is passed even when it is null.
    return AnswerValidator.createLimits(
            element,
            config.syncHelper,
            config.synevelManager);

  }

  @Override
  public Point2 getReversedLimits(int index) {
    PreparedAnswer element = entryAt(index);
    Objects.requireNonNull(config.spiFactory);
    return AnswerValidator.createReversedLimits(
            element,
            config.syncHelper,
            config.synevelManager);
  }

  @Override
  public byte getDateFormat(int index) {
    PreparedAnswer element = entryAt(index);
    AppSettings preferences = (AppSettings) state;
    // The entry's boxed flagCodeA, when present, overrides the application-wide date format.
    if (element != null && element.flagCodeA != null) {
      byte value = element.flagCodeA;
      return value;
    } else {
      return preferences.dateFormat;
    }
  }

  @Override
  public byte getSubLabelAlignment(int index) {
    PreparedAnswer element = entryAt(index);
    AppSettings preferences = (AppSettings) state;
    // The entry's styleCode, when present, overrides the application-wide sub-label alignment.
    if (element != null && element.styleCode != null) {
      byte value = element.styleCode;
      return value;
    } else {
      return preferences.subLabelAlignment;
    }
  }

  @Override
  public byte getValueAlignment(int index) {
    PreparedAnswer element = entryAt(index);
    AppSettings preferences = (AppSettings) state;
    // Like the other alignment getters, it unboxes the entry's own code when it is set and
    // otherwise takes the matching AppSettings default.
    return element != null && element.iconCode != null ?
            (byte) element.iconCode : preferences.valueAlignment;
  }

  @Override
  public byte getValueInfoAlignment(int index) {
    PreparedAnswer element = entryAt(index);
    AppSettings preferences = (AppSettings) state;
    return element != null && element.alignCode != null ?
            (byte) element.alignCode : preferences.valueInfoAlignment;
  }

  @Override
  public byte getColumnSizeType(int index) {
    PreparedAnswer element = entryAt(index);
    AppSettings preferences = (AppSettings) state;
    return element != null && element.altColorCode != null ?
            (byte) element.altColorCode : preferences.columnSizeType;
  }

  @Override
  public byte getValueVerticalAlignment(int index) {
    PreparedAnswer element = entryAt(index);
    AppSettings preferences = (AppSettings) state;
    return element != null && element.subCodeA != null ?
            (byte) element.subCodeA : preferences.valueVerticalAlignment;
  }

  @Override
  public byte getLabelVerticalAlignment(int index) {
    PreparedAnswer element = entryAt(index);
    AppSettings preferences = (AppSettings) state;
    return element != null && element.subCodeB != null ?
            (byte) element.subCodeB : preferences.labelVerticalAlignment;
  }

  @Override
  public EdgeInsets getExtraInsets(int index) {
    PreparedAnswer element = entryAt(index);
    // Each missing side falls back to 1, 0, 1, 0 in order. For example, only extraOptionB = 3
    // gives (1, 3, 1, 0). A missing entry gives EdgeInsets.ZERO instead.
    return element != null ?
            new EdgeInsets(
                    element.extraOptionA != null ? (byte) element.extraOptionA : 1,
                    element.extraOptionB != null ? (byte) element.extraOptionB : 0,
                    element.extraOptionC != null ? (byte) element.extraOptionC : 1,
                    element.extraOptionD != null ? (byte) element.extraOptionD : 0) :
            EdgeInsets.ZERO;
  }

  @Override
  public EdgeInsets getInsets(int index) {
    PreparedAnswer element = entryAt(index);
    // Each missing side falls back to 0, so an entry with no option codes gives the same values as
    // EdgeInsets.ZERO.
    return element != null ?
            new EdgeInsets(
                    element.optionCodeA != null ? (byte) element.optionCodeA : 0,
                    element.optionCodeB != null ? (byte) element.optionCodeB : 0,
                    element.optionCodeC != null ? (byte) element.optionCodeC : 0,
                    element.optionCodeD != null ? (byte) element.optionCodeD : 0) :
            EdgeInsets.ZERO;
  }

  @Override
  public float getEntryUpperBound(int index) {
    return ScreenSearchHelper.getUpperBound(entryAt(index), strings);
  }

  @Override
  public float getEntryLowerBound(int index) {
    return ScreenSearchHelper.getLowerBound(entryAt(index), strings);
  }

  @Override
  public byte getEntryOrientationMode(int index) {
    return ScreenSearchHelper.getOrientationMode(entryAt(index), strings);
  }

  @Override
  public boolean isEntrySimple(int index) {
    PreparedAnswer element = entryAt(index);
    // A missing entry is reported as not simple.
    return element != null ? element.isSimple : false;
  }

  @Override
  public byte getTagKind(int index) {
    PreparedAnswer element = entryAt(index);
    // A missing entry reports tag kind 1.
    return element != null ? element.tagKind : (byte) 1;
  }

  @Override
  public MetricsSource getMetricsSource() {
    // Metrics come from synevelManager's options, not from the engine used by getBlockSize.
    return config.synevelManager.customOptions;
  }
}
