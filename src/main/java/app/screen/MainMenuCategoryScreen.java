/*
 * Builds a menu screen from a Table model: a header bar, an optional search bar, one content view
 * (a sortable TableView, an icon grid or a list) and a bottom bar that is either the layout's
 * footer bar or a generated tool bar. onResult does all the building, calling reset first and
 * fillEntries before any content view is populated. The shared entries list is the data that grid
 * and list views draw from; onSearchChanged refills it with a filter and bindModel re-lays it out
 * after a size change. User actions are turned into numbered events through sendWith or send, or
 * open a ListDialog popup whose choices come straight from the table.
 */
package app.screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.dispatch.EventMessage;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import app.focus.events.Option;
import app.focus.events.Sequenced;
import app.graphics.ImageUtils;
import events.HotkeyEventData;
import events.Model;
import app.model4.RowSortIndex;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.table.Table;
import app.table2.ListDialog;
import app.table2.MainMenuItem;
import app.table2.MainMenuView;
import app.table2.TableAdapter;
import app.table2.TableCallback;
import app.table2.TableView;
import app.ui.selection.ChoiceItem;
import app.ui.selection.ItemGridView;
import app.ui.selection.ItemListView;
import app.ui.selection.ItemListener;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui2.SeparatorView;
import app.util3.StringUtils2;
import config.AnswerTypes;
import sidebar.ScreenArgs;
import headerbar.SwitchViewListener;
import ui.preview.NavigationListener;
import ui.search.SearchBarLayout;
import ui.search.SearchBarListener;

import java.util.ArrayList;

/**
 * The screen acts as the listener for its own header, footer, search bar, item views, tool bar and
 * dialogs, so every callback below is wired to an object this class creates in onResult.
 */
public class MainMenuCategoryScreen extends BaseScreen implements ItemListener, SwitchViewListener, NavigationListener, ListDialog.ItemSelectListener, DialogInterface.OnCancelListener, TableCallback, SearchBarListener, View.OnClickListener {

    public static final String TAG = MainMenuCategoryScreen.class.getSimpleName();
    public Table table;
    public HeaderBar headerBar;
    public FooterBar footerBar;
    public SearchBarLayout searchView;
    public ItemListView itemListView;
    public ItemGridView gridView;
    public TableView tableView;
    public LinearLayout backgroundLayout;
    /**
     * True only when the footer bar was built for a table whose size is at least 3; onPrevious
     * opens the category jump popup only while this holds, and reset clears it.
     */
    public boolean hasCategoryJump;
    public ListDialog popupDialog;
    /**
     * Final, so the grid and list views are always populated from this same instance; fillEntries
     * clears and refills it in place.
     */
    public final ArrayList<ChoiceItem> entries = new ArrayList<>();
    public LinearLayout mainLayout = null;
    public LinearLayout mainContentLayout = null;
    /**
     * Stays 3 until updateColumnCount runs in onResult.
     */
    public int columnCount = 3;
    /**
     * Zero until onResult reads the drawable width, which must happen before updateColumnCount
     * uses it.
     */
    public int iconSize = 0;
    public MainMenuView mainMenuToolBar = null;
    private SeparatorView separatorView = null;
    /**
     * Both listeners are kept in fields so reset can detach exactly these instances from the
     * separator's observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener separatorLayoutListener = null;
    private ViewTreeObserver.OnGlobalLayoutListener separatorThemeListener = null;
    /**
     * Combined with table.isActive() by AND in onResult, so once false it stays false for later
     * results on this screen.
     */
    public boolean contentVisible = true;
    public ScreenSize screenSize;
    /**
     * Created in the constructor and replaced by the layout's DummyLinearLayout when a search bar
     * is added; it takes focus right after the search bar is inserted.
     */
    public LinearLayout dummyLayout;
    /**
     * Holds the result of hasHardwareKeyboard; it decides the focus handling at the end of
     * onResult and which entry gets the first-item flag.
     */
    public boolean isTouchDevice;

    /**
     * Passes the layout resource to BaseScreen; dummyLayout is created here so it is already set
     * before any result arrives.
     */
    public MainMenuCategoryScreen(ScreenSize screenSize, AppConfig appConfig, StartupDelegate dispatcher, ScreenArgs screenArgs) {
        super(R.layout.main_menu_category_screen, appConfig, dispatcher, screenArgs);
        this.screenSize = screenSize;
        this.dummyLayout = StyleDrawables.createDummyLayout();
        isTouchDevice = KeyboardUtils.hasHardwareKeyboard(getAppContext());
    }

    @Override
    public void onSwitchViewClicked()
    {
        // The keyboard is hidden before event 244 is sent with Option(0).
        KeyboardUtils.hideCurrentKeyboard();
        sendWith(244, new EventMessage(new Option(0)));
    }

    @Override
    public void refresh() {
        // Posting to mainLayout runs the dismissal on its UI thread after current work; mainLayout
        // is only set once onResult has run.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                // Read into a local so the null and showing checks apply to one reference.
                Dialog dialog = popupDialog;
                if (dialog != null && dialog.isShowing()) {
                    popupDialog.dismiss();
                }
            }
        });
        if (searchView != null) {
            ClientProxy.getInstance().host.finishActivity(55555);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onResult(Model model) {
        // Clearing first keeps a second result from stacking views on top of the first one's.
        reset();
        this.table = (Table) model;
        StyleState style = model.getStyle();
        ValueProvider values = model.getValues();
        // The width of the i48 drawable becomes iconSize, which updateColumnCount uses to size
        // grid columns.
        iconSize = ImageUtils.getDrawableSize(getAppContext(), R.drawable.i48).width;
        updateColumnCount();
        contentVisible = contentVisible && table.isActive();
        headerBar = ViewStyles.createHeaderBar(view, table, R.id.MainMenuCategoryTitleBar, settings, null);
        // Only nullable tables get a switch-view button; grid icons are used when the table has a
        // header and list icons otherwise, with false giving the normal bitmap and true the active
        // one.
        if (table.isNullable()) {
            Bitmap raw;
            Bitmap active;
            if (table.hasHeader()) {
                raw = (Bitmap) values.getGridSwitchViewIcon(false);
                active = (Bitmap) values.getGridSwitchViewIcon(true);
            } else {
                raw = (Bitmap) values.getListSwitchViewIcon(false);
                active = (Bitmap) values.getListSwitchViewIcon(true);
            }

            headerBar.switchViewButton.setBackgroundBitmaps(raw, active);
            headerBar.setSwitchViewButtonEnabled(true);
        }
        headerBar.setSwitchViewButtonListener(this);
        // A positive depth enables the header quick-launch button; both of its states use the same
        // table.getDefault() bitmap, and onClick builds its popup from the same depth.
        if (table.getDepth() > 0) {
            table.getDepth();
            headerBar.setQuickLaunchButtonEnabled(true);
            Bitmap quickLaunchIcon = (Bitmap) table.getDefault();
            Bitmap quickLaunchActiveIcon = (Bitmap) table.getDefault();
            headerBar.quickLaunchButton.setBackgroundBitmaps(quickLaunchIcon, quickLaunchActiveIcon);
            headerBar.rightButtonStrip.addButton(headerBar.quickLaunchButton);
            headerBar.updateVisibleCounts();
            headerBar.setQuickLaunchButtonListener(this);
        } else {
            headerBar.setQuickLaunchButtonEnabled(false);
        }

        // The layout views are looked up only after the header bar is created from the same view.
        mainLayout = findView(R.id.MainMenuCategoryScreen, LinearLayout.class);
        mainLayout.setContentDescription("MainLayout");
        mainLayout.setTag(R.id.tag_question_view, true);
        ImageView imageView = findView(R.id.MainMenuCategoryScreenBackgroundImage, ImageView.class);
        imageView.setImageBitmap((Bitmap) table.getMeta());

        mainContentLayout = findView(R.id.MainMenuCategoryScreenMainContent, LinearLayout.class);
        mainContentLayout.setContentDescription("MainContentLayout");
        // A search bar is added only when there are entries, content is visible and the table is
        // not sorted; sorted tables get their search row from TableView instead.
        if (table.getEntryCount() > 0 && contentVisible) {
            if (!table.isSorted()) {
                boolean gpsRequired = false;
                if (table != null) {
                    // Any exception from reading property 0 or casting it to Boolean leaves
                    // gpsRequired false.
                    try {
                        gpsRequired = (Boolean) table.getProperty(0);
                    } catch (Exception e) {
                    }
                }
                searchView = new SearchBarLayout(getAppContext(), true, gpsRequired, table.getSourceType(), style, values, this, null);
                // Index 0 puts the search bar above everything else in the content layout.
                mainContentLayout.addView(searchView, 0);
                dummyLayout = findView(R.id.DummyLinearLayout, LinearLayout.class);
                dummyLayout.requestFocus();

                // Full-width strip (-1 is MATCH_PARENT) of height Dimens.borderWidth, coloured
                // from the style, placed under the search bar.
                backgroundLayout = new LinearLayout(getAppContext());
                backgroundLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, Dimens.borderWidth));
                backgroundLayout.setBackgroundColor(style.getOffsetY());

                mainContentLayout.addView(backgroundLayout);
            }

        }

        // Entries are filled unfiltered before any content view is populated from them.
        fillEntries(false, null);

        // Sorted tables drop the switch-view button and add the search row, header row and table
        // view in that order, so the rows sit above the table.
        if (table.isSorted()) {
            headerBar.setSwitchViewButtonEnabled(false);
            headerBar.rightButtonStrip.removeView(headerBar.switchViewButton);
            tableView = new TableView(getAppContext(), table, new RowSortIndex(table), screenSize.width, callback, dummyLayout, this);
            tableView.setPadding(Dimens.marginTiny, 0, Dimens.marginTiny, Dimens.marginTiny);
            TableRow searchTableRow = tableView.getSearchTableRow();
            mainContentLayout.addView(searchTableRow);

            TableRow tableHeaderRow = tableView.getHeaderTableRow();
            mainContentLayout.addView(tableHeaderRow);

            mainContentLayout.addView(tableView);
        } else {
            // A header selects the grid, laid out with columnCount columns; otherwise a
            // single-column list is used.
            if (table.hasHeader()) {
                gridView = new ItemGridView(getAppContext(), style, values, table.getKeyType(), table.getColumnType(), this, true);
                gridView.setMarginAndPadding(table);
                gridView.populate(columnCount, entries);
                ViewStyles.applyScrollbarStyle(gridView, table.isScrollbarVisible(), table.getStyle().getRightPadding());
                mainContentLayout.addView(gridView);
            } else {
                itemListView = new ItemListView(getAppContext(), style, table.getRecordType(), table.getElementType(), table.getBaseType(), this, R.layout.listview_icon_text_item_movcat);
                itemListView.setMarginAndPadding(table);
                itemListView.populate(entries);
                ViewStyles.applyScrollbarStyle(itemListView, table.isScrollbarVisible(), table.getStyle().getRightPadding());
                mainContentLayout.addView(itemListView);
            }
        }
        // Compressed tables replace the layout's tool bar view with a generated MainMenuView and
        // never set footerBar.
        if (table.isCompressed()) {
            int columnCount = table.getColumnCount();
            ArrayList<MainMenuItem> items = new ArrayList<>();
            View rootView = findView(R.id.MainMenuCategoryScreenToolBar, View.class);
            mainLayout.removeView(rootView);
            // When rows exist, a leading button with id -99 is added; optionSelected opens the
            // footer popup for that id.
            if (table.getRowCount() > 0) {
                items.add(new MainMenuItem(-99, table.getDescription(), (Bitmap) table.getRaw(), (Bitmap) table.getRaw(), null));
            }
            // Each button's id is table.getWidth(i) and its tag is picked from that id; for ids
            // 200 and 205 the tags are "sync-data" and "info".
            for (int i = 0; i < columnCount; i++) {
                String tag;
                switch (table.getWidth(i)) {
                    case 200:
                        tag = "sync-data";
                        break;
                    case 202:
                        tag = "settings";
                        break;
                    case 203:
                        tag = "close-app";
                        break;
                    default:
                        tag = "info";
                        break;
                }
                items.add(new MainMenuItem(table.getWidth(i), table.getTextAt(i), (Bitmap) table.getValueOrDefault(i, false), (Bitmap) table.getValueOrDefault(i, true), tag));
            }
            mainMenuToolBar = new MainMenuView(getAppContext(), items);
            mainMenuToolBar.setMainMenuToolBarListener(this);
            // The tool bar is shown only for full tables and is otherwise GONE.
            mainMenuToolBar.setVisibility(table.isFull() ? View.VISIBLE : View.GONE);
            ViewStyles.applyBackgroundFill(style.getHighlightColor(), mainMenuToolBar, 0);
            // separator placed above the tool bar
            separatorView = new SeparatorView(getAppContext());
            // Both global-layout listeners go on the separator's observer so reset can remove them
            // when the content is rebuilt.
            separatorLayoutListener = new SecondPassLayoutListener(this, separatorView);
            separatorThemeListener = new ThemeApplyListener(this, separatorView);
            separatorView.getViewTreeObserver().addOnGlobalLayoutListener(separatorLayoutListener);
            separatorView.getViewTreeObserver().addOnGlobalLayoutListener(separatorThemeListener);
            if (separatorView.getParent() == null) {
                // The separator is added before the tool bar, so it sits directly above it.
                mainLayout.addView(separatorView);
            }
            mainLayout.addView(mainMenuToolBar);
        } else {
            // Without compression the layout's own footer bar is styled and this screen receives
            // its navigation callbacks.
            footerBar = findView(R.id.MainMenuCategoryScreenToolBar, FooterBar.class);
            ViewStyles.styleFooterBar(footerBar, table);
            footerBar.setNavigationListener(this);
            // A size of 3 or more shows the first preview and enables the category jump; the
            // second preview is always shown.
            if (table.getSize() >= 3) {
                hasCategoryJump = true;
                footerBar.showFirstPreview(table.getCaption(), (Bitmap) values.getFirstPreviewIcon(false), (Bitmap) values.getFirstPreviewIcon(true));
            } else {
                hasCategoryJump = false;
            }
            footerBar.showSecondPreview(table.getLabel(), (Bitmap) values.getSecondPreviewIcon(false), (Bitmap) values.getSecondPreviewIcon(true));
            // The footer quick-launch button uses table.getRaw() for both states and is visible
            // only when both bitmaps are non-null.
            if (table.getRowCount() > 0) {
                table.getRowCount();
                Bitmap quickLaunchIcon = (Bitmap) table.getRaw();
                Bitmap quickLaunchActiveIcon = (Bitmap) table.getRaw();
                footerBar.quickLaunchButton.setBackgroundBitmaps(quickLaunchIcon, quickLaunchActiveIcon);
                footerBar.quickLaunchButton.setVisibility(quickLaunchIcon != null && quickLaunchActiveIcon != null);
                footerBar.setQuickLaunchButtonListener(this);
            } else {
                footerBar.setQuickLaunchButtonEnabled(false);
            }
        }
        // When isTouchDevice is set the placeholder layout stops taking focus and the first grid
        // cell takes it instead; otherwise the placeholder stays focusable.
        if (isTouchDevice) {
            // dummyLayout is set in the constructor, so the backgroundLayout branch runs only when
            // that value is null.
            if (dummyLayout != null) {
                dummyLayout.setFocusable(false);
            } else if (backgroundLayout != null) {
                backgroundLayout.setFocusable(false);
            }
            // The first child of the grid's first row gets focus; it can hold focus in touch mode
            // only when a hardware keyboard is present.
            if (table.hasHeader() && gridView != null && gridView.contentLayout.getChildCount() > 0) {
                LinearLayout firstRow = (LinearLayout) gridView.contentLayout.getChildAt(0);
                View cell = firstRow.getChildAt(0);
                cell.setFocusable(true);
                cell.setFocusableInTouchMode(KeyboardUtils.hasHardwareKeyboard(gridView.getContext()));
                cell.requestFocus();
            }

        } else {
            if (dummyLayout != null) {
                dummyLayout.setFocusable(true);
            } else if (backgroundLayout != null) {
                backgroundLayout.setFocusable(true);
            }
        }
    }

    @Override
    public void onItemSelected(int pos, Object payload) {
        // Sends event 100 carrying the selected item's payload after hiding the keyboard.
        KeyboardUtils.hideCurrentKeyboard();
        sendWith(100, new EventMessage(payload));
    }

    @Override
    public void bindModel(ScreenSize screenSize) {
        // The new width serves as both the table view's entryIndex and the start passed to
        // readRange.
        int dataIndex = screenSize.width;
        this.screenSize = screenSize;
        // For a sorted table the adapter is detached, column weights are recomputed for the new
        // width, columns are rebuilt, and a fresh adapter is bound whose row clicks go back to the
        // table view.
        if (table.isSorted() && tableView != null) {
            // rebuild the table rows and adapter for the new width
            tableView.setAdapter(null);
            tableView.entryIndex = dataIndex;
            tableView.columnWeights = tableView.dataModel.readRange(dataIndex, tableView.cellSpacing, tableView);
            tableView.rebuildColumns(true);
            tableView.invalidate();
            TableAdapter adapter = new TableAdapter(tableView.getContext(), tableView.dataModel, tableView.sortState, tableView, tableView.columnWeights, tableView.bindings);
            tableView.adapter = adapter;
            adapter.rowClickListener = tableView;
            tableView.setAdapter(adapter);
        } else if (table.hasHeader() && !table.isSorted()) {
            if (gridView != null) {
                updateColumnCount();
                gridView.contentLayout.removeAllViewsInLayout();
                gridView.populate(columnCount, entries);
                gridView.invalidate();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and handled like onNext, even when onNext sends nothing for a
        // compressed table.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onNext();
            return true;
        } else {
            // Other keys are handled only while the table is open; a key that maps to an empty
            // string is left unconsumed, and any other key is sent as a hotkey with event 243.
            if (!table.isOpen()) {
                return false;
            }
            int unicodeChar = event.getUnicodeChar();
            String keyString = AnswerTypes.keyToString(keyCode, unicodeChar);
            if (StringUtils2.isEmpty(keyString)) {
                return false;
            }
            HotkeyEventData hotkeyEventData = new HotkeyEventData(keyString, null);
            sendWith(243, new EventMessage(hotkeyEventData));
            return true;
        }
    }

    @Override
    public void showItem(Sequenced sequenced, EventProcessor fragment) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the side bar button's visibility follows the enabled flag.
        headerBar.setSideBarButtonVisibility(enabled);
    }

    /**
     * Integer division gives the number of whole columns that fit; in state 2 each column is 2.5
     * icons wide plus padding. With width 1080, iconSize 48 and padding 16 this gives 1080 / 136 =
     * 7, or 1080 / 112 = 9 in other states, and 0 when the width is less than one column.
     */
    public final void updateColumnCount() {
        if (ClientProxy.getInstance().state == 2) {
            columnCount = screenSize.width / (int) ((float) iconSize * 2.5f + Dimens.listPaddingStart);
        } else {
            columnCount = screenSize.width / (int) ((float) iconSize * 2.0f + Dimens.listPaddingStart);
        }
    }

    /**
     * Drops the views that the last result added, so that a new result builds the content anew.
     */
    public final void reset() {
        if (mainContentLayout != null) {
            mainContentLayout.removeAllViews();
        }
        // The tool bar lives in mainLayout rather than the content layout, so it is removed
        // separately.
        if (mainLayout != null && mainMenuToolBar != null) {
            mainLayout.removeView(mainMenuToolBar);
        }
        if (separatorView != null) {
            ViewTreeObserver observer = separatorView.getViewTreeObserver();
            // Listeners are removed only while the observer is alive, because a dead
            // ViewTreeObserver throws on removal.
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(separatorLayoutListener);
                observer.removeOnGlobalLayoutListener(separatorThemeListener);
            }
            if (mainLayout != null) {
                mainLayout.removeView(separatorView);
            }
            separatorView = null;
        }
        // Views are dropped so the next result decides afresh which of them exist.
        searchView = null;
        tableView = null;
        gridView = null;
        itemListView = null;
        mainMenuToolBar = null;
        hasCategoryJump = false;
    }

    /**
     * Rebuilds entries from the table in index order. With a filter, an entry is kept when its key
     * or non-null label contains queryLower after lowercasing, which expects queryLower to be
     * lowercase already. For example, "ab" matches the key "Tab". Each item keeps its table index,
     * and only the unfiltered path flags the first entry when isTouchDevice is set.
     */
    public final void fillEntries(boolean hasFilter, String queryLower) {
        entries.clear();
        int rowCount = table.getEntryCount();
        for (int i = 0; i < rowCount; i++) {
            String key = table.getKeyName(i);
            String label = table.getLabelAt(i);
            if (hasFilter) {
                if (key.toLowerCase().contains(queryLower) || (label != null && label.toLowerCase().contains(queryLower))) {
                    entries.add(new ChoiceItem(i, table.getKeyName(i), table.getLabelAt(i), table.getTag(i), table.getCaption(i), table.getCell(i), (Bitmap) table.getObject(i), table.getRecordType(), (byte) 0, table.getAlias(i)));
                }
            } else {
                entries.add(new ChoiceItem(i, table.getKeyName(i), table.getLabelAt(i), table.getTag(i), table.getCaption(i), table.getCell(i), (Bitmap) table.getObject(i), table.getRecordType(), (byte) 0, i == 0 && isTouchDevice, table.getAlias(i)));
            }
        }
    }

    /**
     * Appends one item per table row to the given list, flagging the first row when isTouchDevice
     * is set, and returns the table description for use as the popup title.
     */
    public final String addFooterEntries(ArrayList<ChoiceItem> choiceItems) {
        String titleDescription = table.getDescription();
        for (int i = 0; i < table.getRowCount(); i++) {
            ChoiceItem choiceItem = new ChoiceItem(i, table.getCellText(i), table.getCellText(i), null, null, table.getPart(i), (Bitmap) table.getAt(i), table.getTargetType(), (byte) 0, i == 0 && isTouchDevice, table.getUnit(i));
            choiceItems.add(choiceItem);
        }
        return titleDescription;
    }

    @Override
    public void onSearchChanged(View source, String query) {
        // The query is lowercased and trimmed to suit fillEntries, so "  Foo " filters by "foo".
        fillEntries(true, query.toLowerCase().trim());
        // The grid or list is cleared and repopulated from the filtered entries; a sorted table
        // without a header changes neither view here.
        if (table.hasHeader()) {
            gridView.contentLayout.removeAllViewsInLayout();
            gridView.populate(columnCount, entries);
            gridView.invalidate();
        } else if (!table.isSorted()) {
            itemListView.contentLayout.removeAllViewsInLayout();
            itemListView.populate(entries);
            itemListView.invalidate();
        }
    }

    /**
     * A single choice skips the dialog and sends its tag as event 100 directly. Otherwise a
     * ListDialog wraps its content without dimming the screen: at the bottom centre shifted by
     * half the side navigation width, or at the top right. The window attributes are changed in
     * place before show.
     */
    public final void showEntryPopup(ArrayList<ChoiceItem> choiceItems, String titleText, Bitmap iconBitmap, boolean isBottom) {
        if (choiceItems.size() == 1) {
            sendWith(100, new EventMessage(choiceItems.get(0).tag));
        } else {
            popupDialog = new ListDialog(titleText, table.getStyle(), choiceItems, this, iconBitmap, table.getOffset(), table.getOrigin(), true, table.isScrollbarVisible(), table.getValues());
            popupDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            if (isBottom) {
                int windowOffset = ScreenManager.sideNavWidth / 2;
                WindowManager.LayoutParams layoutParams = popupDialog.getWindow().getAttributes();
                layoutParams.dimAmount = 0.0f;
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                layoutParams.x = windowOffset;
                popupDialog.show();
            } else {
                WindowManager.LayoutParams layoutParams = popupDialog.getWindow().getAttributes();
                layoutParams.dimAmount = 0.0f;
                layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                popupDialog.show();
            }
        }
    }

    @Override
    public void onClick(View widget) {
        // A "HEADER" tag lists one item per depth level with the default icon, and a "FOOTER" tag
        // lists the footer rows; any other tag passes an empty list and empty title. Only the
        // footer popup opens at the bottom.
        ArrayList<ChoiceItem> choiceItems = new ArrayList<>();
        String titleText = "";
        Bitmap iconBitmap = null;
        if (widget.getTag().equals("HEADER")) {
            titleText = table.getName();
            for (int i = 0; i < table.getDepth(); i++) {
                ChoiceItem choiceItem = new ChoiceItem(i, table.getPrefix(i), table.getPrefix(i), null, null, table.getSlot(i), (Bitmap) table.getEntryAt(i), table.getTargetType(), (byte) 0, i == 0 && isTouchDevice, table.getHint(i));
                choiceItems.add(choiceItem);
            }
            iconBitmap = (Bitmap) table.getDefault();
        } else if (widget.getTag().equals("FOOTER")) {
            titleText = addFooterEntries(choiceItems);
            iconBitmap = (Bitmap) table.getRaw();
        }
        showEntryPopup(choiceItems, titleText, iconBitmap, widget.getTag().equals("FOOTER"));
    }

    /**
     * A tool bar button: -99 lists the footer entries, every other button sends its id as the
     * event (200 sync, 201 info, 202 options, 203 close, ...).
     */
    @Override
    public void optionSelected(int id) {
        if (id == -99) {
            ArrayList<ChoiceItem> choiceItems = new ArrayList<>();
            String titleText = addFooterEntries(choiceItems);
            showEntryPopup(choiceItems, titleText, (Bitmap) table.getRaw(), true);
        } else {
            // Every id other than -99 goes to send after the keyboard is hidden.
            KeyboardUtils.hideCurrentKeyboard();
            send(id);
        }
    }

    @Override
    public void onPrevious() {
        // Items are listed from the last index down to 0, and the flag set when isTouchDevice is
        // on goes to the last index, which appears first. With size 4 the order is 3, 2, 1, 0. The
        // dialog dims the screen by 0.4 and opens at the bottom right.
        if (hasCategoryJump) {
            String titleText;
            ArrayList<ChoiceItem> choiceItems = new ArrayList<>();
            int lastIndex = table.getSize() - 1;
            for (int i = lastIndex; i >= 0; i--) {
                ChoiceItem choiceItem = new ChoiceItem(i, table.getSuffix(i), table.getSuffix(i), null, null, table.getColumn(i), (Bitmap) table.getItem(i), new Point2((byte) 0, (byte) 1, Color.BLACK), (byte) 0, i == lastIndex && isTouchDevice, table.getNameAt(i));
                choiceItems.add(choiceItem);
            }
            titleText = ClientProxy.getInstance().helper.getText("category-jump");
            popupDialog = new ListDialog(titleText, table.getStyle(), choiceItems, this, null, table.getOffset(), table.getOrigin(), false, table.isScrollbarVisible(), table.getValues());
            WindowManager.LayoutParams layoutParams = popupDialog.getWindow().getAttributes();
            layoutParams.dimAmount = 0.4f;
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            popupDialog.show();
        }
    }

    @Override
    public void onNext() {
        // Compressed tables ignore forward navigation; for all others, event 241 is sent without a
        // payload.
        if (!table.isCompressed()) {
            KeyboardUtils.hideCurrentKeyboard();
            sendWith(241, null);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }
}
