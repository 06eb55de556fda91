/*
 * A table column header that shows a label and a sort-state icon and reports clicks to registered
 * sort listeners. onFinishInflate has to run first: it looks up the icon and label children and
 * wires the click handling, and bind, updateSortIcon and onClick all use those children. bind
 * applies the theme colour, text style, padding and sort state. setSorted and setSortOrder redraw
 * the icon from the bitmaps the icon provider supplies. A click on a sortable header marks it
 * sorted and passes its column index and current direction to every listener in sortListeners.
 */
package com.zenlaro.client.android.ui.table;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.table3.EllipsizeOnLayoutListener;
import app.table3.OnItemCheckedListener;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import icons.DensityUtils;

import com.zenlaro.client.android.app.R;

import java.util.ArrayList;
import java.util.List;

public class TableColumnHeader extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

	public ImageView sortIcon;
	public TextView label;
	public int columnIndex;
	public boolean sortable = true;
	public boolean sorted;
	public boolean ascending = true;

	public boolean wrapText;

	public final List<OnItemCheckedListener> sortListeners = new ArrayList<>();

	public ValueProvider iconProvider;

	public TableColumnHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSortOrder(boolean ascending) {
		this.ascending = ascending;
		updateSortIcon();
	}

	/**
	 * The icon depends on the flags: a non-sortable header gets no bitmap, an unsorted one gets
	 * getOptionO, a sorted ascending one gets getOptionC and a sorted descending one gets
	 * getOptionY. iconProvider is read only when the header is sortable.
	 */
	public final void updateSortIcon() {
		if (sortable) {
			if (sorted) {
				if (ascending) {
					sortIcon.setImageBitmap((Bitmap) iconProvider.getOptionC());
				} else {
					sortIcon.setImageBitmap((Bitmap) iconProvider.getOptionY());
				}
			} else {
				sortIcon.setImageBitmap((Bitmap) iconProvider.getOptionO());
			}
		} else {
			sortIcon.setImageBitmap(null);
		}
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
		updateSortIcon();
		invalidate();
	}

	public void bind(StyleState theme, ValueProvider iconProvider, Point2 style, byte gravity, boolean sortable,
	                 boolean sorted, boolean ascending, String value, int colIdx, int minimumHeight, boolean wrapText) {
		this.setBackgroundColor(theme.getSpacing());
		this.setMinimumHeight(minimumHeight);
		this.iconProvider = iconProvider;
		ViewStyles.applyTextStyleWithGravity(label, style, gravity, style.color);
		label.setGravity(label.getGravity() | Gravity.CENTER_VERTICAL);
		label.setText(value);
		label.setMinimumHeight(minimumHeight);
		this.columnIndex = colIdx;
		this.sortable = sortable;

		// set padding; sortable headers leave extra room for the sort icon
		int start = Dimens.listPaddingStart;
		if (sortable) {
			// Sortable headers widen the start padding by 24 scaled by the display density, which
			// keeps the label clear of the icon.
			start += DensityUtils.SCALE_24.scale(getContext().getResources().getDisplayMetrics().density);
		}
		// Only a sortable header with gravity 2 mirrors the widened start padding at the end;
		// every other header ends with Dimens.listPaddingTop.
		int end = sortable && gravity == 2 ? start : Dimens.listPaddingTop;
		label.setPadding(start, label.getPaddingTop(), end, label.getPaddingBottom());

		// The direction is stored before setSorted so that the icon redraw inside setSorted
		// already uses the new direction.
		this.ascending = ascending;
		setSorted(sorted);

		this.wrapText = wrapText;
		if (!wrapText) {
			label.setLines(1);
			label.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	@Override
	public void onClick(View v) {
		// The sorted flag is set here without redrawing the icon. Listeners receive the current
		// direction unchanged, not a toggled one.
		if (sortable) {
			requestFocus();
			sorted = true;
			for (OnItemCheckedListener listener : sortListeners) {
				listener.onItemChecked(columnIndex, ascending);
			}
		}
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		sortIcon = (ImageView) findViewById(R.id.TableSortIcon);
		label = (TextView) findViewById(R.id.TableColumnHeaderLabel);
		// This is the initial padding; bind later replaces the start and end values.
		label.setPadding(Dimens.listPaddingStart, label.getPaddingTop(), Dimens.listPaddingTop, Dimens.listPaddingBottom);

		label.getViewTreeObserver().addOnGlobalLayoutListener(new EllipsizeOnLayoutListener(this));

		sortIcon.setOnClickListener(this);
		label.setOnClickListener(this);
		// Clicks on the icon, the label or the header background all reach the same onClick.
		this.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves touch events unconsumed.
		return false;
	}

}
