/*
 * The model that list questions implement, joining the view interfaces of each question type into
 * one. Its own abstract members give list-wide flags and per-index item data, while the default
 * members map each shared item name onto one accessor of those interfaces. Implementers then
 * provide each underlying accessor once, and every view that uses the shared name gets the same
 * value.
 */
package itemlist;

import app.choice.ChoiceList;
import app.style.EdgeInsets;
import lorvemex.Binding;
import lorvemex.Composite;
import lorvemex.Handle;
import lorvemex.Header;
import lorvemex.Holder;
import lorvemex.MenuModel;
import lorvemex.Probe;

/**
 * A question whose answers are shown as a list of items: the model that ScreenBase.create gives
 * the answer list questions (SurveyItemList). The views of the default question types read it
 * through their own interfaces (message 0 Handle, image 1 Header, multiple choice 2 and 14 Holder,
 * menus 5 MenuModel and 6 Binding, texts 18 Composite); single choice 4 has its own model,
 * MapOverlayView.
 */
public interface ItemListModel extends Handle, Header, Holder, Probe, MenuModel, Binding, Composite {
    /**
     * List-wide switches, asked once per list and not per item.
     */
    boolean isScrollable();
    boolean isCollapsible();
    boolean supportsMultiSelect();
    boolean supportsReorder();
    boolean isEditable();
    String[] getItemOptions(int index);
    int getItemScale(int index);
    byte getAnswerType(int index);
    byte getItemAlignment(int index);
    String getItemText(int index);
    /**
     * Takes a byte option value, not an item index.
     */
    boolean isChoiceEnabled(byte optionValue);
    boolean isItemHidden(int index);
    boolean isComplete();
    int getItemColumns(int index);
    ChoiceList[] getChoiceItems(int index);
    boolean isItemLocked(int index);
    ChoiceList getTextInputItem(int index);
    /**
     * Per-index item data; index is the item's position in the list, below getCount.
     */
    int[] getItemValues(int index);

    // The members that several of the view interfaces give, each read the same way.
    int getCount();
    /**
     * Redeclared here, so an implementation gives one body for the count, the selection and the
     * background flag for all the views.
     */
    boolean isSelected(int index);
    boolean hasBackground(int index);
    /**
     * getItemCount reads getCount, so the two always agree.
     */
    default int getItemCount() { return getCount(); }
    /**
     * Each mapping only renames: for example, the key of item 3 is getShort(3), and its label is
     * getValueString(3).
     */
    default short getItemKey(int index) { return getShort(index); }
    default String getItemLabel(int index) { return getValueString(index); }
    default String getItemValue(int index) { return getShortText(index); }
    default EdgeInsets getItemMargins(int index) { return getInsets(index); }
    default EdgeInsets getItemPadding(int index) { return getSecondInsets(index); }
    /**
     * Scroll position, search text and search switch are list-wide values, read without an index.
     */
    default int getScrollIndex() { return getInt(); }
    default String getSearchQuery() { return getFlagText(); }
    default boolean hasSearch() { return getFirstFlag(); }
    /**
     * isItemEnabled and isEnabled both read hasFlag, so one flag per item decides both.
     */
    default boolean isItemEnabled(int index) { return hasFlag(index); }
    default boolean isEnabled(int index) { return hasFlag(index); }
    /**
     * Keeps the two hidden-item names on a single answer.
     */
    default boolean isHiddenItem(int index) { return isItemHidden(index); }
    default int getBackgroundColor(int index) { return getCodeInt(index); }
    default int getBorderWidth(int index) { return getValueInt(index); }
    /**
     * Background colour, border width and colours are taken from the code, value and integer-array
     * accessors of the same index.
     */
    default int[] getColors(int index) { return getIntValues(index); }
}
