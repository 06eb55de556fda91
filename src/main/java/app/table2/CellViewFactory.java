/*
 * Builds the single view that displays one table cell, choosing the widget from the column's type
 * byte in the prepared flags. Type 12 yields a LinearLayout holding an ImageView filled with a
 * bitmap read from the row. Type 19 yields a ColoredLabelView set up from the row's status choice
 * list. Every other type yields a PickerButton showing formatted label text. Alignment and the
 * multiline flag shape each branch, and afterwards every view gets the same cell tags and, if it
 * is a TextView, 5 dp horizontal padding.
 */
package app.table2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.list.PreparedFlags;
import app.list.PreparedSynevelFlags;
import app.list.ValueStore;
import app.style.Point2;
import app.style.StyleState;
import app.table.Table;
import app.table3.TableUtil;
import app.ui.form.ColoredLabelView;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.TextMetrics;
import app.util2.ValueUtils;
import app.choice.ChoiceList;
import ui.tablefield.PickerButton;

public class CellViewFactory {

    /**
     * Each call returns a new view that has no parent and no layout parameters, so the caller must
     * attach it and size it.
     */
    public static View createCellView(
            Context context, Table dataModel, ValueStore row, PreparedSynevelFlags indexEntry) {
        PreparedFlags flags = indexEntry.flags;
        Point2 style = dataModel.getIndexType();
        byte alignment = flags.alignment;
        boolean multiline = flags.multiline;
        byte type = flags.type;

        View cellView;

        Bitmap image = null;

        StyleState state = dataModel.getStyle();
        switch (type) {
            case 12:
                // NOTE: exception handler since it cannot be controlled whether this is a valid reference
                try {
                    // A failed lookup or a value that is not a Bitmap ends in the empty catch. The
                    // image stays null, and the cell shows an empty ImageView instead of failing.
                    image = (Bitmap) row.getItem(
                        flags.name);
                } catch (Exception e) {
                }

                // uses common layout/bitmap renderers and attaches content
                LinearLayout imageCell = new LinearLayout(context);
                cellView = imageCell;
                ImageView imageView = new ImageView(context);
                imageCell.addView(imageView);
                imageCell.setFocusable(false); // touch event should not get stolen!
                if (image != null) {
                    imageView.setImageBitmap(image);
                }

                // Only the image branch interprets alignment here: 1 is right, 2 is centre and any
                // other value is left, all vertically centred.
                switch (alignment) {
                    case 1:
                        imageCell.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        break;
                    case 2:
                        imageCell.setGravity(Gravity.CENTER);
                        break;
                    default: // left-justified
                        imageCell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        break;
                }
                break;
            case 19:
                ChoiceList data = row.getStatus(
                    flags.name);
                ColoredLabelView w = new ColoredLabelView(context);
                cellView = w;
                w.setup(context, style, alignment, data,
                        state);
                // The minimum of one body line height keeps label cells as tall as the text cells
                // in the default branch.
                w.setMinimumHeight(TextMetrics.bodyLineHeight);
                // Single-line cells keep text on one horizontally scrolling line and cut the
                // overflow with an ellipsis at the end, so long status text does not make the row
                // taller.
                if (!multiline) {
                    w.getTextItemTextView().setHorizontallyScrolling(true);
                    w.getTextItemTextView().setLines(1);
                    w.getTextItemTextView().setEllipsize(TextUtils.TruncateAt.END);
                }
                break;
            default:
                // Every type other than 12 and 19 is shown as text from formatDateLabel, using the
                // column's display format. No click listener is attached to the PickerButton here.
                String formattedDateString = ValueUtils.formatDateLabel(row, flags,
                        type, null, flags.displayFormat);
                PickerButton pickerButton = new PickerButton(context);
                cellView = pickerButton;
                ViewStyles.applyTextStyleWithGravity(
                        pickerButton, style, alignment, style.color);
                pickerButton.setText(formattedDateString);
                pickerButton.setMinimumHeight(TextMetrics.bodyLineHeight);
                if (!multiline) {
                    pickerButton.setEllipsize(TextUtils.TruncateAt.END);
                    pickerButton.setLines(1);
                }
                // The 5 dp converted to pixels by ScreenUtils replaces only the left and right
                // padding; the button's own top and bottom padding are kept.
                int paddingHorizontal = (int) ScreenUtils.dpToPx(5.0F);
                pickerButton.setPadding(paddingHorizontal,
                        pickerButton.getPaddingTop(),
                        paddingHorizontal,
                        pickerButton.getPaddingBottom());
                break;
        }

        // adds internal meta data
        TableUtil.applyCellTags(
                cellView, false, false, true, type);

        // horizontal padding for text cells
        if (cellView instanceof TextView) {
            ((TextView) cellView).setPadding(
                    (int) ScreenUtils.dpToPx(
                        5.0F),
                    ((TextView) cellView).getPaddingTop(),
                    (int) ScreenUtils.dpToPx(5.0F),
                    ((TextView) cellView).getPaddingBottom());
        }

        // The returned view already carries its cell tags and padding.
        return cellView;
    }

}
