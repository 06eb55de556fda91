/*
 * A LinearLayout that can shrink to its content height when that content fits within the height it
 * first received. setWrapEnabled waits for the first global layout and records that height as both
 * the limit and the fixed fallback, then calls applyWrap. applyWrap measures the content with no
 * height limit and picks wrap-content or the fallback height. awaitPreDraw then marks layoutReady
 * once the next draw is about to run. After that, onSizeChanged re-runs applyWrap before the next
 * draw whenever the size changes.
 */
package app.ui3;

import android.content.Context;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class WrappingLinearLayout extends LinearLayout {
    /**
     * The tallest content that may still wrap; taken from the first laid-out height.
     */
    public int maxHeight;
    public boolean wrapEnabled = false;
    /**
     * False while a wrap decision is pending; onSizeChanged acts only when this is true.
     */
    public boolean layoutReady = false;
    /**
     * The fixed height used when the content is taller than maxHeight.
     */
    public int layoutHeight = 0;

    public WrappingLinearLayout(Context context) {
        super(context);
    }

    public static void applyWrap(final WrappingLinearLayout layout) {
        layout.layoutReady = false;
        // Measures at the current width with no height limit, so getMeasuredHeight is the full
        // content height. Example: maxHeight 400 and content 250 gives wrap-content; content 600
        // keeps the fixed 400.
        layout.measure(MeasureSpec.makeMeasureSpec(layout.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (layout.getMeasuredHeight() > layout.maxHeight) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, layout.layoutHeight);
            layout.setLayoutParams(params);
            layout.awaitPreDraw();
            Log.i("movii", "- not  WRAPPED");
        } else {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            layout.awaitPreDraw();
            Log.i("movii", "+ WRAPPED");
        }
    }

    /**
     * Sets layoutReady on the next pre-draw pass, which runs after the new layout params have been
     * laid out.
     */
    public final void awaitPreDraw() {
        final ViewTreeObserver observer = getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewTreeObserver observer = getViewTreeObserver();
                            if (observer.isAlive()) {
                                observer.removeOnPreDrawListener(this);
                                layoutReady = true;
                            }
                            // Returning false cancels this frame's draw, so the next frame is
                            // drawn with the updated layout.
                            return false;
                        }
                    });
        }
    }

    public void setWrapEnabled(boolean enabled) {

        Log.i("movii","wrapViewIfNecessary");
        this.wrapEnabled = enabled;
        // Disabling only clears the flag; it neither undoes a wrap already applied nor removes a
        // listener still waiting.
        if (enabled) {
            final ViewTreeObserver observer = this.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                Log.i("movii","isAlive = " + getViewTreeObserver().isAlive());
                                if (getViewTreeObserver().isAlive()) {
                                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    // Read once, on the first layout after enabling. The listener
                                    // is removed, so later layouts don't reset the limit.
                                    maxHeight = getHeight();
                                    layoutHeight = getHeight();

                                    Log.i("movii", "wrapViewIfNecessary() -> onPreDraw(), layoutHeight = " + layoutHeight);
                                    applyWrap(WrappingLinearLayout.this);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // While a wrap is pending this is skipped, so the size change that applyWrap itself causes
        // does not start another pass.
        if (layoutReady && wrapEnabled) {
            final ViewTreeObserver observer = this.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                if (getViewTreeObserver().isAlive()) {
                                    getViewTreeObserver().removeOnPreDrawListener(this);
                                    // Deferred to pre-draw so the new size is settled before
                                    // measuring again.
                                    applyWrap(WrappingLinearLayout.this);
                                }
                                return false;
                            }
                        });
            }
        }
    }
}
