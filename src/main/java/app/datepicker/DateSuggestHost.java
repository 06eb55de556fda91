/*
 * Single-method host through which a date field's picker dialog is shown.
 */
package app.datepicker;

/**
 * What a date field holds while its picker dialog is open: the dialog is shown through it.
 */
public interface DateSuggestHost {
	void show();
}
