/*
 * A Runnable that opens the dialer prefilled with a number, started from the context of the view
 * it was posted to.
 */
package form;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer with a phone number that an input field holds; posted to the field so that
 * it runs after the current touch is handled.
 */
public class UrlOpener implements Runnable {
    public final View view;
    public final String number;

    public UrlOpener(View view, String number) {
        this.view = view;
        this.number = number;
    }

    @Override
    public void run() {
        // Uri.encode escapes characters such as '+' and spaces, so the whole number reaches the
        // dialer; for example, "+1 555" becomes "tel:%2B1%20555".
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
        try {
            // ACTION_DIAL only fills the dialer in and places no call.
            view.getContext().startActivity(dial);
        } catch (ActivityNotFoundException e) {
            // A device without a dialer leaves the number in the field.
        }
    }
}
