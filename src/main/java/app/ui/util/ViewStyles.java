/*
 * Turns style settings from a Model, Point2 font specs, ColorPair fills and EdgeInsets into
 * Android view properties: typefaces, text sizes and colors, gravity, padding, margins,
 * backgrounds and scroll bar looks. Small byte codes for alignment, spacing, fill type and font
 * style are mapped to Gravity flags, Dimens values and Typeface styles through switch statements,
 * each with a fallback for unknown codes. Header and footer styling combine the smaller helpers:
 * text styling goes through applyFontStyle, and backgrounds through applyBackgroundFill or
 * createSeparatorBackground. Several helpers read shared static state: TextMetrics.typeface,
 * SideBarView.lastBackgroundColor, ScreenManager.sideNavVisible and the ClientProxy singleton.
 */
package app.ui.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import app.client.ClientProxy;
import app.client.DrawableLoader;
import app.core.SplashScreenConfig;
import app.core.Translator;
import app.bitmap.BitmapUtils2;
import logging.Logger;
import events.Model;
import app.screen.ScreenManager;
import app.style.ColorPair;
import app.style.EdgeInsets;
import app.style.Point2;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.text.StyledHint;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui2.TextMetrics;
import app.ui3.BlendedColor;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import calendar.ui.StrokedShapeDrawable;
import sidebar.ScreenArgs;
import sidebar.SideBarView;

import java.util.List;

/**
 * Helpers for styling views.
 */
public class ViewStyles {

    /**
     * To style the EditText input field
     */
    public static void applyEditTextStyle(EditText inputTxt, Point2 point2, byte alignType) {
        // The Point2 color is passed as both the main and the fallback color, so the text color
        // always ends up as point2.color; the height is then fixed to Dimens.buttonSize whatever
        // the font size.
        applyTextStyleWithGravity(inputTxt, point2, alignType, point2.color);
        inputTxt.setHeight(Dimens.buttonSize);
    }

    /**
     * To set up and style the header bar
     */
    public static HeaderBar createHeaderBar(View rootView, final Model model, int headerBarResId, ScreenArgs screenArgs, Refreshable refreshable) {

        // The cast requires the view with headerBarResId under rootView to be a HeaderBar; if the
        // id is not found the result is null and the title styling below throws.
        HeaderBar headerBar = (HeaderBar) rootView.findViewById(headerBarResId);

        Point2 titlePoint2 = model.getTitleFont();
        byte alignType = model.getTitleAlignment();

        // The title gets the model's title font, gravity and color, and setAlignment also receives
        // the raw alignment code.
        applyTextStyleWithGravity(headerBar.titleView, titlePoint2, alignType, titlePoint2.color);
        headerBar.titleView.setAlignment(alignType);
        headerBar.updateVisibleCounts();
        headerBar.setSideBarEventListener(screenArgs);
        headerBar.setClearFocusListener(refreshable);

        // side bar toggle
        if (screenArgs != null) {
            // Both icons must be present before either is set; if one is null the toggle keeps its
            // current backgrounds. The boolean selects which of the two icons the provider
            // returns.
            Bitmap sideBarLeft = (Bitmap) model.getImageProvider().getSideBarIcon(false);
            Bitmap sideBarRight = (Bitmap) model.getImageProvider().getSideBarIcon(true);
            if (sideBarLeft != null && sideBarRight != null) {
                headerBar.sideBarButton.setBackgroundBitmaps(sideBarLeft, sideBarRight);
            }
        }

        // The toggle is shown only when ClientProxy reports state 2, the side navigation is not
        // already on screen and screenArgs is present; otherwise it is hidden even if icons were
        // set above.
        headerBar.setSideBarButtonVisibility(ClientProxy.getInstance().state == 2 && !ScreenManager.sideNavVisible && screenArgs != null);

        // screen type image
        Bitmap bitmap = (Bitmap) model.getScreenTypeIcon();

        // The icon and the title are only overwritten when the model supplies them, so a null icon
        // or an empty title keeps whatever the bar already shows.
        if (bitmap != null) {
            headerBar.setScreenTypeIconBitmap(bitmap);
        }

        // screen title
        String text = model.getTitle();

        if (!StringUtils2.isEmpty(text)) {
            headerBar.setScreenTitle(text);
        }

        // background
        ColorPair bkgColorPair = model.getStyleSettings().getHeaderBackground();
        // Type 2 marks the header for applyBackgroundFill; a blended pair becomes a gradient sized
        // to the bar, any other pair a solid color.
        applyBackgroundFill(bkgColorPair, headerBar, 2);

        // separator
        int userInterfaceColor = model.getStyleSettings().getUserInterfaceColor();
        byte separatorStyle = model.getHeaderSeparatorStyle();
        byte weight = model.getHeaderSeparatorWeight();

        ColorPair separatorFillColors = model.getStyleSettings().getSeparatorFill();
        boolean separatorVisibility = model.isHeaderSeparatorVisible();

        // Any exception while building the separator is logged and swallowed, so the header is
        // still returned with its title and background already styled.
        try {
            // a blended fill starts from the last known background color, unless alpha is 2
            if ((headerBar.separatorFill = separatorFillColors).isBlended() && SideBarView.lastBackgroundColor != -1 && separatorFillColors.alpha != 2) {
                headerBar.separatorFill = new ColorPair(SideBarView.lastBackgroundColor, separatorFillColors.getSecondColor(), separatorFillColors.alpha, true);
            }
            // The fallback passed in is the model pair's first color, not that of the possibly
            // replaced pair. The result is either an Integer color or a PaintDrawable; any other
            // type leaves the separator background untouched.
            Object o = createSeparatorBackground(headerBar.separatorFill, separatorFillColors.getFirstColor());
            if (o instanceof Integer) {
                headerBar.separatorView.setSeparatorBackgroundColor((Integer) o);

            } else if (o instanceof PaintDrawable) {

                headerBar.separatorView.setSeparatorBackgroundDrawable((PaintDrawable) o);
            }
            // The separator line itself always uses the user interface color, independent of the
            // fill behind it.
            headerBar.separatorView.setSeparatorColor(userInterfaceColor);
            headerBar.separatorView.setSeparatorWeight(weight);
            headerBar.separatorView.setSeparatorStyle(separatorStyle);
            headerBar.separatorView.setSeparatorVisibility(separatorVisibility);

        } catch (Exception e) {
            Logger.logError(e, new StringBuilder("Exception in HeaderBar: "), "HEADER");
        }

        return headerBar;
    }

    /**
     * To create a header separator background
     */
    public static Object createSeparatorBackground(ColorPair headerBarColors, final int userInterfaceColor) {

        // There are three outcomes: a non-blended pair returns its single color boxed as an
        // Integer, a blended pair with alpha 1 returns a horizontal gradient drawable, and any
        // other blended pair returns the userInterfaceColor argument. Callers must test the
        // returned Object with instanceof.
        if (headerBarColors.isBlended()) {
            final int colorLeft = headerBarColors.getFirstColor();
            final int colorRight = headerBarColors.getSecondColor();
            if (headerBarColors.alpha == 1) {

                // The factory is called with the drawable's current size, so the gradient is
                // rebuilt whenever the bounds change; for a width of 300 it runs from colorLeft at
                // x 0 to colorRight at x 300, the same on every row.
                ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

                    @Override
                    public Shader resize(int width, int height) {
                        Point start = new Point(0, 0);
                        Point end = new Point(width, 0);
                        LinearGradient linearGradient = new LinearGradient(start.x, start.y, end.x, end.y, new int[]{colorLeft, colorRight}, null, Shader.TileMode.REPEAT);
                        return linearGradient;
                    }
                };

                // shape and paint
                PaintDrawable paintDrawable = new PaintDrawable();
                paintDrawable.setShape(new RectShape());
                paintDrawable.setShaderFactory(sf);
                return paintDrawable;

            } else {
                return userInterfaceColor;
            }

        } else {
            return headerBarColors.getColor();
        }
    }

    /**
     * To create a bitmap drawable from a provided bitmap
     */
    public static BitmapDrawable createBitmapDrawable(Bitmap bitmap, boolean isPressed) {

        // Returns null when the bitmap is null, so callers such as getIconDrawable can pass a
        // missing provider image straight through.
        BitmapDrawable bitmapIcon = null;

        if (bitmap != null) {
            Resources resources = ClientProxy.getInstance().host.getResources();
            // The bitmap is scaled to 95% by BitmapUtils2 and wrapped with the host's Resources,
            // so the drawable takes its density from the host.
            bitmapIcon = new BitmapDrawable(resources, BitmapUtils2.scale(bitmap, .95f));
            // Alpha 255 is fully opaque for the pressed look; 128 draws the icon at about half
            // opacity.
            bitmapIcon.setAlpha(isPressed ? 255 : 128);
        }

        return bitmapIcon;
    }

    /**
     * To create a round rectangle drawable
     */
    public static ShapeDrawable createRoundRectDrawable(int strokeColor, int fillColor, float strokeWidth) {
        // All eight radii, an x and a y value for each of the four corners as RoundRectShape
        // expects, take the single value from dpToPx(0).
        float r = ScreenUtils.dpToPx(0);
        float[] radii = {r, r, r, r, r, r, r, r};
        RoundRectShape rr = new RoundRectShape(radii, null, null);

        float sw = ScreenUtils.dpToPx(strokeWidth);
        // StrokedShapeDrawable receives the stroke color and the stroke width in pixels; the fill
        // color is set afterwards on its separate fill paint.
        StrokedShapeDrawable sd = new StrokedShapeDrawable(rr, strokeColor, sw);
        sd.fillPaint.setColor(fillColor);
        return sd;
    }

    /**
     * To create a stroked round rectangle drawable
     */
    public static ShapeDrawable createStrokeDrawable(int strokeColor, float strokeWidth) {
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        float r = ScreenUtils.dpToPx(0);
        float[] radii = {r, r, r, r, r, r, r, r};
        float sw = ScreenUtils.dpToPx(strokeWidth);
        shapeDrawable.setShape(new RoundRectShape(radii, null, null));
        Paint paint = shapeDrawable.getPaint();
        // STROKE draws only the outline, so the inside stays transparent; the width was converted
        // from dp above.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sw);
        paint.setColor(strokeColor);
        return shapeDrawable;
    }

    /**
     * To create a filled round rectangle drawable
     */
    public static ShapeDrawable createFilledRoundRectDrawable(int fillColor) {
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        // Corner radius and stroke width both come from dpToPx(2.0f); with FILL_AND_STROKE the
        // stroke adds half its width outside the shape's edge, so the painted area reaches
        // slightly past the rounded rectangle.
        float r = ScreenUtils.dpToPx(2.0f);
        float[] radii = {r, r, r, r, r, r, r, r};
        float sw = ScreenUtils.dpToPx(2.0f);
        shapeDrawable.setShape(new RoundRectShape(radii, null, null));
        Paint paint = shapeDrawable.getPaint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(sw);
        paint.setColor(fillColor);
        return shapeDrawable;
    }

    /**
     * To add a UI flag to a view
     */
    public static void addSystemUiFlags(View view, int flags) {
        if (view != null) {
            // OR-ing keeps every flag already set, so this helper can add flags but never clears
            // one; a null view is ignored.
            int currentVisibility = view.getSystemUiVisibility();
            int visibility = currentVisibility | flags;
            view.setSystemUiVisibility(visibility);
        }
    }

    /**
     * To apply a margin to the button layout
     */
    public static void applyMargins(ViewGroup.LayoutParams buttonLayout, final EdgeInsets margins) {
        // Null params are ignored, and params that are not MarginLayoutParams are left unchanged;
        // margins must not be null. Each EdgeInsets entry is a spacing code converted by
        // getSpacingForType, for example code 2 becomes Dimens.paddingMedium.
        if (buttonLayout == null) {
            return;
        }
        // Only the fields of the params object change here; setLayoutParams is not called, so the
        // caller applies the params or triggers a new layout.
        if (buttonLayout instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) buttonLayout).setMargins(getSpacingForType(margins.left), getSpacingForType(margins.top), getSpacingForType(margins.right), getSpacingForType(margins.bottom));
        }
    }

    /**
     * To apply a margin to views
     */
    public static void applyMarginsToViews(final EdgeInsets margins, View... views) {
        // Null views are skipped one by one, and a null margins object skips every view instead of
        // throwing.
        for (View view : views) {
            if (view == null || margins == null) {
                continue;
            }
            // A view without params gets new MarginLayoutParams sized to its current width and
            // height, which are both 0 before the first layout pass.
            final ViewGroup.LayoutParams lp = view.getLayoutParams() != null ? view.getLayoutParams() : new ViewGroup.MarginLayoutParams(view.getWidth(), view.getHeight());
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                final int left = getSpacingForType(margins.left);
                final int top = getSpacingForType(margins.top);
                final int right = getSpacingForType(margins.right);
                final int bottom = getSpacingForType(margins.bottom);
                ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
                // Setting the params back makes the view request a new layout with the changed
                // margins, and attaches newly created params at all; existing params that are not
                // MarginLayoutParams are left alone.
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * To apply a padding to views
     */
    public static void applyPaddingToViews(final EdgeInsets margins, View... views) {
        for (View view : views) {
            if (view == null || margins == null) {
                continue;
            }
            // Padding uses the same spacing codes as margins; the four values replace all existing
            // paddings at once, including any set in XML.
            final int left = getSpacingForType(margins.left);
            final int top = getSpacingForType(margins.top);
            final int right = getSpacingForType(margins.right);
            final int bottom = getSpacingForType(margins.bottom);
            view.setPadding(left, top, right, bottom);
        }
    }

    /**
     * To apply a padding to view
     */
    public static void applyPadding(View view, final EdgeInsets padding) {
        // Unlike applyPaddingToViews, this variant does not check padding for null, so a null
        // EdgeInsets throws.
        if (view != null) {
            view.setPadding(getSpacingForType(padding.left), getSpacingForType(padding.top), getSpacingForType(padding.right), getSpacingForType(padding.bottom));
        }
    }

    /**
     * To set the maximum characters on an EditText
     */
    public static void setMaxLength(TextView editText, int maxLength) {
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);

        // Entries of the returned array are overwritten in place and the array is passed back to
        // setFilters so the new limit applies. Every LengthFilter found is replaced, so duplicates
        // all get the new limit. Example: filters [AllCaps, LengthFilter(10)] with maxLength 20
        // become [AllCaps, LengthFilter(20)].
        InputFilter[] currentFilters = editText.getFilters();

        boolean found = false;
        for (int i = 0; i < currentFilters.length; i++) {
            if (currentFilters[i] instanceof InputFilter.LengthFilter) {

                currentFilters[i] = lengthFilter;
                found = true;
            }
        }

        if (!found) {

            // With no LengthFilter present, the array returned by EditTextUtils.appendFilter is
            // set instead.
            currentFilters = EditTextUtils.appendFilter(editText, lengthFilter);
        }

        editText.setFilters(currentFilters);
    }

    /**
     * To set the gravity to a linear layout
     */
    public static void setLayoutGravity(LinearLayout mainLayout, byte alignType) {

        if (mainLayout != null) {
            // The cast requires params already set and of type LinearLayout.LayoutParams; other
            // params types throw ClassCastException.
            LinearLayout.LayoutParams mainLayoutParams = (LinearLayout.LayoutParams) mainLayout.getLayoutParams();

            // Code 0 centers vertically, 2 aligns to the bottom, and every other code, including
            // 1, aligns to the top.
            switch (alignType) {

                case 0: {

                    mainLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                    break;
                }

                case 2: {

                    mainLayoutParams.gravity = Gravity.BOTTOM;
                    break;
                }

                default: {

                    mainLayoutParams.gravity = Gravity.TOP;
                    break;
                }
            }

            // Writing the params back makes the layout pick up the new gravity.
            mainLayout.setLayoutParams(mainLayoutParams);
        }
    }

    /**
     * To set a view's rounded rectangle background in a colour, with a border of the given colour
     * and width (none for width 0)
     */
    public static void setRectBackground(final View view, int color, int borderColor, int borderWidth, int cornerRadius) {
        if (view == null) {
            return;
        }
        // A new GradientDrawable is created on each call, so views styled here never share this
        // background's state.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(borderWidth, borderColor);
        drawable.setCornerRadius(cornerRadius);
        view.setBackground(drawable);
    }

    /**
     * To set a view's rectangle background
     */
    public static void setRectBackground(final View view, boolean showColor, int color, byte fillType, int weight) {
        if (view == null) {
            return;
        }

        // When hidden, the background is replaced by a transparent color rather than removed.
        if (!showColor) {
            view.setBackgroundColor(Color.TRANSPARENT);

        } else {

            // new a shape drawable with ShapeDrawable.RectShape
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());

            // set several view attributes
            Paint paint = shapeDrawable.getPaint();
            paint.setColor(color);
            // The weight is used as a raw pixel stroke width with no dp conversion.
            paint.setStrokeWidth(weight);

            // fillType 1 draws only the outline; every other value fills the rectangle and strokes
            // it as well.
            switch (fillType) {

                case 1: {
                    paint.setStyle(Paint.Style.STROKE);
                    break;
                }

                default: {

                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                }
            }

            // add shape drawable as background
            view.setBackground(shapeDrawable);
        }
    }

    /**
     * To get an icon drawable for the given type
     */
    public static Drawable getIconDrawable(ValueProvider valueProvider, byte visibility) {
        Drawable icon = null;
        // Codes 1 to 7 each select one provider image, always wrapped at full opacity; any other
        // code, or a null image, returns null. The casts require the provider to return Bitmaps.
        switch (visibility) {
            case 1: {
                icon = ViewStyles.createBitmapDrawable((Bitmap) valueProvider.getOptionLowerEAlt(), true);
                break;
            }

            case 2: {
                icon = ViewStyles.createBitmapDrawable((Bitmap) valueProvider.getOptionLowerP(), true);
                break;
            }
            case 3: {
                icon = ViewStyles.createBitmapDrawable((Bitmap) valueProvider.getOptionE(), true);
                break;
            }
            case 4: {
                icon = ViewStyles.createBitmapDrawable((Bitmap) valueProvider.getOptionLowerGAlt(), true);
                break;
            }
            case 5: {
                icon = ViewStyles.createBitmapDrawable((Bitmap) valueProvider.getOptionLowerL(), true);
                break;
            }
            case 6: {
                icon = ViewStyles.createBitmapDrawable((Bitmap) valueProvider.getOptionD(), true);
                break;
            }
            case 7: {
                icon = ViewStyles.createBitmapDrawable((Bitmap) valueProvider.getOptionLowerJ(), true);
                break;
            }
        }

        return icon;
    }

    /**
     * To get the max byte from a list of bytes
     */
    public static byte findMaxValue(List<Byte> fields) {
        // Starts at 0, so an empty list, or one holding only negative values, returns 0; for
        // example [3, 7, 5] returns 7.
        byte maxValue = 0;
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i) > maxValue) {
                maxValue = fields.get(i);
            }
        }
        return maxValue;
    }

    /**
     * To get the text metric value for the given type
     */
    public static int getThemeColor(byte nrItems) {
        // Maps a code to a TextMetrics line height: 0 is the title height, 1 body, 2 caption, 3
        // small, and any other code falls back to body.
        int thirdColHeight = 0;

        switch (nrItems) {
            case 0:
                thirdColHeight = TextMetrics.titleLineHeight;
                break;

            case 1:
                thirdColHeight = TextMetrics.bodyLineHeight;
                break;

            case 2:
                thirdColHeight = TextMetrics.captionLineHeight;
                break;

            case 3:
                thirdColHeight = TextMetrics.smallLineHeight;
                break;

            default:
                thirdColHeight = TextMetrics.bodyLineHeight;
                break;
        }

        return thirdColHeight;
    }

    /**
     * To get the spacing for a certain type
     */
    public static int getSpacingForType(byte type) {
        // Codes 1 to 6 map to marginTiny, paddingMedium, paddingLarge, paddingXLarge,
        // paddingXXLarge and paddingHuge from Dimens; 0 and every unknown code, negatives
        // included, give 0.
        switch (type) {
            case 0: {
                return 0;
            }

            case 1:
                return Dimens.marginTiny;

            case 2: {
                return Dimens.paddingMedium;
            }

            case 3: {
                return Dimens.paddingLarge;
            }

            case 4: {
                return Dimens.paddingXLarge;
            }

            case 5: {
                return Dimens.paddingXXLarge;
            }

            case 6: {
                return Dimens.paddingHuge;
            }
        }

        // default is no spacing
        return 0;
    }

    /**
     * To style the footer bar
     */
    public static void styleFooterBar(final FooterBar footerBar, final Model model) {

        // background
        LinearLayout mainLayout = (LinearLayout) footerBar.findViewById(R.id.FooterBarMainLayout);
        // Type 0 makes a blended footer background follow the layout's own size.
        applyBackgroundFill(model.getStyleSettings().getFooterBackground(), mainLayout, 0);

        // diagram action buttons
        Point2 backButtonPoint = model.getBackButtonFont();
        Point2 okButtonPoint = model.getOkButtonFont();

        // The back button text is aligned left with code 0 and the OK button text right with code
        // 1, each with its own model font.
        applyTextStyleWithGravity(footerBar.backButtonText, backButtonPoint, (byte) 0, backButtonPoint.color);
        applyTextStyleWithGravity(footerBar.okButtonText, okButtonPoint, (byte) 1, okButtonPoint.color);

        // separator
        final ColorPair separatorFillColors = model.getStyleSettings().getSeparatorFill();
        // The separator is styled at once with the plain fill pair; for alpha 2 the fill is
        // replaced after the first layout pass.
        footerBar.setSeparatorStyle(model.getStyleSettings().getFooterSeparatorStyle(), model.getFooterSeparatorStyle(), model.getFooterSeparatorWeight(), separatorFillColors, model.isFooterSeparatorVisible());

        // Alpha 2 means the separator color is blended with what is actually drawn behind the
        // footer, which can only be sampled after the views have been laid out and drawn.
        if (separatorFillColors.alpha == 2) {

            footerBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the drawing-cache capture runs only on
                    // the first layout pass and not on every later one.
                    footerBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // get current main content view
                    final View rootView = footerBar.getRootView();
                    // Enabling and building the drawing cache renders the root view into a bitmap
                    // that can be sampled; getDrawingCache can return null, in which case the
                    // separator keeps its first style.
                    rootView.setDrawingCacheEnabled(true);
                    rootView.buildDrawingCache();
                    final Bitmap bmp = rootView.getDrawingCache();

                    if (bmp != null) {

                        int headerHeight = footerBar.getHeight();
                        // The sampled row is the parent's height minus the footer's height, taken
                        // in the rightmost column of the root bitmap; example: a parent of 800 px
                        // and a footer of 56 px give row 744.
                        int footerMargin = ((View) footerBar.getParent()).getHeight() - headerHeight;

                        int pixel = bmp.getPixel(rootView.getWidth() - 1, footerMargin);

                        // The cache is disabled and the bitmap recycled as soon as the single
                        // pixel has been read.
                        rootView.setDrawingCacheEnabled(false);
                        bmp.recycle();

                        // BlendedColor combines the fill's first color with the sampled pixel
                        // using the pair's alpha code, and the separator is restyled with that
                        // result.
                        BlendedColor sepColor = new BlendedColor(separatorFillColors.getFirstColor(), pixel, separatorFillColors.alpha);
                        footerBar.setSeparatorStyle(model.getStyleSettings().getFooterSeparatorStyle(), model.getFooterSeparatorStyle(), model.getFooterSeparatorWeight(), sepColor, model.isFooterSeparatorVisible());
                    }
                }
            });
        }
    }

    /**
     * To apply the font, the gravity of the given alignment and the color defined in the Point2
     */
    public static void applyTextStyleWithGravity(TextView textView, Point2 point2, byte alignType, int lineHeight) {

        // Font first, then gravity, then color; the fourth argument is used as the text color only
        // when point2.color is -1.
        applyFontStyle(textView, point2);
        textView.setGravity(getGravityFromType(alignType));

        if (point2.color != -1) {

            textView.setTextColor(point2.color);

        } else {

            // use theme color as fallback
            textView.setTextColor(lineHeight);
        }
    }

    /**
     * To apply font, gravity and color to a text view
     */
    public static void applyTextStyle(TextView textView, Point2 point2) {
        // Alignment code 0 gives left, vertically centered text, and passing point2.color as the
        // fallback means the text color is always point2.color.
        applyTextStyleWithGravity(textView, point2, (byte) 0, point2.color);
    }

    /**
     * To apply font and color to a text view
     */
    public static void applyTextStyleWithColor(TextView textView, Point2 point2, int color) {

        // Works like applyTextStyleWithGravity without touching gravity; here the color argument
        // is a separate fallback, used when point2.color is -1.
        applyFontStyle(textView, point2);

        if (point2.color != -1) {

            textView.setTextColor(point2.color);

        } else {

            // use theme color as fallback
            textView.setTextColor(color);
        }
    }

    /**
     * To determine the gravity of the alignment and apply it to a linear layout
     */
    public static void setLinearGravity(LinearLayout linearLayout, byte alignType) {

        // Sets the gravity of the children inside the layout, not the layout's own position in its
        // parent: 0 left, 1 right, 2 centered, anything else left.
        switch (alignType) {
            case 0: {
                linearLayout.setGravity(Gravity.LEFT);

                break;
            }

            case 1: {
                linearLayout.setGravity(Gravity.RIGHT);

                break;
            }

            case 2: {
                linearLayout.setGravity(Gravity.CENTER);
                break;
            }

            default:
                linearLayout.setGravity(Gravity.LEFT);
        }
    }

    /**
     * To determine the gravity depending on the align type
     */
    public static int getGravityFromType(final byte alignType) {
        // The default label shares case 0, so any unknown code gives left and vertically centered;
        // 1 is right and vertically centered, and 2 centers both ways.
        switch (alignType) {
            default:
            case 0: {
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            }

            case 1: {
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            }

            case 2: {
                return Gravity.CENTER;
            }
        }
    }

    /**
     * To set the gravity of a text view from the align type
     */
    public static void setTextGravity(TextView textView, byte alignType) {
        int gravityOffset = getGravityFromType(alignType);
        textView.setGravity(gravityOffset);
    }

    /**
     * To set the margins for the button layout
     */
    public static void setLayoutMargins(LinearLayout.LayoutParams buttonLayout) {
        // Only the fields of the passed params are written, each side with its own section gap;
        // the caller still applies them to a view.
        buttonLayout.leftMargin = Dimens.sectionGap;
        buttonLayout.rightMargin = Dimens.sectionGapLarge;
        buttonLayout.topMargin = Dimens.sectionGapSmall;
        buttonLayout.bottomMargin = Dimens.sectionGapXLarge;
    }

    /**
     * To apply the default layout parameters
     */
    public static void setDefaultLayoutParams(View buttonLayout) {
        // Replaces any existing params with new wrap-content LinearLayout params, so earlier size,
        // weight, gravity and top and bottom margins are dropped.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.leftMargin = Dimens.sectionGap;
        params.rightMargin = Dimens.sectionGapLarge;
        buttonLayout.setLayoutParams(params);
    }

    /**
     * To create a custom background fill for decorative views
     *
     * @param bkgType background type used to create the correct shader
     */
    public static void applyBackgroundFill(final ColorPair bkgColorPair, final View view, final int bkgType) {
        // A null pair leaves the current background in place; a non-blended pair becomes a solid
        // background color.
        if (bkgColorPair != null) {
            if (bkgColorPair.isBlended()) {

                final int endColor = bkgColorPair.getSecondColor();
                final byte alpha = bkgColorPair.alpha;

                // The factory runs whenever the drawable is resized, recomputing the gradient for
                // the current bounds.
                ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

                    @Override
                    public Shader resize(int width, int height) {

                        Point start = null, end = null;
                        int startColor;

                        // bkgType 1 spans the gradient over the root view's width instead of the
                        // drawable's, so a view narrower than the root shows only its slice of the
                        // gradient.
                        if (bkgType == 1) {
                            width = view.getRootView().getWidth();
                        }

                        // Alpha 1 gives a left-to-right gradient and every other alpha a
                        // top-to-bottom one; example: width 400 and height 60 with alpha 0 run
                        // from (0,0) to (0,60).
                        if (alpha == 1) {
                            start = new Point(0, 0);
                            end = new Point(width, 0);

                        } else {
                            start = new Point(0, 0);
                            end = new Point(0, height);
                        }

                        if (bkgType == 2) { // Navigation bar
                            int lastBackgroundColor = SideBarView.lastBackgroundColor;
                            startColor = bkgColorPair.getFirstColor();

                        } else {
                            startColor = bkgColorPair.getFirstColor();
                        }
                        // With a null positions array the two colors are spread evenly between the
                        // end points, and CLAMP extends the end colors beyond them.
                        LinearGradient linearGradient = new LinearGradient(start.x, start.y, end.x, end.y, new int[]{startColor, endColor}, null, Shader.TileMode.CLAMP);
                        return linearGradient;
                    }
                };

                // paint drawable with a rectangle shape and the gradient shader
                PaintDrawable paintDrawable = new PaintDrawable();
                paintDrawable.setShape(new RectShape());
                paintDrawable.setShaderFactory(sf);
                view.setBackground(paintDrawable);

            } else {

                view.setBackgroundColor(bkgColorPair.getColor());
            }
        }
    }

    /**
     * To apply button style like font and background
     */
    public static void applyButtonStyle(View button, byte interactionType, int[] icon, Point2 point2, byte alignType, boolean isLog, int lineHeight) {
        // The height is only a minimum, so larger fonts can still make the button taller.
        button.setMinimumHeight(Dimens.buttonSize);
        // The four Dimens list paddings go into setPadding's left, top, right, bottom slots in
        // this order, the same call setInnerPadding makes.
        button.setPadding(Dimens.listPaddingStart, Dimens.listPaddingEnd, Dimens.listPaddingTop, Dimens.listPaddingBottom);

        // The state-dependent background comes from StyleDrawables for this interaction type, icon
        // and log flag.
        Drawable drawable = StyleDrawables.createShapeStates(interactionType, icon, isLog);
        button.setBackground(drawable);

        if (button instanceof Button) {

            applyTextStyleWithGravity((Button) button, point2, alignType, point2.color);

        } else if (button instanceof LinearLayout) {

            // A LinearLayout button must contain a TextView with id buttonText; that text is
            // styled, and the layout's content gravity follows the same alignment.
            TextView button2 = (TextView) button.findViewById(R.id.buttonText);
            applyTextStyleWithGravity(button2, point2, alignType, point2.color);

            ((LinearLayout) button).setGravity(getGravityFromType(alignType));
        }

        // colorActive comes from the lineHeight argument and colorNormal from point2.color.
        ColorStateList colorStateList = null;
        int colorNormal = point2.color;
        int colorActive = lineHeight;

        if (interactionType == 1) {

            int[][] states = new int[][]{new int[]{android.R.attr.state_pressed},

                    new int[]{android.R.attr.state_enabled},

                    new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},

                    new int[]{-android.R.attr.state_enabled},

                    new int[]{} // no state

            };

            // Colors line up with the state arrays by index; ColorStateList picks the first entry
            // whose states all match, so a pressed button gets colorActive and any other enabled
            // or disabled one gets colorNormal.
            int[] colors = new int[]{colorActive, colorNormal, colorActive, colorNormal, colorNormal};

            colorStateList = new ColorStateList(states, colors);

        } else {

            int[][] states = new int[][]{new int[]{android.R.attr.state_pressed},

                    new int[]{android.R.attr.state_enabled},

                    new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},

                    new int[]{-android.R.attr.state_enabled},

                    new int[]{} // no state

            };

            int[] colors = new int[]{colorActive, colorNormal, colorActive, colorNormal, colorNormal};

            colorStateList = new ColorStateList(states, colors);
        }


        if (button instanceof Button) {
            // Only with isLog true does the text follow the pressed state; otherwise it is fixed
            // to point2.color.
            if (isLog) {
                ((Button) button).setTextColor(colorStateList);
            } else {
                ((Button) button).setTextColor(colorNormal);
            }

        } else if (button instanceof LinearLayout) {

            TextView button2 = (TextView) button.findViewById(R.id.buttonText);
            if (isLog) {
                button2.setTextColor(colorStateList);
            } else {
                button2.setTextColor(colorNormal);
            }
        }
    }

    /**
     * To apply button style with state dependent text colors
     */
    public static void applyButtonStyleDefault(Button button, byte interactionType, int[] icon, Point2 point2, byte alignType, int lineHeight) {
        // Always passes isLog true, so the button text switches to the lineHeight color while
        // pressed.
        applyButtonStyle(button, interactionType, icon, point2, alignType, true, lineHeight);
    }

    /**
     * To apply font from Point2 to a text view
     */
    public static void applyFontStyle(TextView view, Point2 point2) {
        // The typeface comes from point2.x and the size from point2.y through SplashScreenConfig,
        // applied as dip. The hint is read first and set again afterwards, so the same hint is
        // reapplied after the style change.
        view.setTypeface(createTypeface(point2));
        CharSequence hint = view.getHint();
        float px = SplashScreenConfig.getTextSize(point2.y);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, px);
        view.setHint(hint);
    }

    /**
     * To create the typeface for a style
     */
    public static Typeface createTypeface(Point2 point2) {
        // point2.x codes: 1 bold, 2 italic, 3 bold italic, any other normal. TextMetrics.typeface
        // is the base family when set; otherwise the default family in that style is used.
        Typeface checkedTypeface = null;

        switch (point2.x) {
            case 1: {
                if (TextMetrics.typeface != null) {
                    checkedTypeface = Typeface.create(TextMetrics.typeface, Typeface.BOLD);
                } else {
                    checkedTypeface = Typeface.create(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                }
                break;
            }

            case 2: {
                if (TextMetrics.typeface != null) {
                    checkedTypeface = Typeface.create(TextMetrics.typeface, Typeface.ITALIC);
                } else {
                    checkedTypeface = Typeface.create(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
                }
                break;
            }

            case 3: {
                if (TextMetrics.typeface != null) {
                    checkedTypeface = Typeface.create(TextMetrics.typeface, Typeface.BOLD_ITALIC);
                } else {
                    checkedTypeface = Typeface.create(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC), Typeface.BOLD_ITALIC);
                }
                break;
            }

            default:
                if (TextMetrics.typeface != null) {
                    checkedTypeface = Typeface.create(TextMetrics.typeface, Typeface.NORMAL);
                } else {
                    checkedTypeface = Typeface.create(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
                }
        }

        return checkedTypeface;
    }

    /**
     * To determine the typeface. If there's no default typeface,
     * return a Typeface.DEFAULT or else return TextMetrics.typeface
     */
    public static Typeface getDefaultTypeface() {
        return TextMetrics.typeface == null ? Typeface.DEFAULT : TextMetrics.typeface;
    }

    /**
     * To apply the scroll bar style from the model settings
     */
    public static void applyScrollbarStyleFromSettings(View deviceThemeStatusText, Model paddings) {
        // Only ScrollViews are styled; the Model parameter supplies the visibility flag and the
        // scroll bar color from its style settings.
        if (deviceThemeStatusText != null && deviceThemeStatusText instanceof ScrollView && paddings != null) {
            boolean isScrollBarVisibility = paddings.isScrollbarVisible();
            int scrollBarColor = paddings.getStyleSettings().getScrollbarColor();
            applyScrollbarStyle(deviceThemeStatusText, isScrollBarVisibility, scrollBarColor);
        }
    }

    /**
     * To apply fading and color of the scroll bar
     */
    public static void applyScrollbarStyle(View scrollText, boolean scrollHide, int scrollColor) {
        if (scrollText != null && scrollText instanceof ScrollView) {
            // A true flag disables fading, so the bar stays on screen; false lets it fade once
            // scrolling stops.
            scrollText.setScrollbarFadingEnabled(!scrollHide);

            // Color 0 leaves the scroll bar drawable untouched; any other value recolors the
            // drawable loaded for the custom vertical scrollbar resource.
            if (scrollColor != 0) {
                GradientDrawable gradientDrawable = (GradientDrawable) DrawableLoader.getDrawable(scrollText.getContext(), R.drawable.custom_vertical_scrollbar_drawable);
                gradientDrawable.setColor(scrollColor);
            }
        }
    }

    /**
     * To set an EditText focusable
     */
    public static void setEditTextFocusable(EditText inputTextField, boolean focused) {
        // All three are switched together, so with false the field takes focus neither by key nor
        // by touch and shows no cursor.
        inputTextField.setFocusable(focused);
        inputTextField.setFocusableInTouchMode(focused);
        inputTextField.setCursorVisible(focused);
    }

    /**
     * To set a styled hint and its color on an EditText
     */
    public static void setHintWithStyle(String hintText, int defaultColor, EditText editText, Point2 style) {
        // A hint that StringUtils2 reports empty becomes an empty string, so StyledHint always
        // gets text.
        if (StringUtils2.isEmpty(hintText)) {
            hintText = "";
        }

        // The hint keeps the field's current typeface family and only changes its style.
        Typeface typeface = editText.getTypeface();
        int styleTypeface = Typeface.ITALIC;

        if (style != null) {
            // Without a style the hint is italic; style.x 0 is normal, 1 bold, 3 bold italic, and
            // any other value, 2 included, italic.
            switch (style.x) {
                case 0: {
                    styleTypeface = Typeface.NORMAL;
                    break;
                }

                case 1: {
                    styleTypeface = Typeface.BOLD;
                    break;
                }

                case 3: {
                    styleTypeface = Typeface.BOLD_ITALIC;
                    break;
                }

                default: {
                    styleTypeface = Typeface.ITALIC;
                }
            }
        }

        // With a style, the dp size is converted to pixels with the system display density, e.g.
        // size 14 at density 2.0 gives 28 px; without one, the field's current size, already in
        // pixels, is used.
        float textSize = style != null
                ? SplashScreenConfig.getTextSize(style.y) * Resources.getSystem().getDisplayMetrics().density
                : editText.getTextSize();

        // Style and size are boxed for the StyledHint constructor; the hint color is set
        // separately on the field.
        StyledHint hint = new StyledHint(typeface, hintText, Integer.valueOf(styleTypeface), Float.valueOf(textSize));
        editText.setHint(hint);
        editText.setHintTextColor(defaultColor);
    }

    /**
     * To set a dialog scroll bar style
     */
    public static void applyDialogScrollbarStyleFromSettings(View scrollLayout, ThemeProvider theme) {
        // Visibility comes from theme.isEnabled() and the color from the theme's dialog metrics;
        // the instanceof test also rejects a null view.
        if (scrollLayout instanceof ScrollView && theme != null) {
            boolean isScrollBarVisibility = theme.isEnabled();
            int scrollBarColor = theme.getMetrics().getDialogScrollbarColor();
            applyDialogScrollbarStyle(scrollLayout, isScrollBarVisibility, scrollBarColor);
        }
    }

    /**
     * To apply fading and color of the dialog scroll bar
     */
    public static void applyDialogScrollbarStyle(View scrollText, boolean scrollHide, int scrollColor) {
        if (scrollText != null && scrollText instanceof ScrollView) {
            scrollText.setScrollbarFadingEnabled(!scrollHide);

            if (scrollColor != 0) {
                // Same steps as applyScrollbarStyle, but the dialog scrollbar drawable resource is
                // recolored.
                GradientDrawable gradientDrawable = (GradientDrawable) DrawableLoader.getDrawable(scrollText.getContext(), R.drawable.custom_dialog_vertical_scrollbar_drawable);
                gradientDrawable.setColor(scrollColor);
            }
        }
    }

    /**
     * To apply a given keyboard action
     */
    public static void setImeAction(final EditText inputTextField, int selectedImeAction) {
        // Localized labels need the translator from the ClientProxy singleton; without it, or with
        // a null field, nothing changes.
        Translator translator = ClientProxy.getInstance().helper;
        if (inputTextField != null && translator != null) {
            // Only NEXT and DONE are handled; any other action leaves the field's IME options and
            // label as they are.
            switch (selectedImeAction) {
                case EditorInfo.IME_ACTION_NEXT: {
                    inputTextField.setImeActionLabel(translator.getText("input-next"), EditorInfo.IME_ACTION_NEXT);
                    inputTextField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    break;
                }

                case EditorInfo.IME_ACTION_DONE: {
                    inputTextField.setImeActionLabel(translator.getText("input-done"), EditorInfo.IME_ACTION_DONE);
                    inputTextField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    break;
                }
            }
        }
    }

    /**
     * To set the linear layout gravity
     */
    public static void setGravityFromTypes(LinearLayout.LayoutParams params, byte gravity, byte gravityVertical) {
        // Horizontal codes: 1 right, 2 centered, anything else left. Vertical codes: 0 centered, 1
        // top, anything else bottom. Example: gravity 2 with vertical 1 gives CENTER_HORIZONTAL |
        // TOP.
        int align = 0;
        switch (gravity) {
            case 1:
                align = Gravity.RIGHT;
                break;

            case 2:
                align = Gravity.CENTER_HORIZONTAL;
                break;

            default:
                align = Gravity.LEFT;
        }

        switch (gravityVertical) {
            case 0:
                align |= Gravity.CENTER_VERTICAL;
                break;

            case 1:
                align |= Gravity.TOP;
                break;

            default:
                align |= Gravity.BOTTOM;
        }

        // Only the params are updated; the caller still applies them to a view.
        params.gravity = align;
    }

    /**
     * To set the default padding for the list item
     */
    public static void setInnerPadding(View mListItem) {
        mListItem.setPadding(Dimens.listPaddingStart, Dimens.listPaddingEnd, Dimens.listPaddingTop, Dimens.listPaddingBottom);
    }

    /**
     * To set the default padding for the view layout
     */
    public static void setOuterPadding(View mScrollViewSubBarLayout) {
        // Section gaps go into the left, top, right and bottom slots as sectionGap,
        // sectionGapSmall, sectionGapLarge and sectionGapXLarge, the same values setLayoutMargins
        // writes as margins.
        mScrollViewSubBarLayout.setPadding(Dimens.sectionGap, Dimens.sectionGapSmall, Dimens.sectionGapLarge, Dimens.sectionGapXLarge);
    }
}
