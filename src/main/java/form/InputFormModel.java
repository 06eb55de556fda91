/*
 * The data that a question dialog reads to build its inputs: values for the whole dialog, then per
 * entry values taken by a zero-based index. A view first asks getEntryCount and then queries each
 * entry from 0 up to one below that count for its type, texts, layout and limits.
 */
package form;

import app.style.EdgeInsets;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;

import options.OptionItem;

/**
 * The model of a question dialog: its title, icon and texts, and per entry (by zero-based index)
 * the value type, texts, styles, bounds and choices of the input it shows.
 */
public interface InputFormModel extends ThemeProvider {
    /**
     * The header texts and icon of the whole dialog; the icon is an untyped Object.
     */
    String getTitle();
    String getDescription();
    Object getIcon();
    String getLabel();
    String getSubtitle();
    boolean isInteractive();
    StyleState getStyleState();
    /**
     * Two separate providers of the same type; the observer and the value provider are asked for
     * independently.
     */
    ValueProvider getObserver();
    ValueProvider getValueProvider();
    boolean isBarcodeAssumeGs1();
    /**
     * Bounds every per-entry index below; an entry count of zero means no inputs.
     */
    int getEntryCount();
    /**
     * The value type code picks which kind of input the entry shows; the meaning of each code is
     * outside this interface.
     */
    byte getValueType(int index);
    short getAnswerId(int index);
    String getClientKey(int index);
    /**
     * The choices of a choice entry, as OptionItem values.
     */
    OptionItem[] getEntryChoices(int index);
    int getLayoutIndex(int index);
    String getEntryName(int index);
    String getEntryHelpText(int index);
    String getEntryInfoText(int index);
    String getEntryReplyText(int index);
    String getTagText(int index);
    /**
     * Whether an entry is free text, must be answered, is protected from editing, or is already
     * selected.
     */
    boolean isTextEntry(int index);
    boolean isEntryRequired(int index);
    boolean isProtected(int index);
    boolean isSelected(int index);
    String getEntryDisplayText(int index);
    int getRowCount(int index);
    int getBlockSize(int index);
    byte getEntryOptionalMode(int index);
    int[] getLevels(int index);
    boolean isGrid(int index);
    boolean isWide(int index);
    /**
     * Three text styles per entry, as Point2 values: primary, secondary and alternate.
     */
    Point2 getPrimaryStyle(int index);
    byte getGravity(int index);
    String[] getParts(int index);
    String getElementText(int index);
    boolean isAllNumeric(int index);
    float getEntryStepSize(int index);
    Point2 getSecondaryStyle(int index);
    Point2 getAlternateStyle(int index);
    /**
     * Both a limit pair and a reversed limit pair are asked per entry, as Point2 values.
     */
    Point2 getLimits(int index);
    Point2 getReversedLimits(int index);
    /**
     * Alignment and format codes are bytes, read per entry.
     */
    byte getDateFormat(int index);
    byte getSubLabelAlignment(int index);
    byte getValueAlignment(int index);
    byte getValueInfoAlignment(int index);
    byte getColumnSizeType(int index);
    byte getValueVerticalAlignment(int index);
    byte getLabelVerticalAlignment(int index);
    EdgeInsets getExtraInsets(int index);
    EdgeInsets getInsets(int index);
    /**
     * Numeric bounds and the step size are floats; getEntryStepSize gives the increment between
     * the two bounds.
     */
    float getEntryUpperBound(int index);
    float getEntryLowerBound(int index);
    byte getEntryOrientationMode(int index);
    boolean isEntrySimple(int index);
    byte getTagKind(int index);
    MetricsSource getMetricsSource();
}
