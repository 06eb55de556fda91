/*
 * Modal dialog for switching column headers and search fields of a table on or off. Each checkbox
 * is built only when its show flag is set. It starts from the current value in the shared
 * TableOptions and is added to both viewList and contentLayout. A confirm click writes the shown
 * checkboxes back into that same TableOptions and passes it to the listener; any click closes the
 * dialog.
 */
package app.table3;

import android.view.View;

import app.client.ClientProxy;
import app.core.Translator;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.ui.form.CheckBoxItemView;
import app.ui.util.KeyboardUtils;
import dialog.ModalDialog;

public class TableOptionsDialog extends ModalDialog {


    public final TableOptions options;
    public final TableOptionsListener listener;

    public final boolean showColumnHeaders;
    public final boolean showSearchFields;
    public final CheckBoxItemView searchFieldsToggle;
    public final CheckBoxItemView columnHeadersToggle;

    public TableOptionsDialog(TableOptions options, TableOptionsListener listener,
                              boolean showSearchFields, boolean showColumnHeaders,
                              ThemeProvider theme) {
        super(theme);

        // All visible texts are looked up by key in the client's shared translator.
        Translator t = ClientProxy.getInstance().helper;

        this.options = options;
        this.listener = listener;
        setHeader(null, t.getText("table-options"), true, theme);


        // Passed to each checkbox; true when a hardware keyboard is present.
        boolean showKeyboard = KeyboardUtils.hasHardwareKeyboard(getContext());

        this.showColumnHeaders = showColumnHeaders;

        if (this.showColumnHeaders) {
            columnHeadersToggle = new CheckBoxItemView(getContext(), showKeyboard,
                    options.columnHeadersVisible, true, true,
                    (byte) 60, theme.getPaintProvider(), (StyleState) theme.getMetrics(),
                    null, null, false);
            columnHeadersToggle.setLabel(t.getText("table-options-show-columnheaders"), theme.getOrigin(), (byte) 0);
            viewList.add(columnHeadersToggle);
            contentLayout.addView(columnHeadersToggle);
        } else {
            // Left null when hidden. onClick reads each checkbox only behind its show flag, so the
            // null is not dereferenced.
            columnHeadersToggle = null;
        }

        this.showSearchFields = showSearchFields;

        if (this.showSearchFields) {
            searchFieldsToggle = new CheckBoxItemView(getContext(), showKeyboard,
                    options.searchFieldsVisible, true, true,
                    (byte) 60, theme.getPaintProvider(), (StyleState) theme.getMetrics(),
                    null, null, false);
            searchFieldsToggle.setLabel(t.getText("table-options-show-searchfields"), theme.getOrigin(), (byte) 0);
            viewList.add(searchFieldsToggle);
            contentLayout.addView(searchFieldsToggle);
        } else {
            searchFieldsToggle = null;
        }


        String cancelText = t.getText("command-cancel");
        String confirmText = t.getText("command-ok");

        setFooterButtons(null, confirmText, theme);
    }

    @Override
    public void onClick(View v) {
        // Options change only on the confirm button and only when a listener exists. Because
        // TableOptions is changed in place, the caller's object already holds the new values when
        // the listener runs.
        if (v != null && listener != null && v.equals(confirmButton)) {
            if (showSearchFields) {
                options.searchFieldsVisible = searchFieldsToggle.isSelected();
            }

            if (showColumnHeaders) {
                options.columnHeadersVisible = columnHeadersToggle.isSelected();
            }

            listener.onOptionsChanged(options);
        }
        // Runs on every click, including a confirm with no listener.
        dismiss();
    }
}
