/*
 * The attribute view of a server-described screen or question, as every default method here, with
 * type, position, text, colour, inset and menu attributes that an implementer overrides one by
 * one. Many defaults pass on to a more basic member: the type codes fall back to getScreenType,
 * the keys to getId or getIndex, the text styles to getTitleFont and getTitleAlignment, the styles
 * to getStyle, and per-item event types to the item's own. Overriding one base member therefore
 * changes every member that reads it, unless those are overridden too.
 */
package formdata;

import app.model.HeaderModel;
import app.style.EdgeInsets;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.wrapper.SectionAdapter;
import events.Model;

/**
 * A screen or question item that the server describes, as the views that show it read it: its
 * type codes, position, layout, colours, texts and menus, and those of its list's items. The
 * question state (app.questionstate.ScreenBase) answers from its question; an item that lacks an
 * attribute keeps the value given here (nothing, zero, off).
 */
public interface MapDataSource extends Model, HeaderModel {

  /** Screen type code that ScreenViewFactory switches on (15 is the map screen). */
  default int getScreenType() { return 0; }

  /** Type code of the item. */
  default byte getType() { return (byte) getScreenType(); }

  /**
   * getItemType and getTypeCode both fall back to getType, so one override of getScreenType sets
   * all three codes.
   */
  default byte getItemType() { return getType(); }

  default byte getTypeCode() { return getType(); }

  default byte getAnswerType() { return 0; }

  default byte getEventType() { return 0; }

  default byte getBarcodeType() { return 0; }

  /** The question's position on its screen, sent as the complexIndex of the view's events. */
  default int getId() { return 0; }

  /**
   * Defaults to the position id, so a model that sets only getId also gets a matching screen key.
   */
  default int getScreenKey() { return getId(); }

  default int getSynevelId() { return 0; }

  /** Position among the questions of its screen. */
  default int getIndex() { return 0; }

  /** Position among the cells of a complex screen. */
  default int getScreenId() { return getIndex(); }

  default int getGroupIndex() { return 0; }

  default int getTimeout() { return 0; }

  default int getColumns() { return 0; }

  default int getFlags() { return 0; }

  default int getDecimals() { return 0; }

  default int getLayoutMode() { return 0; }

  /**
   * Boxed Boolean.FALSE rather than a primitive, so callers receive an Object for every flag
   * index.
   */
  default Object getFlag(int index) { return Boolean.FALSE; }

  default String getTitle() { return null; }

  /** The icon of the screen's type, shown in the header beside the title. */
  default Object getScreenTypeIcon() { return null; }

  default String getQuestionText() { return null; }

  /** The text style of the search field (SearchBarLayout): the answers' font. */
  default Point2 getSearchHint() { return getOrigin(); }

  /**
   * Null button texts mean that no text is given, so the text comes from outside this interface.
   */
  default String getOkButtonText() { return null; }

  default String getBackButtonText() { return null; }

  default byte getTitleAlignment() { return 0; }

  /**
   * The title format and, through getTextStyle and getTextGravity, the question text all follow
   * the title font and alignment unless overridden.
   */
  default Point2 getTitleFormat() { return getTitleFont(); }

  default boolean isTitleMultiLine() { return false; }

  /** The font and alignment of the question's text (QuestionView.onReset): those of its title. */
  default Point2 getTextStyle() { return getTitleFont(); }

  default byte getTextGravity() { return getTitleAlignment(); }

  default boolean hasTextBackground() { return false; }

  default int getTextBackgroundColor() { return 0; }

  /** Whether the background is painted, in getBackgroundColor, of kind getBackgroundType. */
  default boolean isFilled() { return false; }

  default int getBackgroundColor() { return 0; }

  default byte getBackgroundType() { return 0; }

  default int getBorderColor() { return 0; }

  default int getBorderWidth() { return 0; }

  default EdgeInsets getMargins() { return EdgeInsets.ZERO; }

  default EdgeInsets getPadding() { return EdgeInsets.ZERO; }

  default EdgeInsets getOuterMargins() { return EdgeInsets.ZERO; }

  default EdgeInsets getOuterPadding() { return EdgeInsets.ZERO; }

  /**
   * Both getTheme and getValueProvider are null unless an implementer overrides getValueProvider
   * or getTheme.
   */
  default ValueProvider getTheme() { return getValueProvider(); }

  /**
   * The font style and, below, the menu style both reuse getStyle from a super-interface.
   */
  default StyleState getFontStyle() { return getStyle(); }

  default ValueProvider getValueProvider() { return null; }

  /**
   * Null header and footer adapters mean no action menu in either bar.
   */
  default SectionAdapter getHeaderMenuItems() { return null; }

  default SectionAdapter getFooterMenuItems() { return null; }

  default StyleState getMenuStyle() { return getStyle(); }

  default boolean getMenuOptions() { return false; }

  default Point2 getMenuFlags() { return null; }

  /**
   * The only defaults that are on: the OK button is enabled and going back is allowed unless a
   * model turns them off.
   */
  default boolean isOkButtonEnabled() { return true; }

  default boolean isBackAllowed() { return true; }

  default boolean hasHotkeys() { return false; }

  /**
   * Ignores its text and never reports a hotkey until overridden.
   */
  default boolean isHotkey(String text) { return false; }

  default boolean isScrollEnabled() { return false; }

  default boolean isReadOnly() { return false; }

  default boolean isSingleColumn() { return false; }

  default boolean isGrouped() { return false; }

  // The items of a question's list, by index (and column, for a table).

  /** Type code of the item at index; 9 is a spacer. */
  default byte getItemType(int index) { return 0; }

  /**
   * Per-item and per-cell event types fall back to the whole item's event type, so a list whose
   * items all send the same event needs no per-index override.
   */
  default byte getEventType(int index) { return getEventType(); }

  default byte getEventType(int row, int col) { return getEventType(); }

  default byte getLayoutMode(int index) { return 0; }

  default int getBackgroundColor(int index) { return 0; }

  default EdgeInsets getMargins(int index) { return EdgeInsets.ZERO; }

  default EdgeInsets getPadding(int index) { return EdgeInsets.ZERO; }

  /**
   * Cell margins by row and column, kept separate from the per-index margins above.
   */
  default EdgeInsets getMargins(int row, int col) { return EdgeInsets.ZERO; }
}
