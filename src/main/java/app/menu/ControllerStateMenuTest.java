/*
 * A selectable list state titled "SPI Tests" that is meant to list test results as "T: " rows.
 * testsEnabled is fixed to false in the constructor, so getCount returns 0, getEntryString and
 * getValueString return "", advance returns this state unchanged, and testResults stays null. Row
 * and screen insets are built directly from the main-screen margin and padding values in syncData,
 * and colors and metrics come from the customization manager. Further style and visibility queries
 * pass AppSettings fields through under this interface's names.
 */
package app.menu;

import app.core.AppContext;
import app.customization.CustomizationManager;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.Host;
import app.dispatch.Level;
import app.focus.events.Sequenced;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import events.Model;
import app.style.EdgeInsets;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.result.ResultSettings;
import app.table.Descriptor;
import app.table.Selectable;
import app.util3.StringUtils2;
import survey.validation.AnswerValidator;

import java.util.Vector;

public class ControllerStateMenuTest implements ControllerState, Selectable {

    /**
     * Final and set to false in the constructor. Every read of testResults is gated on this flag,
     * because the vector exists only after advance runs with it set.
     */
    public final boolean testsEnabled;
    public final ServiceManager managerFactory;
    /**
     * One text per test result. It is created inside advance, so it is null until then.
     */
    public Vector testResults;
    public final AppSettings syncData;
    public final CustomizationManager session;

    public ControllerStateMenuTest(ServiceManager managerFactory) {
        this.managerFactory = managerFactory;
        syncData = managerFactory.syncHelper;
        session = managerFactory.synevelManager;
        testsEnabled = false;
    }

    @Override
    public int getCount() {
        int result = 0;
        // Result rows count only when tests are enabled.
        if (testsEnabled)
            result += testResults.size();
        return result;
    }

    @Override
    public void release() {
    }

    @Override
    public MetricsSource getMetrics() {
        return session.customOptions;
    }

    @Override
    public ValueProvider getPaintProvider() {
        return session.observer;
    }

    @Override
    public boolean isScrollbarVisible() {
        return syncData.scrollbarPersists;
    }

    @Override
    public EdgeInsets getSecondInsets(int i) {
        // Built per call from the main-screen item padding values, in top, right, bottom, left
        // order. The index is ignored.
        return new EdgeInsets(syncData.mainScreenItemPaddingTopValue, syncData.mainScreenItemPaddingRightValue, syncData.mainScreenItemPaddingBottomValue, syncData.mainScreenItemPaddingLeftValue);
    }

    @Override
    public int getSlotInt(int modeSwipeDisplay) {
        // Reads the column count through managerFactory.synevelManager, the same object held in
        // session. The argument is ignored.
        return managerFactory.synevelManager.customOptions.getColumnCount();
    }

    @Override
    public Point2 getBackButtonFont() {
        return AnswerValidator.createDefaultLimits(null, null, null, syncData, session, ((AppContext) managerFactory.spiFactory).listener);
    }

    @Override
    public StyleState getStyle() {
        return session.customOptions;
    }

    @Override
    public byte getFooterSeparatorWeight() {
        return syncData.footerSeparatorLineweight;
    }

    @Override
    public Descriptor getShadow() {
        return syncData.createDialogStyleA();
    }

    @Override
    public Descriptor getTypeface() {
        return syncData.createMenuStyle();
    }

    @Override
    public byte getAlignment() {
        return syncData.secondaryMode;
    }

    @Override
    public byte getHeaderSeparatorWeight() {
        return syncData.headerSeparatorLineweight;
    }

    @Override
    public byte getIndexByte(int index) {
        return 1;
    }

    @Override
    public Point2 getEntryPoint(int index) {
        Point2 dest = Point2.POINT_A;
        dest.color = managerFactory.synevelManager.customOptions.getItemColor();
        return dest;
    }

    @Override
    public Point2 getValuePoint(int index) {
        Point2 dest = Point2.POINT_A;
        dest.color = managerFactory.synevelManager.customOptions.getValueColor();
        return dest;
    }

    @Override
    public Boolean isVisible() {
        return Boolean.TRUE;
    }

    @Override
    public byte getEntryByte(int relative) {
        return 1;
    }

    @Override
    public EdgeInsets getFirstBlock() {
        // The outer block uses the main-screen margin values in top, right, bottom, left order.
        return new EdgeInsets(syncData.mainScreenMarginTop, syncData.mainScreenMarginRightValue, syncData.mainScreenMarginBottomValue, syncData.mainScreenMarginLeftValue);
    }

    @Override
    public EdgeInsets getInsets(int index) {
        // Every row gets the same item margins, whatever its index.
        return new EdgeInsets(syncData.mainScreenItemMarginTopValue, syncData.mainScreenItemMarginRightValue, syncData.mainScreenItemMarginBottomValue, syncData.mainScreenItemMarginLeftValue);
    }

    @Override
    public boolean isFooterSeparatorVisible() {
        return syncData.footerSeparatorLinestyle != 0;
    }

    @Override
    public boolean isIndexSelected(int i) {
        return false;
    }

    @Override
    public ControllerState advance() {
        if (testsEnabled) {
            try {
                // A new vector is created on each call, so results from an earlier advance are
                // dropped.
                testResults = new Vector();
                final ServiceManager manager = managerFactory;
                final ResultSettings systemAccess = manager.spiFactory;
                final Host host = manager.screenManager;
            } catch (Throwable e) {
                testResults.addElement(e.toString());
                e.printStackTrace();
            }
        }
        return this;
    }

    @Override
    public Boolean getLockRequest() {
        return Boolean.TRUE;
    }

    @Override
    public EdgeInsets getLastBlock() {
        // The last block uses the main-screen padding values in top, right, bottom, left order.
        return new EdgeInsets(syncData.mainScreenPaddingTopValue, syncData.mainScreenPaddingRightValue, syncData.mainScreenPaddingBottomValue, syncData.mainScreenPaddingLeftValue);
    }

    @Override
    public boolean isInterruptible() {
        return false;
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    @Override
    public Point2 getOkButtonFont() {
        return AnswerValidator.createAlternateLimits(null, null, null, syncData, session, ((AppContext) managerFactory.spiFactory).listener);
    }

    @Override
    public ValueProvider getValueProvider() {
        return session.observer;
    }

    @Override
    public byte getFooterSeparatorStyle() {
        return syncData.footerSeparatorLinestyle;
    }

    @Override
    public Level getSound() {
        return null;
    }

    @Override
    public Object getItem(int absolute) {
        return syncData.getCustomValueAt(absolute);
    }

    @Override
    public String getEntryString(int index) {
        // Prefixes each row below the result count. Example: with 3 results, index 2 gives "T: "
        // and index 3 gives "".
        if (testsEnabled && index - testResults.size() < 0)
            return "T: ";
        else
            return "";
    }

    @Override
    public Object getScreenTypeIcon() {
        session.isInitialized();
        return syncData.showErrorIcon ? session.getCustomIcon((short) 53) : null;
    }

    @Override
    public byte getKeyByte(int relative) {
        return 8;
    }

    @Override
    public String getValueString(int index) {
        if (testsEnabled && index < testResults.size()) {
            // The result text is passed through toSafeString.
            return StringUtils2.toSafeString(testResults.elementAt(index));
        }
        return "";
    }

    @Override
    public byte getHeaderSeparatorStyle() {
        return syncData.headerSeparatorLinestyle;
    }

    @Override
    public final String getTitle() {
        // The fixed title passes through titleTransform like the other screens' titles.
        return StringUtils2.transformText("SPI Tests", syncData.titleTransform);
    }

    @Override
    public int getPriority() {
        return 6;
    }

    @Override
    public boolean isHeaderSeparatorVisible() {
        return syncData.headerSeparatorLinestyle != 0;
    }

    @Override
    public boolean isEnabled() {
        // isEnabled, isAntialiased and isDithered pass through the scrollbarPersists,
        // subtitleVisible and titleVisible flags in that order.
        return syncData.scrollbarPersists;
    }

    @Override
    public boolean isAntialiased() {
        return syncData.subtitleVisible;
    }

    @Override
    public boolean isDithered() {
        return syncData.titleVisible;
    }

    @Override
    public boolean isVibrate() {
        return true;
    }

    @Override
    public double getRatio() {
        // fontSizeMultiplicator as a percentage. Example: 80 gives 0.8.
        return ((double) syncData.fontSizeMultiplicator / 100);
    }

    @Override
    public ControllerState onAction(int keyCode, ControllerEvent event) {
        return null;
    }

    @Override
    public boolean isRowSelected(int relative) {
        return false;
    }

    @Override
    public String getCaption() {
        return StringUtils2.transformText(managerFactory.platform.getText("command-back"), syncData.subtitleTransform);
    }

    @Override
    public byte getEntryFlags(int absolute) {
        return 0;
    }

    @Override
    public Object getObject(int absolute) {
        return null;
    }

    @Override
    public Integer[] getTimeouts() {
        return null;
    }

    @Override
    public Model getHandler() {
        return this;
    }

    @Override
    public Point2 getOffset() {
        // These four getters return the title, dialog popup item, value and subtitle text styles
        // from syncData.
        return syncData.titleTextStyle;
    }

    @Override
    public Point2 getOrigin() {
        return syncData.dialogPopupItemTextStyle;
    }

    @Override
    public Point2 getScale() {
        return syncData.valueTextStyle;
    }

    @Override
    public Point2 getBounds() {
        return syncData.subtitleTextStyle;
    }

    @Override
    public String toString() {
        // Includes the result vector, which is null unless advance ran with tests enabled.
        return "ControllerStateMenuTest=[_managerFactory=" + managerFactory + "; _testcaseResult=" + StringUtils2.vectorToString(testResults) + "]";
    }

    @Override
    public Sequenced getNestedState() {
        return null;
    }

    @Override
    public int getValueInt(int relative) {
        return session.customOptions.getRowHeight();
    }

    @Override
    public Point2 getTitleFont() {
        return AnswerValidator.createConditionalLimits(false, null, null, null, syncData, session, ((AppContext) managerFactory.spiFactory).listener);
    }

    @Override
    public boolean isIdle() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    // The Model members that the screens' helpers read under a second name.
    @Override
    public StyleState getStyleSettings() {
        return getStyle();
    }

    @Override
    public ValueProvider getImageProvider() {
        return getValueProvider();
    }

    @Override
    public ValueProvider getValues() {
        return getValueProvider();
    }

    @Override
    public byte getTitleAlignment() {
        return getAlignment();
    }

    @Override
    public int getFooterSeparatorColor() {
        return getStyle().getFooterSeparatorStyle();
    }

    @Override
    public Object getProperty(int id) {
        return getItem(id);
    }

    @Override
    public Object getOrientation(int id) {
        return getItem(id);
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public byte getSlotByte(int index) {
        return 0;
    }

    @Override
    public byte getValueByte(int index) {
        return 0;
    }

    @Override
    public byte getValueFlags(int index) {
        return 0;
    }
}
