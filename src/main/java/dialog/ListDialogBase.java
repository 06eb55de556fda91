/*
 * Inflates the listview_dialog layout and colours its content container and scrollbar from the
 * StyleState. The dialog can be cancelled by back or by an outside touch. Subclasses add rows
 * through addItemView, which makes this dialog the click listener of non-spacer rows, so those
 * clicks arrive in the subclass's onClick.
 */
package dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.client.ClientProxy;
import app.spacer.SpacerView;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;

/**
 * Base for dialogs that show a scrollable list of views.
 */
public abstract class ListDialogBase extends BaseDialog implements View.OnClickListener {
    public final LinearLayout content;
    public final StyleState style;
    public final View dialogView;

    public ListDialogBase(StyleState s, boolean isEnabled,ValueProvider pp) {
        super(ClientProxy.getInstance().host);
        this.style = s;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialogView = inflater.inflate(R.layout.listview_dialog, null);
        // Modify dialogLayout
        this.content= (LinearLayout) dialogView.findViewById(R.id.ListViewDialogContent);
        this.content.setBackgroundColor(this.style.getBackgroundColor());
        setContentView(dialogView);
        // Touches are discarded while another window covers the dialog.
        dialogView.setFilterTouchesWhenObscured(true);
        ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.ListViewDialogScrollView);
        ViewStyles.applyDialogScrollbarStyle(scrollView, isEnabled, this.style.getScrollbarColor());

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    /**
     * Add view as selectable panel item
     */
    public void addItemView(View view) {
        // Titled spacers stay unclickable but still get the Dimens.buttonSize minimum height, like
        // every non-spacer row.
        boolean noSpacerText = false;
        if (view instanceof SpacerView) {
            // spacers without a title keep their own height
            TextView t = (TextView) view.findViewById(R.id.SpacerTitleText);
            if (t.getVisibility()==View.GONE) {
                noSpacerText = true;
            }
        }
        else {
            // only non-spacer views are clickable
            view.setOnClickListener(this);
        }
        if (!noSpacerText) {
            view.setMinimumHeight(Dimens.buttonSize);
        }
        this.content.addView(view);
    }
}
