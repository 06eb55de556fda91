/*
 * Builds a scrollable info page from a Selectable model. onResult creates the header bar and
 * styles the scroll view and content layout. It then adds one view per item: a status view for
 * type 9, and an inflated label/value row for any other type. Values of items with the index or
 * row flag set are underlined and clickable: index-selected items send 215, and row-selected items
 * open their value as a link. The footer bar gets preview bitmaps and an enabled back button, and
 * its next action sends 241. headerBar is only set in onResult, so setEnabled relies on onResult
 * having run.
 */
package app.screen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import app.focus.events.Sequenced;
import events.Model;
import app.style.EdgeInsets;
import app.style.ValueProvider;
import app.table.Selectable;
import app.ui.listeners.ViewFactory;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import logging.Logger;
import config.AnswerTypes;
import sidebar.ScreenArgs;
import ui.preview.NavigationListener;

public class InfoScreen extends BaseScreen implements NavigationListener {

    public HeaderBar headerBar;
    public FooterBar footerBar;

    public InfoScreen(AppConfig app, StartupDelegate delegate, ScreenArgs args) {
        // Unlike the dialog and error screens, this screen forwards its ScreenArgs.
        super(R.layout.info_screen, app, delegate, args);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void bindModel(ScreenSize size) {
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Only the side bar button follows the enabled flag.
        headerBar.setSideBarButtonVisibility(enabled);
    }

    @Override
    public void onResult(final Model data) {

        // Data that is not a Selectable throws ClassCastException here.
        final Selectable selectable = (Selectable) data;
        // The provider supplies the two footer preview bitmaps.
        final ValueProvider provider = data.getValueProvider();

        // Create HeaderBar
        headerBar = ViewStyles.createHeaderBar(view, data, R.id.InfoScreenHeaderBar, settings, null);

        final LinearLayout contentLayout = findView(R.id.InfoScreenContentLayout, LinearLayout.class);

        // Initialise Scroll View
        ViewStyles.applyScrollbarStyleFromSettings(AnswerTypes.findScrollView(contentLayout), selectable);

        // Add margin and padding blocks
        ViewStyles.applyMarginsToViews(selectable.getFirstBlock(), contentLayout);
        // The model's first block is applied as margins and its last block as padding to the whole
        // content layout.
        ViewStyles.applyPaddingToViews(selectable.getLastBlock(), contentLayout);

        // Add static values
        for (int i = 0, n = selectable.getCount(); i < n; i++) {
            if (selectable.getItemType(i) == 9) {
                // Type 9 items use the factory-built status view, and every other type falls
                // through to the inflated row below.
                final LinearLayout statusItem = ViewFactory.createStatusView(getAppContext(), selectable, i);

                // The factory's layout params are changed in place, which assumes they are
                // LinearLayout params. Each spacing type is converted with getSpacingForType,
                // rather than through applyMarginsToViews as in the other branch.
                final LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) statusItem.getLayoutParams();
                final EdgeInsets margins = selectable.getMargins(i);

                l.leftMargin = ViewStyles.getSpacingForType(margins.left);
                l.topMargin = ViewStyles.getSpacingForType(margins.top);
                l.rightMargin = ViewStyles.getSpacingForType(margins.right);
                l.bottomMargin = ViewStyles.getSpacingForType(margins.bottom);

                ViewStyles.applyPaddingToViews(selectable.getPadding(i), statusItem);

                contentLayout.addView(statusItem);
            } else {
                // Style 2 picks the rows layout and any other style picks the plain item layout,
                // so both must contain the label and text ids. This local view shadows the
                // screen's view field used for the header bar.
                final View view = Logger.inflate(selectable.getItemStyle(i) == 2 ? R.layout.info_screen_item_rows : R.layout.info_screen_item, null);
                // The view is inflated without a parent, so these params set its width to match
                // the parent and its height to wrap content.
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Apply layout parameters
                ViewStyles.applyMarginsToViews(selectable.getMargins(i), view);
                ViewStyles.applyPaddingToViews(selectable.getPadding(i), view);

                // Update label and text style
                final TextView label = (TextView) view.findViewById(R.id.InfoScreenItemLabel);
                label.setText(selectable.getLabel(i));
                ViewStyles.applyTextStyle(label, selectable.getLabelStyle(i));

                // Update text and style
                final TextView text = (TextView) view.findViewById(R.id.InfoScreenItemText);
                text.setText(selectable.getValue(i));
                ViewStyles.applyTextStyle(text, selectable.getValueStyle(i));

                // Focus?
                if (selectable.isIndexSelected(i) || selectable.isRowSelected(i)) {
                    // underline the item and add click listeners
                    final SpannableString content = new SpannableString(selectable.getValue(i));
                    // The span covers the whole value, from 0 to its length.
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    text.setText(content);

                    // When both flags are set, the index case wins, and the value is never opened
                    // as a link.
                    if (selectable.isIndexSelected(i)) {
                        final View.OnClickListener items = new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                send(215);
                            }
                        };
                        // Label and value share one listener, so tapping either one sends the same
                        // event.
                        label.setOnClickListener(items);
                        text.setOnClickListener(items);
                    } else {
                        // open the value as a link
                        final View.OnClickListener itemsLinks = new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                openLink(InfoScreen.this, text.getText().toString());
                            }
                        };
                        label.setOnClickListener(itemsLinks);
                        text.setOnClickListener(itemsLinks);
                    }
                }

                // Add view
                contentLayout.addView(view);
            }
        }

        // Update Back Button
        footerBar = findView(R.id.InfoScreenFooterBar, FooterBar.class);
        footerBar.setNavigationListener(this);
        // Previews come from the provider as two variants, false and true, cast to Bitmap.
        footerBar.showSecondPreview(selectable.getTitle(), (Bitmap) provider.getPreviewBitmap(false), (Bitmap) provider.getPreviewBitmap(true));
        footerBar.setBackButtonEnabled(true);

        // Footer styling runs after the navigation listener and previews are set.
        ViewStyles.styleFooterBar(footerBar, selectable);
    }

    /**
     * Starts an ACTION_VIEW intent from the host activity with the parsed URI, so the system picks
     * the app that handles it.
     */
    public static void openLink(InfoScreen screen, String link) {
        Activity activity = ClientProxy.getInstance().host;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        activity.startActivity(intent);
    }

    // region App Callback

    @Override
    public void showItem(final Sequenced item, final EventProcessor processor) {
    }

    // endregion

    // region UI Callback

    @Override
    public void onPrevious() {
    }

    @Override
    public void onNext() {
        // Next closes the page by sending 241, and previous does nothing.
        send(241);
    }

    // endregion


}
