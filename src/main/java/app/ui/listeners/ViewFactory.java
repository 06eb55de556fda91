/*
 * Stateless static helpers that build or refresh Android views from reader objects indexed by a
 * row position. Each create method constructs the view, sets its id to the position, attaches
 * listeners and then calls the matching bind method. A recycled view can therefore be refreshed by
 * calling bind alone. Bind methods first read every property for the position and then apply them,
 * setting text and icon views to GONE when their content is empty so they take no space.
 */
package app.ui.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorvemex.Option;
import lorvemex.Rule;
import app.flags.ByteFlags;
import app.imagecodec.ColorUtils;
import app.listtile.ListTileView;
import app.spacer.SpacerView;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.text.StringBuilders;
import app.ui.attachment.AttachmentItemView;
import app.ui.util.ViewStyles;
import ui.valueview.ValueTextView;
import ui.widget.IconTextButton;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.ChoiceListener;
import app.util3.StringUtils2;
import accessor.ByteArrayReader;
import accessor.ByteValueReader;
import accessor.CompositeValueReader;
import accessor.IntArrayReader;
import accessor.IntByteReader;
import form.InputFormModel;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

public class ViewFactory {

    /**
     * Style type and enabled state are fixed when the IconTextButton is constructed; the id and
     * listener let ChoiceListener callbacks identify the row, and all content comes from
     * bindValueItem.
     */
    public static IconTextButton createValueItem(Context context, ByteArrayReader fields,
            boolean hasMultipleChoices, int position, ChoiceListener listener, ValueProvider provider) {
        // Create Android view.
        IconTextButton item = new IconTextButton(context, hasMultipleChoices, fields.getStyleType(),
                provider, fields.isEnabled(position));
        item.setId(position);
        item.setValueChangeListener(listener);
        // Map values to View.
        bindValueItem(item, fields, position);
        return item;
    }

    /**
     * Reads every attribute of the row and passes them to the button in a single applyStyle call;
     * the selection flag stays boxed and is passed unchanged.
     */
    public static void bindValueItem(IconTextButton button, ByteArrayReader fields, int position) {
        Bitmap image = (Bitmap) fields.getBitmap(position);
        byte styleType = fields.getStyleType();
        int[] touchColors = fields.getColors(position);
        Point2 textFont = fields.getFont(position);
        String value = fields.getText(position);
        boolean enabled = fields.isEnabled(position);
        String label = fields.getLabel(position);
        Boolean selected = fields.isSelected(position);
        button.applyStyle(
                image, styleType, touchColors, value, textFont, enabled, label, selected);
    }

    /**
     * SpacerView takes the reader and position in its constructor and is then bound again through
     * bind(), the same call used when refreshing the view.
     */
    public static SpacerView createStatusView(Context context, IntByteReader fields, int position) {
        // Create Android view.
        SpacerView item = new SpacerView(context, fields, position);
        item.setId(position);
        // The screens set the margins on these LinearLayout params.
        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Map values to View.
        item.bind(fields, position);
        return item;
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // image button
    /////////////////////////////////////////////////////////////////////////////////////

    public static AttachmentItemView createButtonItem(Context context, CompositeValueReader properties, int position) {
        // Create Android view.
        AttachmentItemView item = new AttachmentItemView(context);
        item.setId(position);
        item.setOnKeyListener(new PressableKeyListener());
        item.setOnFocusChangeListener(new FocusHighlightListener());
        // Map values to View.
        bindButtonView(item, properties, position);
        return item;
    }

    /**
     * The single alignment byte drives both the label's text gravity and the container's linear
     * gravity.
     */
    public static void bindButtonView(AttachmentItemView item, CompositeValueReader properties, int position) {
        byte style = properties.getAlign(position);
        Bitmap bitmap = (Bitmap) properties.getBitmap(position);
        boolean enabled = properties.isEnabled(position);
        String text = properties.getText(position);
        boolean hasBackground = properties.hasBackground(position);
        int themeColor = properties.getBackgroundColor(position);
        Point2 font = properties.getFont(position);

        item.setEnabled(enabled);

        // Without a bitmap the icon is GONE rather than INVISIBLE, so the label can use the freed
        // space.
        if (bitmap != null) {
            item.icon.setVisibility(View.VISIBLE);
            item.icon.setImageBitmap(bitmap);
        } else {
            item.icon.setVisibility(View.GONE);
        }

        // The raw text is also kept in caption, separate from what the label view displays.
        item.caption = text;

        item.label.setText(text);
        // A null or empty caption hides the label entirely.
        item.label.setVisibility(
                StringUtils2.isEmpty(text) ? View.GONE : View.VISIBLE);

        ViewStyles.applyTextStyleWithGravity(item.label, font, style, font.color);

        ViewStyles.setLinearGravity(item, style);

        // Clearing the background when there is none stops a reused view from keeping the colour
        // of an earlier row.
        if (hasBackground) {
            item.setBackgroundColor(themeColor);
        } else {
            item.setBackground(null);
        }
    }

    /**
     * The container must hold children with ids buttonText and buttonIcon, because they are looked
     * up on every bind. The border is always drawn, and only its width comes from the reader.
     */
    public static void bindLayoutButton(LinearLayout container, IntArrayReader properties, int position) {
        String label = properties.getText(position);
        Bitmap icon = (Bitmap) properties.getBitmap(position);
        byte type = properties.getButtonType(position);
        int[] style = properties.getColors(position);
        Point2 font = properties.getFont(position);
        byte textAlign = properties.getAlign(position);
        boolean hasBorder = true;
        int borderWidth = properties.getBorderWidth(position);
        // Update Android view.
        ViewStyles.applyButtonStyle(container, type, style,
                font, textAlign, hasBorder, borderWidth);
        TextView textView = container.findViewById(R.id.buttonText);
        ImageView iconView = container.findViewById(R.id.buttonIcon);
        // Both branches set the label; the icon is set when present and cleared otherwise, so a
        // reused view does not keep its previous icon.
        if (icon != null) {
            textView.setText(label);
            iconView.setImageBitmap(icon);
        } else {
            textView.setText(label);
            iconView.setImageBitmap(null);
        }
        // Enabled state is applied to the container last, after styling and content.
        container.setEnabled(properties.isEnabled(position));
    }


    /**
     * Builds a state background from the row colours, dims the icon for disabled rows, hides empty
     * text rows, and paints the separator in the style's accent colour.
     */
    public static void bindIconButton(ListTileView button, Rule properties, int position, StyleState style) {
        boolean enabled = properties.isEnabled(position);
        Bitmap bitmap = (Bitmap) properties.getBitmap(position);
        boolean transparent = properties.isTransparent(position);
        int[] colors = properties.getColors(position);
        String itemText = properties.getText(position);
        Point2 itemTextFont = properties.getFont(position);
        byte itemTextAlign = properties.getAlign(position);
        String subText = properties.getSubText(position);
        Point2 subTextFont = properties.getSubFont(position);
        byte subTextAlign = properties.getSubAlign(position);
        int separatorColor = style.getAccentColor();
        properties.getExtra(position);
        properties.isExtraFlag(position);

        button.setEnabled(enabled);

        // Update Android view.

        if (transparent) {
            colors[0] = android.R.color.transparent;
        }
        Drawable background = StyleDrawables.createDefaultShapeStates((byte) 0, colors);
        button.setBackground(background);

        // Disabled rows draw the icon at alpha 128 of 255, roughly half opacity; enabled rows draw
        // it fully opaque.
        if (enabled) {
            button.icon.setImageAlpha(255);
        } else {
            button.icon.setImageAlpha(128);
        }
        button.icon.setImageBitmap(bitmap);
        // The bitmap is set before visibility, so a null bitmap both clears the old image and
        // collapses the view.
        button.icon.setVisibility(bitmap != null ? View.VISIBLE: View.GONE);

        button.itemText.setText(itemText);
        // Item text and sub text collapse independently, so a row can show either, both or
        // neither.
        button.itemText.setVisibility(StringUtils2.isEmpty(itemText) ? View.GONE : View.VISIBLE);
        ViewStyles.applyTextStyleWithGravity(button.itemText, itemTextFont, itemTextAlign, itemTextFont.color);

        button.subText.setText(subText);
        button.subText.setVisibility(StringUtils2.isEmpty(subText) ? View.GONE : View.VISIBLE);
        ViewStyles.applyTextStyleWithGravity(button.subText, subTextFont, subTextAlign, subTextFont.color);

        button.separator.setBackgroundColor(separatorColor);

    }

    /**
     * Max length, highlight, font, gravity and text are applied only when the field is visible.
     * The hint, focusability, background, margins and line mode are applied in every case.
     */
    public static void bindTextEdit(TextItemEditText inputText, Option properties, StyleState style) {
        if (properties.isVisible()) {
            ViewStyles.setMaxLength(inputText, properties.getMaxLength());

            inputText.setHighlightColor(style.getElevation());

            inputText.setBackground(StyleDrawables.createTextFieldBackground(style, false, -1,
                    properties.isEnabled()));

            Point2 textFont = properties.getTextFont();
            byte align = properties.getAlignment();
            // Alignment 0 is passed here only for styling; the switch below then sets the real
            // horizontal gravity.
            ViewStyles.applyTextStyleWithGravity(inputText, textFont, (byte) 0, textFont.color);

            // Alignment codes: 0 left, 1 right, 2 center.
            switch (align) {
                case 2:
                    inputText.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
                case 1:
                    inputText.setGravity(Gravity.RIGHT);
                    break;
                case 0:
                // Any code other than 1 or 2 falls through to LEFT.
                default:
                    inputText.setGravity(Gravity.LEFT);
                    break;
            }

            String value = properties.getText();

            // Text is replaced only when it differs, so a rebind with the same value does not
            // reset the cursor or refire text watchers while the user types.
            if (!StringUtils2.isEqual(inputText.getText().toString(), value)) {
                inputText.setText(value);
            }
        }

        ViewStyles.setHintWithStyle(properties.getHint(), style.getCornerRadius(), inputText, properties.getHintFont());

        inputText.setHintTextColor(style.getCornerRadius());

        // A disabled field can be focused neither by keys nor by touch, and it shows no cursor.
        boolean enabled = properties.isEnabled();
        inputText.setFocusable(enabled);
        inputText.setFocusableInTouchMode(enabled);
        inputText.setCursorVisible(enabled);

        Drawable background = StyleDrawables.createTextFieldBackground(style, false,
                Color.TRANSPARENT, properties.isEnabled());
        inputText.setBackground(background);

        ViewStyles.applyMarginsToViews(properties.getMargins(), inputText);

        // Multi-line input stays allowed whatever the other properties say.
        inputText.setSingleLine(false);

    }

    /**
     * Visibility is decided from what the TextView holds after setText. A null text therefore ends
     * up as "" and hides the view, just like an empty one.
     */
    public static void bindTextView(
            TextView textView, ByteValueReader properties, int position) {
        String text = properties.getText(position);
        textView.setText(text);

        boolean hasBackground = properties.hasBackground(position);
        // Draws a rectangle with the small corner radius in the row's background colour and border
        // style, or no fill when hasBackground is false.
        ViewStyles.setRectBackground(textView, hasBackground,
                properties.getBackgroundColor(position),
                properties.getBorderStyle(position), Dimens.cornerRadiusSmall);

        Point2 font = properties.getFont(position);
        ViewStyles.applyTextStyleWithGravity(
                textView, font, properties.getAlign(position), font.color);

        boolean visible = !StringUtils2.isEmpty(textView.getText().toString());
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Texte
    /////////////////////////////////////////////////////////////////////////////////////

    public static void bindPlainText(
            ValueTextView textView, InputFormModel properties, int position) {

        // Uses the secondary style and sub-label alignment, then hides the view when the display
        // text is null or empty.
        Point2 font = properties.getSecondaryStyle(position);
        ViewStyles.applyTextStyleWithGravity(
                textView, font, properties.getSubLabelAlignment(position), font.color);

        String text = properties.getEntryDisplayText(position);
        textView.setText(text);

        boolean visible = !StringUtils2.isEmpty(text);
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void bindSecondaryText(
            ValueTextView textView, InputFormModel properties, int position) {
        // Same pattern as bindPlainText, but with the alternate style, value-info alignment and
        // the entry's info text.
        Point2 font = properties.getAlternateStyle(position);
        ViewStyles.applyTextStyleWithGravity(textView, font, properties.getValueInfoAlignment(position), font.color);

        String text = properties.getEntryInfoText(position);
        textView.setText(text);

        boolean visible = !StringUtils2.isEmpty(text);
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void bindHtmlText(ValueTextView view, InputFormModel properties,
            byte chosenType, boolean isResult, int position) {
        // Assign style for formatting of target fields.
        Point2 font = properties.getPrimaryStyle(position);
        // The label's vertical alignment is the byte handed to the gravity helper.
        byte align = properties.getLabelVerticalAlignment(position);
        ViewStyles.applyTextStyleWithGravity(view, font, align, font.color);

        // Adjust the format before rendering.
        String text = properties.getEntryName(position);
        boolean isEmpty = StringUtils2.isEmpty(text);
        // The marker is superscripted only when a name precedes it; with an empty name it stands
        // alone at normal height.
        String target = isEmpty ? "&#9679;" : "<sup>&#9679;</sup>";
        // For results, the name is followed by a font tag whose colour is the getBlockSize value
        // converted by ColorUtils.toHexString, a space and the marker, all rendered as HTML.
        // Non-results show the plain name with no marker.
        view.setText(isResult ? Html.fromHtml(StringBuilders.newBuilder(
                text, "<font color='").append(ColorUtils.toHexString(
                properties.getBlockSize(position))).append("'> ").append(target)
                .append("</font>").toString()) : text);

        // Apply default visibility.
        if (ByteFlags.matches((byte) 5, chosenType) || isEmpty && !isResult) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }
}
