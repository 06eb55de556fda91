/*
 * Builds a section divider: a title row with an optional icon, framed by a top and bottom line or
 * by a solid fill. The constructor inflates the spacer layout and chooses the title gravity once,
 * from the reader's position and alignment for column colA. It then calls bind, which reads the
 * same column again to set colors, line visibility, text and icon. bind can be called again later
 * to refresh the content, but gravity is not recomputed.
 */
package app.spacer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.style.Point2;

import app.ui2.Dimens;

import app.ui.util.ViewStyles;

import accessor.IntByteReader;

import app.bitmap.BitmapUtils2;

import app.util3.StringUtils2;

import com.zenlaro.client.android.app.R;

public class SpacerView extends LinearLayout {

    /**
     * Inflated layout holding the lines and the title; it is the only child added to this view and
     * carries the fill background.
     */
    public final LinearLayout container;

    public final LinearLayout titleLayout;

    public final View lineTop;

    public final View lineBottom;

    public final TextView titleText;

    public SpacerView(Context context, IntByteReader reader, int colA) {
        super(context);
        // Kept unfocusable so keyboard and D-pad focus navigation passes over the divider.
        setFocusable(false);
        setFocusableInTouchMode(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the XML root's layout params are not applied; bind sets
        // them itself when filled.
        container = (LinearLayout) inflater.inflate(R.layout.spacer, null);
        container.setMinimumHeight(Dimens.buttonSize * 0);

        titleLayout = (LinearLayout) container.findViewById(R.id.SpacerTitleLayout);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        lineTop = container.findViewById(R.id.SpacerLineTop);
        lineBottom = container.findViewById(R.id.SpacerLineBottom);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Title gravity by position: 1 centers, 4 goes right, and 2 follows alignment (1 right, 2
        // center, anything else left). Any other position, including 3, goes left.
        byte position = reader.getPosition(colA);
        byte type = reader.getFillType(colA);
        byte alignment = reader.getAlignment(colA);
        switch (position) {
            case 1:
                lineTop.setVisibility(GONE);
                layoutParams.gravity = Gravity.CENTER;
                titleLayout.setGravity(Gravity.CENTER);
                break;
            case 2:
                // Position 2 with fill type 1 hides the top line here, and bind hides both lines
                // for fill 1 anyway.
                if (type == 1) {
                    lineTop.setVisibility(GONE);
                } else {
                    lineTop.setBackgroundColor(reader.getColor(colA));
                }
                switch (alignment) {
                    case 1:
                        layoutParams.gravity = Gravity.RIGHT;
                        titleLayout.setGravity(Gravity.RIGHT);
                        break;
                    case 2:
                        layoutParams.gravity = Gravity.CENTER;
                        titleLayout.setGravity(Gravity.CENTER);
                        break;
                    default:
                        layoutParams.gravity = Gravity.LEFT;
                        titleLayout.setGravity(Gravity.LEFT);
                        break;
                }
                break;
            case 4:
                lineTop.setVisibility(GONE);
                layoutParams.gravity = Gravity.RIGHT;
                titleLayout.setGravity(Gravity.RIGHT);
                break;
            default:
                lineTop.setVisibility(GONE);
                layoutParams.gravity = Gravity.LEFT;
                titleLayout.setGravity(Gravity.LEFT);
                break;
        }
        // MATCH_PARENT width lets the chosen gravity act across the full row.
        titleLayout.setLayoutParams(layoutParams);

        titleText = (TextView) container.findViewById(R.id.SpacerTitleText);
        // Long titles stay on one line and end in an ellipsis.
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);

        // Must come after the field lookups above, since bind uses lineTop, lineBottom and
        // titleText.
        bind(reader, colA);
        addView(container);
    }

    public void bind(IntByteReader reader, int colA) {
        String title = reader.getTitle(colA);
        Bitmap imageBMP = (Bitmap) reader.getImage(colA);
        Point2 textStyle = reader.getValuePoint(colA);
        byte fill = reader.getFillType(colA);
        byte position = reader.getPosition(colA);
        int fillColor = reader.getColor(colA);
        // Both lines get the current color before visibility is chosen, so a rebind from filled to
        // unfilled shows the lines in the new color.
        lineTop.setBackgroundColor(fillColor);
        lineBottom.setBackgroundColor(fillColor);
        // Hides both lines, paints the whole container, and resets the container and this view to
        // full width with wrapped height.
        if (fill == 1) { // filled
            lineTop.setVisibility(GONE);
            lineBottom.setVisibility(GONE);
            container.setBackgroundColor(fillColor);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(layoutParams);
            setLayoutParams(layoutParams);
        } else { // not filled
            container.setBackgroundColor(Color.TRANSPARENT);
            // Position 2 shows both lines; 1, 3 and 4 show only the bottom line. Other positions
            // keep whatever visibility the lines already had, such as the constructor's hidden top
            // line.
            switch (position) {
                case 1:
                    lineTop.setVisibility(GONE);
                    lineBottom.setVisibility(VISIBLE);
                    break;
                case 2:
                    lineTop.setVisibility(VISIBLE);
                    lineBottom.setVisibility(VISIBLE);
                    break;
                case 3:
                case 4:
                    lineTop.setVisibility(GONE);
                    lineBottom.setVisibility(VISIBLE);
                    break;
            }
        }

        titleText.setText(title);
        // Reset on every bind so a title hidden by an earlier empty-title bind shows again.
        titleText.setVisibility(VISIBLE);
        ViewStyles.applyTextStyleWithColor(titleText, textStyle, textStyle.color);
        if (imageBMP != null) {
            // The bitmap is scaled by 0.75 before it becomes the left drawable of the title.
            float scale = .75f;
            Bitmap imageBitmap = BitmapUtils2.scale(
                    imageBMP
                    , scale);
            Drawable imageDrawable = ViewStyles.createBitmapDrawable(imageBitmap, true);
            titleText.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
        } else {
            // Clears an icon left over from an earlier bind; the title is hidden only when it is
            // empty and there is no image.
            titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (StringUtils2.isEmpty(title)) {
                titleText.setVisibility(GONE);
            }
        }
    }

    // Padding is applied to the title layout instead of this view.
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        this.titleLayout.setPadding(left, top, right, bottom);
    }
}
