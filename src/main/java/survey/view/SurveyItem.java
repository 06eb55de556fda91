/*
 * Adapts a survey question's document view to the Proxied reads used by a video view. Most reads
 * return one base-view method's result directly. A few derive their value: the player colours from
 * the view's styleSource, the embedded and proxy tests from null and empty checks, and
 * availability through hasDocument. No state is kept beyond what the base view holds.
 */
package survey.view;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.document.AbstractDocumentView;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import lorvemex.Proxied;
import navigation.CycleState;
import app.style.Point2;
import app.util3.StringUtils2;
import app.customization.ThemeColors;
import app.io.ConnectionInfo;

/**
 * Survey item view.
 */
public class SurveyItem extends AbstractDocumentView implements Proxied {
    /**
     * Creates the item, passing all arguments on to the base view.
     */
    public SurveyItem(final int anchor,
                      final boolean inRange, 
                      final ServiceManager localDb, 
                      final AppConfig originalText, 
                      final CycleState miscellaneous, 
                      final Question question, 
                      final DataAccessManager style,
                      final SynevelQuestionState tagAMap) {
        // Every argument goes to the base view unchanged and in the same order; no field of this
        // class is set here.
        super(anchor, inRange, localDb, originalText, miscellaneous, question, style, tagAMap);
    }

    /** Whether the document reference starts with '+' (a reference relative to the workspace). */
    public boolean hasPlusPrefix() {
        // Reads through getDocumentReference, so the test sees what resolveExternalLink returns; a
        // null or empty reference gives false instead of failing on charAt.
        String reference = getDocumentReference();
        return (reference != null && reference.length() > 0 && reference.charAt(0) == (int) '+');
    } //  hasPlusPrefix

    // ---- the video view's reads (lorvemex.Proxied) ----

    @Override
    public boolean hasDocument() {
        return hasItems();
    }

    @Override
    public String getDocumentReference() {
        // hasPlusPrefix depends on this value, so changing it changes that test too.
        return resolveExternalLink();
    }

    @Override
    public String getDocumentLabel() {
        return getFirstString();
    }

    @Override
    public Point2 getLinkStyle() {
        return getFirstObject();
    }

    /** The colours of the player's controls: the customization's background, then its text colour. */
    @Override
    public int[] getPlayerColors() {
        // A missing styleSource or customOptions gives an empty array, never null; otherwise index
        // 0 is the background and index 1 the text colour.
        ThemeColors colors = styleSource == null ? null : styleSource.customOptions;
        return colors == null ? new int[0] : new int[] {colors.getBackgroundColor(), colors.getColor()};
    }

    @Override
    public boolean isStreamUrl() {
        return isNamedDestination();
    }

    @Override
    public boolean isRemoteUrl() {
        return isRemoteAction();
    }

    @Override
    public boolean isLocalFile() {
        return isExternalLink();
    }

    /** The document is held in the answer's own data. */
    @Override
    public boolean isEmbeddedFile() {
        return !StringUtils2.isNullOrEmpty(getFirstBytes());
    }

    @Override
    public boolean usesProxy() {
        // A null ConnectionInfo means no proxy, and so does one whose address fails the non-empty
        // check.
        ConnectionInfo proxy = getProxySettings();
        return proxy != null && !StringUtils2.isEmpty(proxy.address);
    }

    @Override
    public String getAddress() {
        return getBaseUrl();
    }

    @Override
    public String getName() {
        return buildFullName();
    }

    @Override
    public Point2 getPosition() {
        return getFirstLabel();
    }

    @Override
    public boolean isSecure() {
        return isRequired2();
    }

    @Override
    public boolean isCompressed() {
        return isInlineRef();
    }

    @Override
    public boolean isAvailable() {
        // Goes through hasDocument, so both report hasItems; changing hasDocument changes this
        // too.
        return hasDocument();
    }

    @Override
    public boolean isPersistent() {
        return hasFirstFlag();
    }
}
