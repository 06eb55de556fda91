/*
 * Adapts a document view to the ProxySetting interface: each read the interface asks for is
 * answered by a reader inherited from AbstractDocumentView. The class keeps no fields of its own,
 * and the constructor hands every argument straight to the superclass. A few reads are built from
 * others: proxy enablement comes from the proxy host, and availability comes from the document
 * check, which itself reads hasItems.
 */
package app.device;

import app.dispatch.AppConfig;
import app.io.ConnectionInfo;
import app.document.AbstractDocumentView;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.screen.ScreenManager;
import app.style.Point2;
import app.style.ValueProvider;
import app.util3.StringUtils2;
import navigation.CycleState;
import screen.ScreenSearchHelper;
import app.access.DataAccessManager;
import lorvemex.ProxySetting;

public class DeviceState extends AbstractDocumentView implements ProxySetting 
{
    public DeviceState(int type, boolean enabled, ServiceManager serviceManager, AppConfig config,
                       CycleState cycleState, Question question, DataAccessManager accessManager, SynevelQuestionState questionState)
    {
        super(type, enabled, serviceManager, config, cycleState,question,accessManager,questionState);
    }
    /*
    ProxySetting impl
     */
    @Override
    public boolean isEnabled(){
        // Enablement follows the ready state of the screen manager's current page. The cast
        // requires services.screenManager to be a ScreenManager; any other type throws
        // ClassCastException here.
        return ((ScreenManager) this.services.screenManager).currentPage.isReady();
    }

    /**
     * The password is field segment 1 of the first answer, taken by ScreenSearchHelper, with the
     * answers keyed map passed along.
     */
    @Override
    public String getPassword(){return ScreenSearchHelper.getFieldSegment(1, answerAt(0), this.answersByKey);
    }

    // The PDF view's reads (PdfScreenView), over the document readers as SurveyItem has them.
    @Override public boolean hasDocument() { return hasItems(); }
    @Override public String getDocumentReference() { return resolveExternalLink(); }
    @Override public boolean isUrl() { return isRemoteAction(); }
    @Override public boolean isLocalFile() { return isExternalLink(); }
    @Override public boolean isCopyRequired() { return isNamedDestination(); }
    @Override public String getLinkLabel() { return getFirstString(); }
    @Override public Point2 getPoint() { return getFirstObject(); }
    /** Option 7 enables the e-mail button. */
    @Override public Boolean getSettingValue(int index) { return (Boolean) getFlag(index); }
    /** The toolbar holds the search bar. */
    @Override public boolean isToolbarShown() { return getFirstFlag(); }
    @Override public boolean isFocusOnOpen() { return hasFocus(); }
    @Override public int getPageIndex() { return getInt(); }
    @Override public ValueProvider getDelegate() { return getTheme(); }
    /**
     * This value is derived from the host, not stored, so it follows getProxySettings on every
     * call. When there are no settings the host is null, and that null is what reaches
     * StringUtils2.isEmpty.
     */
    @Override public boolean isProxyEnabled() { return !StringUtils2.isEmpty(getProxyHost()); }
    /**
     * Gives null instead of throwing when getProxySettings returns none; otherwise gives the
     * address field of the ConnectionInfo.
     */
    @Override public String getProxyHost() { ConnectionInfo proxy = getProxySettings(); return proxy == null ? null : proxy.address; }
    @Override public Point2 getPosition() { return getFirstLabel(); }
    @Override public boolean isSecure() { return isRequired2(); }
    @Override public boolean isCompressed() { return isInlineRef(); }
    /**
     * Gives the same answer as hasDocument, so both end up reading hasItems.
     */
    @Override public boolean isAvailable() { return hasDocument(); }
    @Override public boolean isPersistent() { return hasFirstFlag(); }
    @Override public String getName() { return buildFullName(); }
    @Override public String getAddress() { return getBaseUrl(); }

}
