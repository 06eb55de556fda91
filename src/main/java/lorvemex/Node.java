package lorvemex;

import app.style.StyleState;

import app.wrapper.SectionAdapter;

import app.style.EdgeInsets;

import accessor.CompositeValueReader;
import accessor.FlagReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ShortStringReader;
import core.ItemsModel;
import formdata.MapDataSource;

/**
 * A node made of reader mixins and an items model; it adds no methods.
 */
public interface Node extends MapDataSource, Base, ShortStringReader, CompositeValueReader, IntReader, IntByteReader, FlagReader, ItemsModel {

  // Read by the question views of app.screen2 and app.app.screen2.

  default int getItemCount() { return getCount(); }

  default short getItemKey(int index) { return getShort(index); }

  default String getItemLabel(int index) { return getValueString(index); }

  default String getItemValue(int index) { return getShortText(index); }

  default int getScrollIndex() { return getInt(); }

  default String getSearchQuery() { return getFlagText(); }

  default boolean hasSearch() { return getFirstFlag(); }

  default boolean isHiddenItem(int index) { return getPairFlag(index); }

  default EdgeInsets getItemMargins(int index) { return getInsets(index); }

  default EdgeInsets getItemPadding(int index) { return getSecondInsets(index); }

  /** The background of the item, as its reader holds it. */
  default int getBackgroundColor(int idx) { return getCodeInt(idx); }

  /** The number of answers the screen lists (ScreenBase). */
  int getCount();

  // The screen-level names that the complex screens (app.screen.SynevelComplexGridScreen,
  // SynevelComplexLinearScreen) read, each the MapDataSource/Model property of the same role.
  default SectionAdapter getNavigation() { return getFooterMenuItems(); }

  default SectionAdapter getSummary() { return getHeaderMenuItems(); }

  default StyleState getButtonBar() { return getMenuStyle(); }

  default boolean isActionMenuEnabled() { return getMenuOptions(); }

  default boolean isOkEnabled() { return isOkButtonEnabled(); }

  default boolean hasBackNavigation() { return isBackAllowed(); }

  default boolean isFooterVisible() { return isFooterSeparatorVisible(); }

  default boolean isFooterbarVisible() { return isFooterSeparatorVisible(); }

  default String getFirstTitle() { return getTitle(); }

  default String getSecondTitle() { return getQuestionText(); }

  default boolean isInputEnabled() { return !isReadOnly(); }
}
