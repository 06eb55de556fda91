package app.table2;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.EventMessage;
import app.screen.BaseScreen;
import app.screen.MainMenuCategoryScreen;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui.selection.ChoiceItem;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui3.BaseChoiceItemHolder;
import app.util3.StringUtils2;

import com.zenlaro.client.android.app.R;

import dialog.ListDialogBase;
import dialog.ListItemView;

import java.util.ArrayList;

/**
 * A list of choices shown in a dialog. A click dismisses the dialog and sends the row's tag to the
 * listener as event 100.
 */
public class ListDialog extends ListDialogBase {
	/**
	 * Listener that receives the tag of the item the user has clicked.
	 */
	public interface ItemSelectListener {

	}

	public final ItemSelectListener listener;

	/**
	 * @param title Title of list dialog
	 * @param style Color scheme for colorization
	 * @param items List items
	 * @param listener The object that is handling the clicked item
	 * @param icon Symbol to draw
	 * @param listSepStyle List separator style
	 * @param listItemStyle Style for list item
	 * @param withHeaderBar Set true to show header, false to remove it
	 * @param isAutoCapturePopup Passed on to the base dialog
	 * @param valueProvider Passed on to the base dialog
	 */
	public ListDialog(final String title,
					  final StyleState style,
					  final ArrayList<ChoiceItem> items,
					  final ItemSelectListener listener,
					  final Bitmap icon,
					  final Point2 listSepStyle, final Point2 listItemStyle,
					  final boolean withHeaderBar, final boolean isAutoCapturePopup,
					  final ValueProvider valueProvider) {
		super(style, isAutoCapturePopup, valueProvider);
		this.listener = listener;

		// Remove header bar, if it is not wanted or there is no title.
		if (!withHeaderBar || StringUtils2.isEmpty(title)) {
			// An empty title or withHeaderBar being false removes the header view completely
			// rather than hiding it.
			LinearLayout header = dialogView.findViewById(R.id.ListViewDialogHeader);
			ViewGroup headerParent = (ViewGroup) header.getParent();
			headerParent.removeView(header);
		} else {
			// resId is always set, so the branch that hides the icon is never taken here.
			Integer resId = R.drawable.i77;
			LinearLayout header = dialogView.findViewById(R.id.ListViewDialogHeader);
			header.setBackgroundColor(style.getBackgroundColor());
			header.setMinimumHeight(Dimens.toolbarHeight);
			// Set header icon
			ImageView imageView = dialogView.findViewById(R.id.ListViewDialogHeaderIcon);
			if (icon == null) {
				if (resId != null) {
					imageView.setImageResource(resId);
				} else {
					imageView.setVisibility(View.GONE);
				}
			} else {
				imageView.setImageBitmap(icon);
			}
			// Set header title
			TextView dialogTitle = dialogView.findViewById(R.id.ListViewDialogHeaderTitle);
			dialogTitle.setText(title);
			dialogTitle.setMaxLines(2);
			dialogTitle.setEllipsize(TextUtils.TruncateAt.END);
			// Apply the list separator text style to the title
			ViewStyles.applyTextStyleWithGravity(dialogTitle, listSepStyle, (byte) 0, listSepStyle.color);
			int gravity = dialogTitle.getGravity() | Gravity.CENTER_VERTICAL;
			dialogTitle.setGravity(gravity);
		}

		// Add a row for every item
		int[] selection = new int[] { 0, style.getPrimaryColor().getMixedColor(), style.getPrimaryColor().getMixedColor() };
		for (ChoiceItem item : items) {
			BaseChoiceItemHolder holder = new BaseChoiceItemHolder(item.icon, item.label,
					listItemStyle, item.subtext, false);
			final LinearLayout row = new ListItemView(getContext(), selection, holder, -1);
			row.setContentDescription(StringUtils2.joinText(item.label, item.subtext));
			// The tag is what onClick sends on, so items should carry a tag the listener can
			// handle.
			row.setTag(item.tag);
			row.setPadding(row.getPaddingLeft(), row.getPaddingTop(),
					Dimens.sectionGapLarge, row.getPaddingBottom());
			// All rows share this dialog as their click handler, which lets onClick tell rows
			// apart by tag.
			row.setOnClickListener(this);
			addItemView(row);
		}
	}

	@Override
	public void onClick(final View v) {
		v.requestFocus();
		dismiss();
		// The listener must be a MainMenuCategoryScreen, or this cast throws ClassCastException.
		final BaseScreen screen = (MainMenuCategoryScreen) listener;
		screen.sendWith(100, new EventMessage(v.getTag()));
	}
}
