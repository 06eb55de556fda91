package itemlist;

import app.choice.ChoiceList;
import lorvemex.Binding;
import lorvemex.Composite;
import lorvemex.Handle;
import lorvemex.Header;
import lorvemex.Holder;
import lorvemex.MenuModel;
import lorvemex.Probe;
import navigation.PreparedAnswer;

public interface ItemListModel extends Handle, Header, Holder, Probe, MenuModel, Binding, Composite {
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
    boolean isChoiceEnabled(byte optionValue);
    boolean isItemHidden(int index);
    boolean isComplete();
    int getItemColumns(int index);
    ChoiceList[] getChoiceItems(int index);
    boolean isItemLocked(int index);
    ChoiceList getTextInputItem(int index);
    int[] getItemValues(int index);
}
