/*
 * Builds Android drawables and views for the app's screens: StateListDrawables that swap shapes,
 * bitmaps or GradientDrawable text-field borders by view state, a triangle bitmap, bordered bitmap
 * copies, and layouts built in code or inflated through Logger.inflate. All methods are static and
 * keep no state between calls. Several take their Resources or Context from
 * ClientProxy.getInstance().host instead of a parameter, so that host must be set before they run.
 * Colours come from StyleState, MetricsSource or ValueProvider getters, and stroke widths come
 * from Dimens and TextMetrics. Every state list depends on StateListDrawable using the first entry
 * whose state spec matches, so the order of the addState calls decides what each view shows.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.client.ClientMainActivity;
import app.client.ClientProxy;
import app.client.DrawableLoader;
import app.imaging.BitmapUtils;
import events.Model;
import app.style.MetricsSource;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import logging.Logger;

/**
 * Factory methods for state drawables and standard layouts.
 */
public class StyleDrawables {

	/**
	 * Builds a vertical LinearLayout that fills its parent's width and wraps its height, and tags
	 * it with a fixed content description string.
	 */
	public static ViewGroup createMainLayout(Context context) {
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setContentDescription("ComplexMainLinearLayout");
		return mainLayout;
	}

    /**
     * Draws a filled triangle into a square bitmap, optionally rotated by 90 degrees.
     */
    public static BitmapDrawable createTriangleDrawable(Context context, boolean startFromLeft, int size, int color) {
        // The bitmap is size by size pixels, so size must be positive or Bitmap.createBitmap
        // throws.
        Bitmap background = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        paint.setColor(color);

        // Vertices for size 24: top (9,8), left (9,16), right (15,12). The edge from top to left
        // is vertical, so the triangle points right, and its box runs from 3/8 to 5/8 of the width
        // and from 1/3 to 2/3 of the height.
        PointF top = new PointF((3.0f * (float)size / 8.0f), (float)size / 3.0f);
        PointF left = new PointF(top.x, top.y + (float)size / 3.0f);
        PointF right = new PointF(top.x + (float)size / 4.0f, top.y + (float)size / 6.0f);
        Path path = new Path();
        path.moveTo(top.x, top.y);
        path.lineTo(left.x, left.y);
        path.lineTo(right.x, right.y);
        path.lineTo(top.x, top.y);
        path.close();
        canvas.drawPath(path, paint);

        // A positive postRotate turns the image clockwise on screen, so the right-pointing
        // triangle ends up pointing down.
        if (startFromLeft) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            // The source is square, so the rotated copy stays size by size. Passing true filters
            // the pixels while they are resampled.
            Bitmap scaledBitmap = Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), matrix, true);
            return new BitmapDrawable(context.getResources(), scaledBitmap);
        } else {
            return new BitmapDrawable(context.getResources(), background);
        }
    }

	/**
	 * Creates a vertical layout that takes focus before its descendants.
	 */
	public static ViewGroup createNoFocusLayout(Context context) {
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// With FOCUS_BEFORE_DESCENDANTS the group itself is offered focus before any of its
		// children.
		mainLayout.setDescendantFocusability(LinearLayout.FOCUS_BEFORE_DESCENDANTS);
		return mainLayout;
	}

    /**
     * Returns a mutable copy of the bitmap with a border drawn around its edges.
     */
    public static Bitmap addBorder(Bitmap original, int color, float borderWidth) {
        // Draws on a mutable copy in the same config, so the bitmap the caller passed in is never
        // changed.
        Bitmap bitmap = original.copy(BitmapUtils.getConfig(original), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(borderWidth);
        // The stroke is centred on the bitmap's outer edges, so only about half of borderWidth
        // falls inside. A width of 4 shows roughly 2 pixels along each side.
        canvas.drawRect(new RectF(0, 0, original.getWidth(), original.getHeight()),
                paint);
        return bitmap;
    }

	/**
	 * Same as createShapeStates with focusable set to true, which gives the four focus and press
	 * entries.
	 */
	public static StateListDrawable createDefaultShapeStates(byte style, int[] colors) {
		return createShapeStates(style, colors, true);
	}
    /**
     * @param focusable
     *            If <code>false</code>, one shape with the lowest state is
     *            returned.
     */
    public static StateListDrawable createShapeStates(byte style, int[] colors, boolean focusable) {
        // colors needs at least two entries. colors[0] fills the normal and disabled shapes, and
        // colors[1] fills the selected and pressed ones.
        StateListDrawable states = new StateListDrawable();
        // The (int) cast cuts the 2dp value down to whole pixels, so 3.0 stays 3 and 5.25 becomes
        // 5, before it is stored as a float stroke width.
        float stroke = (int) ScreenUtils.dpToPx(2);
        ShapeDrawable normalShape = new ShapeDrawable(new RectShape());
        normalShape.getPaint().setColor(colors[0]);

        ShapeDrawable selectedShape = new ShapeDrawable(new RectShape());
        selectedShape.getPaint().setColor(colors[1]);

        ShapeDrawable pressedShape = new ShapeDrawable(new RectShape());
        pressedShape.getPaint().setColor(colors[1]);

        ShapeDrawable disabledShape = new ShapeDrawable(new RectShape());
        disabledShape.getPaint().setColor(colors[0]);

        // style 1 draws only the outline of the unfocused shapes
        if (style != 1) {
            normalShape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            normalShape.getPaint().setStrokeWidth(stroke);

            disabledShape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            disabledShape.getPaint().setStrokeWidth(stroke);
        } else {
            normalShape.getPaint().setStyle(Paint.Style.STROKE);
            normalShape.getPaint().setStrokeWidth(stroke);

            disabledShape.getPaint().setStyle(Paint.Style.STROKE);
            disabledShape.getPaint().setStrokeWidth(stroke);
        }

        selectedShape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        selectedShape.getPaint().setStrokeWidth(stroke);

        pressedShape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        pressedShape.getPaint().setStrokeWidth(stroke);

        // The four specs cover every mix of focused and pressed. Neither shows normalShape, both
        // show selectedShape, focused alone shows pressedShape, and pressed alone shows
        // selectedShape. Both colors[1] shapes use the same paint settings.
        if (focusable) {
            states.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed}, normalShape);
            states.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, selectedShape);
            states.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, pressedShape);
            states.addState(new int[]{android.R.attr.state_pressed}, selectedShape);
        } else {
            // The empty spec matches any state, so a non-focusable view always draws the single
            // disabledShape.
            states.addState(new int[0], disabledShape);
        }
        return states;
    }


	/**
	 * Resources come from the ClientProxy host, not from a caller's Context.
	 */
	public static StateListDrawable createBitmapStates(Bitmap normal, Bitmap pressed) {
		StateListDrawable dr = new StateListDrawable();
		ClientProxy clientProxy = ClientProxy.getInstance();
		Resources res = clientProxy.host.getResources();
		Drawable normalDrawable = new BitmapDrawable(res, normal);
		Drawable pressedDrawable = new BitmapDrawable(res, pressed);
		// The first matching entry wins, so the pressed flag picks between the two bitmaps: not
		// pressed shows normal, pressed shows pressed.
		dr.addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);
		dr.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		dr.addState(new int[] { android.R.attr.state_focused }, pressedDrawable);
		dr.addState(new int[0], normalDrawable);
		return dr;
	}

	/**
	 * The loader getters must return Bitmaps, otherwise the casts throw ClassCastException.
	 * forTable switches every image to its table variant. touchFriendly chooses between the two
	 * state layouts, and borderNeeded only affects the touch-friendly layout.
	 */
	public static StateListDrawable createSelectableBitmapStates(boolean borderNeeded, ValueProvider loader, StyleState theme, boolean touchFriendly, boolean forTable) {
		StateListDrawable dr = new StateListDrawable();
		// theme.getWeight() is used as the border colour for all three bordered copies.
		int borderColor = theme.getWeight();

		ClientProxy clientProxy = ClientProxy.getInstance();
		Resources res = clientProxy.host.getResources();
        Bitmap normal = !forTable ? (Bitmap) loader.getOptionImage(false) : (Bitmap) loader.getTableOptionImage(false);
		Bitmap selected = !forTable ? (Bitmap) loader.getOptionImage(true) : (Bitmap) loader.getTableOptionImage(true);
		Bitmap disabledNormal = !forTable ? (Bitmap) loader.getSelectedOptionImage() : (Bitmap) loader.getSelectedTableOptionImage();
        Bitmap disabledSelected = !forTable ? (Bitmap) loader.getCompactOptionImage(false) : (Bitmap) loader.getCompactTableOptionImage(false);
		Bitmap disabledSelectedTouchFriendly = !forTable ? (Bitmap) loader.getCompactOptionImage(true) : (Bitmap) loader.getCompactTableOptionImage(true);

		// addBorder returns a new bitmap each time, so this creates three bordered copies, of the
		// normal, selected and selected-option images. The loader's bitmaps stay unbordered.
		float borderWidth = Dimens.borderWidth;
		Bitmap normalBitmap = addBorder(normal, borderColor, borderWidth);
		Bitmap disabledNormalBitmap = addBorder(disabledNormal, borderColor, borderWidth);
		Bitmap selectedBitmap = addBorder(selected, borderColor, borderWidth);

		Drawable normalDrawable = new BitmapDrawable(res, normalBitmap);
		Drawable disabledNormalDrawable = new BitmapDrawable(res, disabledNormalBitmap);
		Drawable selectedDrawable = new BitmapDrawable(res, selectedBitmap);
		// The Raw drawables wrap the loader's bitmaps directly, with no border.
		Drawable disabledNormalDrawableRaw = new BitmapDrawable(res, normal);
		Drawable selectedDrawableRaw = new BitmapDrawable(res, selected);
		Drawable disabledNormalDrawableRaw2 = new BitmapDrawable(res, disabledNormal);

		Drawable disabledSelectedDrawableRawInput = new BitmapDrawable(res, disabledSelected);
		Drawable disabledSelectedDrawableRaw = new BitmapDrawable(res, disabledSelectedTouchFriendly);

        // Every entry in this branch requires state_enabled, so a disabled view matches none of
        // them and the list draws no image. The window-unfocused entries come first, so a view in
        // an unfocused window shows the plain image for its selection state, whatever its focus or
        // press state.
        if(touchFriendly) {
            dr.addState(new int[] { android.R.attr.state_selected, -android.R.attr.state_window_focused, android.R.attr.state_enabled }, disabledNormalDrawableRaw2);
            dr.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_window_focused, android.R.attr.state_enabled }, disabledNormalDrawableRaw);

            // Focused and pressed together shows the selected image (getOptionImage(true))
            // whatever the selection, bordered only when borderNeeded.
            if (borderNeeded) {
                dr.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled }, selectedDrawable);
                dr.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled }, selectedDrawable);
            } else {
                dr.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled }, selectedDrawableRaw);
                dr.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_enabled }, selectedDrawableRaw);
            }
            // Pressed without focus always shows the unbordered selected image.
            dr.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed, android.R.attr.state_enabled}, selectedDrawableRaw);
            dr.addState(new int[]{-android.R.attr.state_selected, android.R.attr.state_pressed, android.R.attr.state_enabled}, selectedDrawableRaw);
            // Focused without press shows the selected-option image when selected and the normal
            // image when not. These are bordered only when borderNeeded.
            if (borderNeeded) {
                dr.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_enabled }, disabledNormalDrawable);
                dr.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_enabled }, normalDrawable);
            } else {
                dr.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_enabled }, disabledNormalDrawableRaw2);
                dr.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_focused, android.R.attr.state_enabled }, disabledNormalDrawableRaw);
            }
            // Fallback for an enabled view that is neither focused nor pressed: the
            // selected-option image if selected, otherwise the normal image.
            dr.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_enabled }, disabledNormalDrawableRaw2);
            dr.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_enabled }, disabledNormalDrawableRaw);
        } else {
            // Only selection matters here: selected shows the compact image from
            // getCompactOptionImage(true), unselected shows the one from
            // getCompactOptionImage(false). The later pair repeats the window-unfocused pair and
            // matches every remaining state.
            dr.addState(new int[] { android.R.attr.state_selected, -android.R.attr.state_window_focused }, disabledSelectedDrawableRaw);
            dr.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_window_focused }, disabledSelectedDrawableRawInput);
            dr.addState(new int[] { android.R.attr.state_selected }, disabledSelectedDrawableRaw);
            dr.addState(new int[] { -android.R.attr.state_selected }, disabledSelectedDrawableRawInput);
        }
		return dr;
	}

	public static StateListDrawable createTextFieldStates(Context context, MetricsSource source, boolean invalid) {
		StateListDrawable stateList = new StateListDrawable();

		// mutate() gives each loaded GradientDrawable its own state, so setStroke does not change
		// other drawables loaded from the same resource.
		GradientDrawable borderNormal = (GradientDrawable) DrawableLoader.loadDrawable(context, R.drawable.textfield_zenlaro_default).mutate();
		// Normal and disabled borders use minDividerHeight with source.getPhase(). The selected,
		// pressed and disabled-selected borders use minDividerWeight with source.getBrightness().
		borderNormal.setStroke(TextMetrics.minDividerHeight, source.getPhase());
		GradientDrawable borderSelected = (GradientDrawable) DrawableLoader.loadDrawable(context, R.drawable.textfield_zenlaro_selected).mutate();
		borderSelected.setStroke(TextMetrics.minDividerWeight, source.getBrightness());
		GradientDrawable borderDisabled = (GradientDrawable) DrawableLoader.loadDrawable(context, R.drawable.textfield_zenlaro_disabled).mutate();
		borderDisabled.setStroke(TextMetrics.minDividerHeight, source.getPhase());
		GradientDrawable borderPressed = (GradientDrawable) DrawableLoader.loadDrawable(context, R.drawable.textfield_zenlaro_pressed).mutate();
		borderPressed.setStroke(TextMetrics.minDividerWeight, source.getBrightness());
		GradientDrawable borderDisabledSelected = (GradientDrawable) DrawableLoader.loadDrawable(context, R.drawable.textfield_zenlaro_disabled_selected).mutate();
		borderDisabledSelected.setStroke(TextMetrics.minDividerWeight, source.getBrightness());

		// Trace when invalid is true, for an enabled, focused, unpressed view in a focused window:
		// the two window entries fail, the pressed entry fails, and the enabled+focused entry
		// matches, giving borderSelected.
		if (invalid) {
			stateList.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, borderNormal);
			stateList.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, borderDisabled);
			stateList.addState(new int[] { android.R.attr.state_pressed }, borderPressed);
			stateList.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, borderSelected);
			stateList.addState(new int[] { android.R.attr.state_enabled }, borderNormal);
			// Reached only by a focused view that is not enabled, because the enabled+focused
			// entry above catches the enabled case.
			stateList.addState(new int[] { android.R.attr.state_focused }, borderDisabledSelected);
			stateList.addState(new int[0], borderDisabled);
		} else {
			stateList.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, borderDisabled);
			stateList.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, borderDisabled);
			stateList.addState(new int[] { android.R.attr.state_pressed }, borderDisabled);
			stateList.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, borderDisabledSelected);
			stateList.addState(new int[] { android.R.attr.state_enabled }, borderDisabled);
			stateList.addState(new int[] { android.R.attr.state_focused }, borderDisabledSelected);
			stateList.addState(new int[0], borderDisabled);
		}
		return stateList;
	}

	public static StateListDrawable createTextFieldBackground(StyleState theme, boolean hasBgColor, int bgColor, boolean filledContentEnabledState) {

        ClientProxy proxy = ClientProxy.getInstance();
        // The drawables are loaded through the ClientProxy host activity, so it must be set before
        // this is called.
        ClientMainActivity appContext = proxy.host;
		StateListDrawable stateList = new StateListDrawable();
		GradientDrawable normal = (GradientDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_default).mutate();
		// Normal and disabled borders use minDividerHeight with theme.getEndY(). The selected,
		// pressed and disabled-selected ones use minDividerWeight with theme.getWeight().
		normal.setStroke(TextMetrics.minDividerHeight, theme.getEndY());
		// Without hasBgColor the fill from the drawable resource is kept and bgColor is ignored.
		if (hasBgColor) {
			normal.setColor(bgColor);
		}
		GradientDrawable selected = (GradientDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_selected).mutate();
		selected.setStroke(TextMetrics.minDividerWeight, theme.getWeight());
		if (hasBgColor) {
			selected.setColor(bgColor);
		}
		GradientDrawable disabled = (GradientDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_disabled).mutate();
		disabled.setStroke(TextMetrics.minDividerHeight, theme.getEndY());
		if (hasBgColor) {
			disabled.setColor(bgColor);
		}
		GradientDrawable pressed = (GradientDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_pressed).mutate();
		pressed.setStroke(TextMetrics.minDividerWeight, theme.getWeight());
		pressed.setStroke(TextMetrics.minDividerWeight, theme.getWeight());
		if (hasBgColor) {
			pressed.setColor(bgColor);
		}
		GradientDrawable disabledSelected = (GradientDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_disabled_selected).mutate();
		disabledSelected.setStroke(TextMetrics.minDividerWeight, theme.getWeight());
		if (hasBgColor) {
			disabledSelected.setColor(bgColor);
		}
		// When both flags are false, only the disabled and disabledSelected looks appear: a
		// focused view in a focused window shows disabledSelected, and every other state shows
		// disabled.
		if (!filledContentEnabledState && !hasBgColor) {
			stateList.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, disabled);
			stateList.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabled);
			stateList.addState(new int[] { android.R.attr.state_pressed }, disabled);
			stateList.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, disabledSelected);
			stateList.addState(new int[] { android.R.attr.state_enabled }, disabled);
			stateList.addState(new int[] { android.R.attr.state_focused }, disabledSelected);
			stateList.addState(new int[0], disabled);
		} else {
			stateList.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, normal);
			stateList.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabled);
			stateList.addState(new int[] { android.R.attr.state_pressed }, pressed);
			stateList.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, selected);
			stateList.addState(new int[] { android.R.attr.state_enabled }, normal);
			stateList.addState(new int[] { android.R.attr.state_focused }, disabledSelected);
			stateList.addState(new int[0], disabled);
		}
		return stateList;
	}

	public static StateListDrawable createInvalidTextFieldBackground(StyleState theme, boolean hasBgColor, int bgColor, boolean filledContentEnabledState) {
        ClientProxy proxy = ClientProxy.getInstance();
        ClientMainActivity appContext = proxy.host;

		StateListDrawable stateList = new StateListDrawable();
		// Each resource must be a LayerDrawable whose layer 0 and layer 1 are GradientDrawables,
		// otherwise the casts throw. Mutating the LayerDrawable also mutates its layers, so the
		// colour changes below stay local to this list.
		LayerDrawable normal = (LayerDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_default_invalid).mutate();
		GradientDrawable normalFill = (GradientDrawable) normal.getDrawable(0);
		GradientDrawable normalBorder = (GradientDrawable) normal.getDrawable(1);
		// Every fill layer takes theme.getMaxWidth() as its colour. Border strokes use
		// theme.getEndY() or theme.getMaxWidth(), depending on the state.
		normalFill.setColor(theme.getMaxWidth());
		normalFill.setStroke(TextMetrics.minDividerHeight, theme.getEndY());
		normalBorder.setStroke(TextMetrics.minDividerHeight, theme.getEndY());
		// bgColor only recolours the fill of the border layer (layer 1). Layer 0 keeps
		// theme.getMaxWidth().
		if (hasBgColor)
			normalBorder.setColor(bgColor);

		LayerDrawable selected = (LayerDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_selected_invalid).mutate();
		GradientDrawable selectedFill = (GradientDrawable) selected.getDrawable(0);
		GradientDrawable selectedBorder = (GradientDrawable) selected.getDrawable(1);
		selectedFill.setColor(theme.getMaxWidth());
		selectedFill.setStroke(TextMetrics.minDividerWeight, theme.getMaxWidth());
		selectedBorder.setStroke(TextMetrics.minDividerWeight, theme.getMaxWidth());
		if (hasBgColor)
			selectedBorder.setColor(bgColor);

		LayerDrawable disabled = (LayerDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_disabled_invalid).mutate();
		GradientDrawable disabledFill = (GradientDrawable) disabled.getDrawable(0);
		GradientDrawable disabledBorder = (GradientDrawable) disabled.getDrawable(1);
		disabledFill.setColor(theme.getMaxWidth());
		disabledFill.setStroke(TextMetrics.minDividerHeight, theme.getMaxWidth());
		disabledBorder.setStroke(TextMetrics.minDividerHeight, theme.getEndY());
		if (hasBgColor)
			disabledBorder.setColor(bgColor);

		LayerDrawable pressed = (LayerDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_pressed_invalid).mutate();
		GradientDrawable pressedFill = (GradientDrawable) pressed.getDrawable(0);
		GradientDrawable pressedBorder = (GradientDrawable) pressed.getDrawable(1);
		pressedFill.setColor(theme.getMaxWidth());
		pressedFill.setStroke(TextMetrics.minDividerWeight, theme.getMaxWidth());
		pressedBorder.setStroke(TextMetrics.minDividerWeight, theme.getMaxWidth());
		if (hasBgColor)
			pressedBorder.setColor(bgColor);

		LayerDrawable disabledSelected = (LayerDrawable) DrawableLoader.loadDrawable(appContext, R.drawable.textfield_zenlaro_disabled_selected_invalid).mutate();
		GradientDrawable disabledSelectedFill = (GradientDrawable) disabledSelected.getDrawable(0);
		GradientDrawable disabledSelectedBorder = (GradientDrawable) disabledSelected.getDrawable(1);
		disabledSelectedFill.setColor(theme.getMaxWidth());
		disabledSelectedFill.setStroke(TextMetrics.minDividerWeight, theme.getMaxWidth());
		disabledSelectedBorder.setStroke(TextMetrics.minDividerWeight, theme.getEndY());
		if (hasBgColor)
			disabledSelectedBorder.setColor(bgColor);

		// Uses the same entry order and flag rule as createTextFieldBackground, only with the
		// layered drawables.
		if (!filledContentEnabledState && !hasBgColor) {
			stateList.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, disabled);
			stateList.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabled);
			stateList.addState(new int[] { android.R.attr.state_pressed }, disabled);
			stateList.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, disabledSelected);
			stateList.addState(new int[] { android.R.attr.state_enabled }, disabled);
			stateList.addState(new int[] { android.R.attr.state_focused }, disabledSelected);
			stateList.addState(new int[0], disabled);
		} else {
			stateList.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, normal);
			stateList.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, disabled);
			stateList.addState(new int[] { android.R.attr.state_pressed }, pressed);
			stateList.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, selected);
			stateList.addState(new int[] { android.R.attr.state_enabled }, normal);
			stateList.addState(new int[] { android.R.attr.state_focused }, disabledSelected);
			stateList.addState(new int[0], disabled);
		}
		return stateList;
	}

	/**
	 * The weight argument is used as a colour: it fills the focused, pressed and selected look.
	 */
	public static StateListDrawable createButtonBackground(int color, int weight, boolean touchFriendly) {
		GradientDrawable backgroundNormal = new GradientDrawable();
		// Touch-friendly buttons have a transparent resting background, so the colour argument is
		// not used for them.
		if (touchFriendly) {
			backgroundNormal.setColor(Color.TRANSPARENT);
		} else {
			backgroundNormal.setColor(color);
		}
		GradientDrawable backgroundFocused = new GradientDrawable();
		backgroundFocused.setColor(weight);

		StateListDrawable backgroundStates = new StateListDrawable();

		// Focused comes first, so any focused view shows the weight colour whatever its press or
		// selection state.
		backgroundStates.addState(new int[] { android.R.attr.state_focused }, backgroundFocused);
		backgroundStates.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected }, backgroundNormal);
		// Trace for a pressed and selected view that is not focused: the focused entry fails, the
		// not-pressed entry fails, and this one matches, giving backgroundFocused.
		backgroundStates.addState(new int[] { android.R.attr.state_pressed }, backgroundFocused);
		backgroundStates.addState(new int[] { android.R.attr.state_selected, -android.R.attr.state_pressed }, backgroundFocused);
		backgroundStates.addState(new int[0], backgroundNormal);

		return backgroundStates;
	}

	public static StateListDrawable createPressedBitmapStates(Context context, Bitmap normal, Bitmap pressed) {
		StateListDrawable stateList = new StateListDrawable();

		Drawable normalDrawable = new BitmapDrawable(context.getResources(), normal);
		Drawable pressedDrawable = new BitmapDrawable(context.getResources(), pressed);

		// The pressed entry must come before the empty spec, because the empty spec matches every
		// state.
		stateList.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		stateList.addState(new int[0], normalDrawable);

		return stateList;
	}

	public static StateListDrawable createIconStates(Context context, ValueProvider loader, boolean swap) {

		StateListDrawable stateList = new StateListDrawable();

		Resources resources = context.getResources();
		Drawable normalDrawable;
		Drawable pressedDrawable;
		Drawable selectedDrawable;

		Bitmap normalSrc = null, pressedSrc = null, selectedSrc = null;

		// swap takes all three images from the alternate icon getters instead of the regular ones.
		normalSrc = !swap ? (Bitmap) loader.getIconImage(false) : (Bitmap) loader.getAlternateIconImage(false);
		pressedSrc = !swap ? (Bitmap) loader.getIconImage(true) : (Bitmap) loader.getAlternateIconImage(true);
		selectedSrc = !swap ? (Bitmap) loader.getSelectedIconImage() : (Bitmap) loader.getSelectedAlternateIconImage();

		normalDrawable = new BitmapDrawable(resources, normalSrc);
		pressedDrawable = new BitmapDrawable(resources, pressedSrc);
		selectedDrawable = new BitmapDrawable(resources, selectedSrc);

		// Pressed is checked before selected, so a view that is both shows the pressed icon.
		stateList.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		stateList.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
		stateList.addState(new int[0], normalDrawable);
		return stateList;

	}

    public static LinearLayout createCellLayout() {
        // Inflates a new view on each call. The layout's root must be a LinearLayout for the cast
        // to succeed.
        return (LinearLayout) Logger.inflate(R.layout.synevel_complex_screen_cell_linear_layout_no_padding, null);
    }

    public static ScrollView createContentScrollView(Model model) {
        ScrollView scrollView = (ScrollView) Logger.inflate(R.layout.synevel_complex_screen_content_scrollview, null);
        // The scrollbar look is applied from the settings held in model after inflating.
        ViewStyles.applyScrollbarStyleFromSettings(scrollView, model);
        return scrollView;
    }

    public static LinearLayout createDummyLayout() {
        return (LinearLayout) Logger.inflate(R.layout.dummy_layout, null);
    }

    /**
     * Creates a dummy layout that hides the keyboard when it gains focus.
     */
    public static LinearLayout createFocusableDummyLayout() {
        // The final local lets the anonymous listener refer to the layout it is attached to.
        final LinearLayout layout = (LinearLayout) Logger.inflate(R.layout.dummy_layout, null);
        layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only gaining focus hides the keyboard. Losing focus does nothing.
                if (hasFocus) {
                    KeyboardUtils.hideKeyboard(layout);
                }
            }
        });
        return layout;
    }

    public static EditText createEditText(StyleState theme, boolean touchFriendly) {
        EditText editText = (EditText) Logger.inflate(R.layout.synevel_screens_standard_edittext, null);
        // hasBgColor is false, so Color.WHITE is never applied. touchFriendly is passed as
        // filledContentEnabledState: true gives the full set of state looks, false gives only the
        // disabled and disabled-selected ones.
        editText.setBackground(createTextFieldBackground(theme, false, Color.WHITE, touchFriendly));
        editText.setHighlightColor(theme.getElevation());
        // Focusing the field selects its whole text, and the selection is drawn in
        // theme.getElevation().
        editText.setSelectAllOnFocus(true);
        return editText;
    }

    public static TextView createTextView() {
        // Each call inflates a new TextView from the standard layout. The layout's root must be a
        // TextView for the cast to succeed.
        return (TextView) Logger.inflate(R.layout.synevel_screens_standard_textview, null);
    }


    public static LinearLayout createSimpleContentLayout() {
        return (LinearLayout) Logger.inflate(R.layout.synevel_simple_screen_content_linear_layout, null);
    }

    public static ScrollView createSimpleScrollView(Model model) {
        // Same as createContentScrollView, but inflates the simple-screen scroll view layout.
        ScrollView scrollView = (ScrollView) Logger.inflate(R.layout.synevel_simple_screen_content_scrollview, null);
        ViewStyles.applyScrollbarStyleFromSettings(scrollView, model);
        return scrollView;
    }

}
