/*
 * Captures a signature for a Zone form item. It shows either a preview of stored signature bytes
 * or a fresh SignatureView drawing area, together with save and clear controls. The constructor
 * builds a portrait toolbar layout or a landscape footer layout, then calls onFinish to load the
 * stored bytes. removeSignatureViews must run before updateSignatureArea, because
 * updateSignatureArea only adds views. getEventData turns the current state into change events,
 * and applyLayout feeds the last of those events back in to rebuild the area.
 */
package app.screen2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;

import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.titlebar.ComplexToolbar;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui3.Refreshable;
import app.util3.BitmapPool;
import app.util3.StringUtils2;
import lorvemex.Zone;
import app.imaging.BitmapUtils;
import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;
import app.data.ChangeEvent;
import formdata.MapDataSource;
import signature.SignatureListener;
import signature.SignatureView;
import ui.preview.ActionButtonListener;
import ui.preview.PreviewView;

import java.util.Vector;

public class SignatureScreenView extends QuestionView implements FinishListener,
        TriggerListener, RunListener, ActionButtonListener, SignatureListener {

    /**
     * Cast from the constructor's data source, so a non-Zone source throws ClassCastException
     * there.
     */
    public final Zone m_FormItemMap;

    public Handler m_Handler;
    public Bitmap m_PreviewBitmap=null;

    public DisplayMetrics m_Metrics = new DisplayMetrics();

    public byte[] m_SignatureBytes=null;
    public SignatureView m_SignatureView;
    public String[] m_Choices;
    public ImageView m_ImageView=null;
    /**
     * The count event last built. getEventData reuses it while a preview is shown; clearing or
     * building a new drawing area sets it to null.
     */
    public ChangeEvent m_SignatureTimes;

    public ComplexToolbar m_ActionBar;
    public PreviewView m_Footer;

    public ViewGroup m_ContentInnerView;


    public SignatureScreenView(View header, MapDataSource data, boolean isPortraitNoHeader,
                               AbstractScreen screen, Refreshable listener, StartupDelegate sd,
                               ScreenSize screenData) {

        super(header, data, isPortraitNoHeader, screen, listener, sd);

        this.m_FormItemMap = (Zone) data;
        // onRefresh only posts an empty message here, so refresh handling runs through this
        // handler.
        m_Handler = new ImageViewResetHandler(this);

        Bitmap icSave = (Bitmap) theme.getActionIcon(false);
        Bitmap icClear = (Bitmap) theme.getActionIcon(true);

        // In portrait the drawing area sits in an inner column with weight 1 above the save/clear
        // toolbar, which also serves as the footer. In landscape this view is the content, and the
        // footer bar gets the icons and this view as its action listener.
        if(this.portrait)
        {
            this.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1));
            this.setOrientation(VERTICAL);

            addAttachmentBar(m_FormItemMap, this);

            m_ActionBar = addSimpleButton(icSave, icClear,this);
            m_Footer = m_ActionBar;
            LinearLayout contentView = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            contentView.setLayoutParams(layoutParams);
            contentView.setOrientation(VERTICAL);
            contentView.setGravity(Gravity.CENTER_HORIZONTAL);


            LinearLayout innerContentView = new LinearLayout(getContext());
            innerContentView.setOrientation(VERTICAL);

            LinearLayout.LayoutParams dynamicParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

            innerContentView.setLayoutParams(dynamicParams);

            m_ContentInnerView = innerContentView;
            contentView.addView(m_ContentInnerView);
            contentView.addView(m_ActionBar);
            addView(contentView);

        } else {

            createHeaderBar(m_FormItemMap);


            this.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1));
            this.setOrientation(VERTICAL); // main layout
            this.m_ContentInnerView = this;

            FooterBar footerBar = getFooterBar();
            m_Footer = footerBar;
            footerBar.showImages(icSave, icClear);
            m_Footer.setActionButtonListener(this);

        }
        m_Footer.showStatus(m_FormItemMap.isEnabled(), null);

        // Set before onFinish, because updateSignatureArea passes widthPixels to decodeBitmap.
        m_Metrics = ClientProxy.getInstance().getDisplayMetrics();

        addQuestionText(m_FormItemMap.getQuestionText(), this.m_ContentInnerView);

        // show the stored signature or an empty drawing area
        onFinish();
        setContentDescription("CaptureSignatureScreenView");
    }


    @Override
    public void applyLayout(ScreenSize screenData) {

        // signature from the current event data
        byte[] signature = ((ChangeEvent) ((Vector) getEventData()).lastElement()).origin;
        m_SignatureBytes = signature;

        removeSignatureViews();
        updateSignatureArea();

    }


    @Override
    public void onFinish() {
        removeSignatureViews();
        m_SignatureBytes = m_FormItemMap.getSignatureBytes();
        updateSignatureArea();
    }


    //// views handling

    public final void updateSignatureArea() {

        // The previous preview bitmap is recycled before anything new is decoded, so it must
        // already be off screen; callers remove the ImageView first.
        if(m_PreviewBitmap != null) {
            m_PreviewBitmap.recycle(); m_PreviewBitmap = null;
        }

        m_Footer.showStatus(m_FormItemMap.isEnabled(), null);
        // In portrait the toolbar is hidden for disabled items, leaving no save or clear buttons.
        if (portrait) {
            ((ComplexToolbar)m_Footer).setVisibility(m_FormItemMap.isEnabled()?View.VISIBLE:View.GONE);
        }

        // Empty or missing bytes skip decoding and lead to a drawing area.
        if (!StringUtils2.isEmpty(m_SignatureBytes)) {
            BitmapPool bp = BitmapUtils.decodeBitmap(m_SignatureBytes, 0, m_Metrics.widthPixels);
            if (bp.size!=0) m_PreviewBitmap = null; else m_PreviewBitmap= (Bitmap)bp.items;
        } else {
            m_PreviewBitmap = null;
        }

        if (m_PreviewBitmap != null) {// show signature image

            if (m_ImageView == null) {
                m_ImageView = new ImageView(getContext());
            }

            m_ImageView.setImageBitmap(m_PreviewBitmap);
            // addView throws if the ImageView already has a parent, which is why callers remove it
            // beforehand.
            m_ContentInnerView.addView(m_ImageView);

            ViewStyles.applyMarginsToViews(m_FormItemMap.getMargins(), m_ImageView);

        } else {

            // A fresh drawing area has no count yet, so any earlier count event is dropped. The
            // choices and display metrics are reloaded for the new SignatureView.
            m_SignatureTimes = null;
            m_Metrics = ClientProxy.getInstance().getDisplayMetrics();
            int len = m_FormItemMap.getChoiceCount();

            this.m_Choices = new String[len];
            for(int i=0; i<len; i++) this.m_Choices[i] = m_FormItemMap.getChoice(i);

            /** New view initially empty. */
            m_SignatureView = new SignatureView(getContext(), this.m_FormItemMap.getPromptText(),
                    this.m_Choices, m_Metrics, this,
                    m_FormItemMap.getInkColor(), m_FormItemMap.getInkWidth(),
                    m_FormItemMap.getMinPoints(), m_FormItemMap.getBorderColor());

            m_SignatureView.setEnabled(m_FormItemMap.isEnabled());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ViewStyles.setLayoutMargins(params);

            m_SignatureView.setLayoutParams(params);

            m_SignatureView.setBackgroundResource(R.drawable.signature_view_drawing_area_border);

            m_ContentInnerView.addView(m_SignatureView);
            ViewStyles.applyMarginsToViews(m_FormItemMap.getMargins(), m_SignatureView);

        }

    }



    /**
     * Removes whichever of the two views is present and drops the references. The ImageView is
     * detached from the bitmap that updateSignatureArea later recycles.
     */
    public final void removeSignatureViews() {

        if (m_SignatureView != null) {
            m_ContentInnerView.removeView(m_SignatureView);
            m_SignatureView.clear();
            m_SignatureView = null;

        }

        if (m_ImageView != null) {

            m_ContentInnerView.removeView(m_ImageView); // no longer holding reference to the bitmap
            m_ImageView.setImageBitmap(null);
            m_ImageView = null;
        }
    }






    @Override
    public boolean setSelectable(boolean allow) {
        return true;
    }

    @Override
    public Object getEventData() {

        Vector<ChangeEvent> results = new Vector<ChangeEvent>();

        // A drawing area with a non-empty path means a new signature. An untouched drawing area
        // reaches the empty case below, because a preview is never shown alongside a drawing area.
        if ( m_SignatureView != null && !m_SignatureView.path.isEmpty() ) { // we have a new signature to send


            if (m_FormItemMap.needsSignatureCount()) {
                int times = (int) m_SignatureView.getSignaturePixelCount();
                // The value is the drawing-area ratio truncated to int, but only when enough
                // pixels were drawn: 150 pixels against a minimum of 200 sends "0".
                int value = times >= m_FormItemMap.getMinPixelCount()
                        ? (int) m_SignatureView.getSignatureDrawingAreaRatio() : 0;
                m_SignatureTimes = new ChangeEvent(m_FormItemMap.getFieldId(),
                        m_FormItemMap.getFieldName(), String.valueOf(value));
                results.add(m_SignatureTimes);
            }

            // The PNG is named by the current time in whole seconds since the epoch.
            String fileName = System.currentTimeMillis()/1000+ ".png";
            results.add(new ChangeEvent( m_FormItemMap.getSignatureFieldId(),
                    m_FormItemMap.getSignatureFieldName(),
                    fileName,m_SignatureView.getSignatureImageAsPNG()));
        } else if (m_PreviewBitmap != null) {
            // off the preview, times is known
            if (m_SignatureTimes!=null) results.add(m_SignatureTimes);
            results.add(new ChangeEvent( m_FormItemMap.getSignatureFieldId(),
                   m_FormItemMap.getSignatureFieldName(),
                   m_FormItemMap.getFileName(), m_SignatureBytes));

        } else { // empty
            // With no drawing and no preview, a zero count is sent when required, followed by a
            // signature event with null name and data.
            if (m_FormItemMap.needsSignatureCount()) {
                int value=0;
                m_SignatureTimes = new ChangeEvent(m_FormItemMap.getFieldId(),
                        m_FormItemMap.getFieldName(), String.valueOf(value));
                results.add(m_SignatureTimes);
            }
            results.add(new ChangeEvent( m_FormItemMap.getSignatureFieldId(),
                    m_FormItemMap.getSignatureFieldName(), null, null));
        }
        return (Object) results;

    }



    @Override
    public void onAttached() {

    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }


    //// clear
    @Override
    public void onAction2() {

        // Clearing a drawing resets its path, drawn flag and bounds (minimums set very large,
        // maximums to zero) and redraws it. With a preview shown, the image is removed and the
        // bytes dropped, so updateSignatureArea builds an empty drawing area.
        if (m_SignatureView!=null) {// reset the drawing area and its bounds
            m_SignatureView.path.reset();
            m_SignatureView.drawn = false;
            m_SignatureView.invalidate();
            m_SignatureView.minX = 2.1474836E9F;
            m_SignatureView.minY = 2.1474836E9F;
            m_SignatureView.maxX = 0.0F;
            m_SignatureView.maxY = 0.0F;
        }else {
            m_ContentInnerView.removeView(m_ImageView); // no longer holding reference to the bitmap
            m_SignatureBytes = null;
            updateSignatureArea();
        }
        // Dropping the count stops getEventData from resending a count for a signature that was
        // cleared.
        m_SignatureTimes = null;

    }


    @Override
    public void onRefresh() {
        // A new empty Message goes to m_Handler, so the refresh runs when the handler processes it
        // rather than inside this call.
        Message msg = new Message();
        m_Handler.sendMessage(msg);
    }

    @Override
    public void onDetached() {
    }

    @Override
    public void onDispose() {
    }
}
