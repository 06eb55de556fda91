package app.ui.form;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.zenlaro.client.android.ui.textitem.widget.TextItemTextBox;

import barcode.scanner.BarcodeScanner;
import app.client.ClientProxy;
import screen.ScreenSearchHelper;

// Listens on the app icons and executes their Action.
public class DrawableTouchListener implements View.OnTouchListener {

    // ----- Fields -----

    /**
     * The TextItemTextBox of this
     */
    public final TextItemTextBox textBox;

    // ----- Constructor -----

    public DrawableTouchListener(TextItemTextBox textBox) {
        this.textBox = textBox;
    }

    // ----- Touch listener method -----

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Look, if there is an app icon and if the touch happened on this app icon.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (textBox.rightDrawable != null) {
                Rect bounds = textBox.rightDrawable.getBounds();

                // The hit area is the drawable's width at the right edge, widened on every side by
                // clickTolerance.
                if (x >= (textBox.getRight() - bounds.width()) - textBox.clickTolerance &&
                        x <= (textBox.getRight() - textBox.getPaddingRight()) + textBox.clickTolerance &&
                        y >= textBox.getPaddingTop() - textBox.clickTolerance &&
                        y <= (textBox.getHeight() - textBox.getPaddingBottom()) + textBox.clickTolerance) {

                    // Retrieve the current content of the text box (trimmed).
                    String content = textBox
                            .getText()
                            .toString()
                            .trim();

                    // Perform the action belonging to the icon only if the current content is valid.
                    if (ScreenSearchHelper.validateInput(content, textBox.type, true, null)) {

                        // Actions 1–4 start the barcode scanner with formats 22–25 in the same
                        // order. Any other value does nothing.
                        switch (textBox.actionType) {
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                int format = 25;

                                switch (textBox.actionType) {
                                    case 1:
                                        format = 22;
                                        break;
                                    case 2:
                                        format = 23;
                                        break;
                                    case 3:
                                        format = 24;
                                        break;
                                    case 4:
                                        format = 25;
                                        break;
                                }

                                // Calls barcode scanner detector.
                                BarcodeScanner
                                        .getInstance()
                                        .start(textBox, false, "", false, (byte) format);
                                break;
                            }

                            case 7: {
                                // Clear text field
                                this.textBox.setText("");

                                // Request focus to the text field
                                if (!this.textBox.isFocused()) {
                                    this.textBox.requestFocus();
                                }

                                break;
                            }

                            case 6: {
                                // Create the intent and add the content of the text box (trimmed).
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                // NEW_DOCUMENT lets the share chooser open as its own task,
                                // because it starts from the host rather than from an activity
                                // that is in front.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                intent.putExtra(Intent.EXTRA_TEXT, content);

                                // Start the Android chooser for choosing the app that should receive the data.
                                ClientProxy.getInstance().host.startActivity(Intent.createChooser(intent, ""));

                                break;
                            }
                        }
                    }

                    // Cancel the touch event if the text box consumes icon touches.
                    if (this.textBox.consumeEvent) {
                        // The event is changed to CANCEL so that later handlers treat the icon
                        // touch as aborted, while the method itself still returns false.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return false;
                    }

                }
            }
        }


        // While the box has focus, parents such as scroll views are kept from taking over the
        // gesture until the finger lifts.
        if (this.textBox.hasFocus()) {
            // Prevent parents from intercepting touch events while the text box has focus
            view.getParent().requestDisallowInterceptTouchEvent(true);

            // If user has lifted his finger, enable parent to intercept touch event again
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }

        }

        // The touch event is never consumed here.
        return false;
    }
}
