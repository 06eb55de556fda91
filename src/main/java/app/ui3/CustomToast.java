/*
 * Shows a text toast built from a custom layout and styled from a Point2, keeping the last one
 * shown through show in a static field so that a new one first cancels it.
 */
package app.ui3;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlaro.client.android.app.R;

import app.screen.ScreenManager;
import app.style.Point2;
import app.ui.util.ViewStyles;

public class CustomToast extends Toast {

    public static CustomToast current;

    public CustomToast(Context context, String text, Point2 style) {
        super(context);
        View inflate = LayoutInflater.from(context).inflate(R.layout.custom_toast_layout, null);
        TextView textView = (TextView) inflate.findViewById(R.id.CustomToastText);
        ViewStyles.applyTextStyleWithGravity(textView, style, (byte) 2, style.color);
        textView.setText(text);
        setView(inflate);
    }

    public static void cancelCurrent() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    public static void show(Context context, String text, Point2 style, int duration) {
        // The previous toast is cancelled and forgotten before the new one replaces it.
        cancelCurrent();
        current = new CustomToast(context, text, style);
        current.setDuration(duration);
        // Centred both ways, then moved right by half of ScreenManager.sideNavWidth through the x
        // offset.
        current.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, ScreenManager.sideNavWidth / 2, 0);
        current.show();
    }

}
