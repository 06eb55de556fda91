/*
 * Once the header label is laid out, removes itself and fits the label text into the label's width
 * minus its horizontal padding using TextEllipsizer. A header that wraps text is left alone.
 */
package app.table3;

import android.view.ViewTreeObserver;

import app.ui.util.TextEllipsizer;

import com.zenlaro.client.android.ui.table.TableColumnHeader;

public class EllipsizeOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final TableColumnHeader header;

    public EllipsizeOnLayoutListener(TableColumnHeader header) {
        this.header = header;
    }

    @Override
    public void onGlobalLayout() {
        if (!header.wrapText) {
            header.label.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            int columnWidth = header.label.getMeasuredWidth() - (header.label.getPaddingLeft() + header.label.getPaddingRight());
            String ellipsized = TextEllipsizer.ellipsizeText(header.label, columnWidth, null);

            // If the result is shorter than four characters after trimming, it is not applied and
            // ellipsizing is switched off, so the label keeps the text it already had.
            if (ellipsized.trim().length() < 4) {
                header.label.setEllipsize(null);
            } else {
                header.label.setText(ellipsized);
            }
        }
    }
}
