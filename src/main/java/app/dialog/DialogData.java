/*
 * Model interface from which a dialog screen reads its message, type and button texts.
 */
package app.dialog;

import events.Model;

/**
 * The model of a dialog screen (screen type 21): a title and message, the texts of its confirm
 * and cancel buttons, and its type (1: a notice with one button; others ask).
 */
public interface DialogData extends Model {
    int getMessageType();

    String getMessage();

    /** The confirm button's text. */
    String getCaption();

    /** The cancel button's text. */
    String getSubtitle();
}
