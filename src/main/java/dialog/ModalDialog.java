/*
 * Base for modal dialogs built on the modal_dialog layout. The constructor inflates the layout and
 * styles its scroll area, then subclasses fill it with setHeader, setMessage and setFooterButtons.
 * With a non-empty cancel label, setHeader must run before setFooterButtons, because the footer
 * reads headerCancelButton. Footer buttons report clicks to the subclass's onClick, while the
 * header close icon dismisses directly. dismiss hides the soft keyboard first, and onCreate sizes
 * the window.
 */
package dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.NonFocusingScrollView;

import app.client.ClientProxy;
import app.style.MetricsSource;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.table.Descriptor;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.util3.StringUtils2;

import java.util.ArrayList;

public abstract class ModalDialog extends BaseDialog implements View.OnClickListener {

    public View dialogView;
    public LinearLayout contentLayout;
    public ImageView headerCancelButton;
    public TextView titleView, textView;
    public View cancelButton, confirmButton;

    public Object contentTag, dataTag;
    public ArrayList<View> viewList;

    public ModalDialog(ThemeProvider t) {
        super(ClientProxy.getInstance().host);

        this.viewList = new ArrayList<View>();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialogView = inflater.inflate(R.layout.modal_dialog, null);
        this.contentLayout = (LinearLayout) this.dialogView.findViewById(R.id.ModalDialogContentLayout);

        MetricsSource metrics           = t.getMetrics();

        // The cast requires the layout to use NonFocusingScrollView for this id.
        ScrollView scrollView = (NonFocusingScrollView) this.dialogView.findViewById(R.id.ModalDialogScrollView);
        scrollView.setBackgroundColor(metrics.getHue());
        ViewStyles.applyDialogScrollbarStyle(scrollView, t.isEnabled(), metrics.getSeed());

        setContentView(this.dialogView);
        this.dialogView.setFilterTouchesWhenObscured(true);
    }

    public void setFooterButtons(String cancelLabel, String confirmLabel, ThemeProvider t) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout footerLayout = (LinearLayout) this.dialogView.findViewById(R.id.FooterLayout);

        // cancel button
        if (!StringUtils2.isEmpty(cancelLabel) && this.headerCancelButton.getVisibility() == View.GONE) {
            LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.modal_dialog_cancel_confirm_footer, null);
            footerLayout.addView(footer);
            cancelButton = (Button) footer.findViewById(R.id.ModalDialogCancelButton);
            confirmButton = (Button) footer.findViewById(R.id.ModalDialogConfirmButton);
        }
        else {
            LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.modal_dialog_confirm_footer, null);
            footerLayout.addView(footer);
            confirmButton = (Button) footer.findViewById(R.id.ModalDialogConfirmButton);
        }

        // Only the two-button footer assigns cancelButton; on a first call with the confirm-only
        // footer it stays null and this block is skipped.
        if (cancelButton != null) {
            Descriptor style       = t.getShadow();
            ViewStyles.applyButtonStyleDefault((Button)cancelButton, style.kind,
                style.offsets, style.range,
                (byte) 2, style.length);

            //Initialize button sizes
            ((Button) this.cancelButton).setMaxLines(2);
            ((Button) this.cancelButton).setEllipsize(TextUtils.TruncateAt.END);
            ((Button) this.cancelButton).setText(StringUtils2.formatText(cancelLabel,t.isAntialiased()));
            this.cancelButton.setOnClickListener(this);
        }

        if (confirmButton != null) {
            // Confirm takes its descriptor from getTypeface and cancel from getShadow. Both get
            // the same two-line, end-ellipsized setup and this dialog as click listener.
            Descriptor style       = t.getTypeface();
            ViewStyles.applyButtonStyleDefault((Button)confirmButton, style.kind,
                style.offsets, style.range,
                (byte) 2, style.length);

            //Initialize button sizes
            ((Button) this.confirmButton).setMaxLines(2);
            ((Button) this.confirmButton).setEllipsize(TextUtils.TruncateAt.END);
            ((Button) this.confirmButton).setText(StringUtils2.formatText(confirmLabel,t.isAntialiased()));
            this.confirmButton.setOnClickListener(this);
        }
    }

    public void setHeader(Bitmap iconBitmap, String title, boolean hasCancelButton, ThemeProvider t) {
        MetricsSource metrics           = t.getMetrics();
        ValueProvider paintProvider         = t.getPaintProvider();

        // header
        LinearLayout headerLayout = (LinearLayout) this.dialogView.findViewById(R.id.ModalDialogHeader);
        headerLayout.setMinimumHeight(Dimens.toolbarHeight);
        headerLayout.setBackgroundColor(metrics.getCount());

        // icon
        ImageView icon = (ImageView) this.dialogView.findViewById(R.id.ModalDialogIcon);
        icon.setImageBitmap(iconBitmap);
        // GONE rather than INVISIBLE, so a null icon leaves no empty space in the header.
        icon.setVisibility(iconBitmap == null ? View.GONE : View.VISIBLE);

        // title
        this.titleView = (TextView) this.dialogView.findViewById(R.id.ModalDialogTitle);
        this.titleView.setMaxLines(2);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setText(StringUtils2.formatText(title,t.isDithered()));
        ViewStyles.applyTextStyle(this.titleView, t.getOffset());

        // cancel button
        this.headerCancelButton = (ImageView) this.dialogView.findViewById(R.id.ModalDialogHeaderCancelButton);
        // The normal and pressed close bitmaps are combined into one state drawable. A tap
        // dismisses without going through onClick.
        if (hasCancelButton) {
            this.headerCancelButton.setImageDrawable(StyleDrawables.createBitmapStates(
                (Bitmap) paintProvider.getCloseIcon(false),
                (Bitmap) paintProvider.getCloseIcon(true)));
            this.headerCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ModalDialog.this.dismiss();
                }
            });
        }
        else {
            this.headerCancelButton.setVisibility(View.GONE);
        }

        // message
        this.textView = (TextView) this.dialogView.findViewById(R.id.ModalDialogText);
        // setHeader hides the message and setMessage shows it again only for a non-empty message,
        // so setMessage must be called after setHeader.
        this.textView.setVisibility(View.GONE);

        // neither icon nor cancel button nor title => hide the header
        headerLayout.setVisibility(hasCancelButton || iconBitmap!=null || !StringUtils2.isEmpty(title) ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String message,ThemeProvider t) {
        this.textView = (TextView) this.dialogView.findViewById(R.id.ModalDialogText);
        ViewStyles.applyTextStyle(this.textView, t.getBounds());
        this.textView.setText(message);
        this.textView.setVisibility(StringUtils2.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void dismiss() {
        // The keyboard is closed with the focused view's window token; with no focused view or an
        // inactive input method this step is skipped.
        InputMethodManager inputManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getCurrentFocus();
        if (inputManager.isActive() && currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window width is set from ClientProxy's smaller display side and the height wraps the
        // content; this runs after super.onCreate.
        int smallerSide = ClientProxy.getInstance().getSmallerDisplaySide();

        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.dialog_panel);
        window.setLayout(smallerSide, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
