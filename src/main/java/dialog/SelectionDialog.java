/*
 * Builds a full-width, cancelable list picker from the selection_dialog layout: a themed title bar
 * with a close button above a TextListView of the given items, which reports picks to the
 * listener. The list is wrapped in a theme for dialog scrollbars and caps the window height
 * whenever its size changes. show sets full width, wrap-content height and bottom-center gravity,
 * then runs the shared DialogWindowUtil setup around the platform show.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import java.util.ArrayList;

import app.client.ClientProxy;
import app.ui2.StyleDrawables;
import app.ui.selection.ChoiceItem;
import app.ui.selection.ItemListener;
import app.ui.selection.TextListView;
import app.util3.StringUtils2;
import app.style.Point2;
import app.style.ThemeProvider;
import app.ui.util.ViewStyles;

public class SelectionDialog
        extends Dialog {
    public final TextListView selectionList;
    public final View rootView;

    public SelectionDialog(final String title, final byte textGravity, final ArrayList<? extends ChoiceItem> items, final ItemListener listener, final ThemeProvider themeProvider) {
        // ClientProxy's host must be available at construction; it is both the dialog's context
        // and the source of the layout inflater.
        super(ClientProxy.getInstance().host, R.style.DialogThemeNoTitleFullWidth);
        final Context context = ClientProxy.getInstance().host;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.selection_dialog, null);
        setContentView(rootView);
        // The platform drops touches on the root view while another visible window covers this
        // one.
        rootView.setFilterTouchesWhenObscured(true);
        setCancelable(true);
        {
            final LinearLayout dialogTitleLayout = (LinearLayout) rootView.findViewById(R.id.SelectionDialogTitleLayout);
            dialogTitleLayout.setBackgroundColor(themeProvider.getMetrics().getCount());
        }
        {
            final ImageView closeButton = (ImageView) rootView.findViewById(R.id.SelectionDialogTitleCloseButton);
            closeButton.setImageDrawable(
                    StyleDrawables.createBitmapStates((Bitmap) themeProvider.getPaintProvider().getCloseIcon(false), (Bitmap) themeProvider.getPaintProvider().getCloseIcon(true)));
            // The close icon uses separate bitmaps for normal and pressed states, and tapping it
            // dismisses this dialog.
            closeButton.setOnClickListener(new DismissClickListener(this));
        }
        {
            final TextView dialogTitle = (TextView) rootView.findViewById(R.id.SelectionDialogTitle);
            dialogTitle.setMaxLines(1);
            dialogTitle.setEllipsize(TextUtils.TruncateAt.END);
            dialogTitle.setText(StringUtils2.format(title, themeProvider.isDithered()));
            final Point2 text_style = themeProvider.getOffset();
            ViewStyles.applyTextStyleWithGravity(dialogTitle, text_style, textGravity, text_style.color);
        }
        {
            final LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.SelectionDialogContent);
            final Point2 contrast = themeProvider.getOrigin();
            final int textColor = themeProvider.getMetrics().getHue();
            final int hilightColor = themeProvider.getMetrics().getSaturation();
            final int bgColor = themeProvider.getMetrics().getContrast();
            // The anonymous subclass lets the list resize the dialog window each time the list's
            // own size changes.
            selectionList = new TextListView(new ContextThemeWrapper(getContext(), R.style.ScrollBarDialogStyle), textColor, contrast, hilightColor, bgColor, listener) {
                @Override
                public void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);

                    // keep the dialog at most 70% of the screen height
                    final int rootHeight = SelectionDialog.this.getWindow().getDecorView().getHeight();
                    // Cap at 70% of the display height: on a 2000-pixel display the cap is 1400,
                    // so a decor view 1500 tall shrinks the window to 1400, while 1200 leaves it
                    // as it is.
                    final double maxAllowedHeight = (double) Resources.getSystem().getDisplayMetrics().heightPixels * 0.7D;
                    if (rootHeight > maxAllowedHeight)
                        SelectionDialog.this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) maxAllowedHeight);
                }
            };
            contentLayout.addView(selectionList);
            selectionList.setListener(listener);
            // Clears the list container before setting items, so only the given items are shown.
            selectionList.container.removeAllViewsInLayout();
            selectionList.setItems(items);
            ViewStyles.applyDialogScrollbarStyleFromSettings(selectionList, themeProvider);
        }
    }

    @Override
    public void show() {
        setCancelable(true);
        // Layout and gravity are reset on every show, so a height cap applied earlier is undone
        // until the list's size next changes.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        DialogWindowUtil.setupDialog(this);
        super.show();
        DialogWindowUtil.onDialogShown(this);
    }
}
