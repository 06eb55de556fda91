/*
 * Describes one cell of a horizontal group for layout and ordering. The public long constructor
 * makes a cell to lay out and the short one a cell that is only sorted; both fill in the private
 * constructor, which sets every field. width and contentWidth are the only writable fields.
 * compareTo orders cells by text or by break mode and then by index, and measureWidth gives the
 * width that a caption and its hint need.
 */
package app.layout;

import app.model4.Sortable;
import app.resolver.Scorer;
import app.style.EdgeInsets;
import app.style.Point2;

/**
 * One cell of a horizontal group: the answer at index, its widths in pixels and how it is laid
 * out. A contentWidth of -1 marks a cell that stretches over what its row leaves.
 */
public class ItemSpec implements Sortable {
    public final int index;
    /** Stretch kind: 1 and 2 take a share of the row's free width, 2 its content too. */
    public final byte sizing;
    public int width;
    public int contentWidth;
    /** -2 starts a new row after this cell. */
    public final byte breakMode;
    public final byte alignment;
    public final byte verticalAlignment;
    public final String text;
    public final String helpText;
    public final byte direction;
    public final EdgeInsets margin;
    public final EdgeInsets padding;
    /** Only a caption: no separator between caption and value. */
    public final boolean compact;
    /** Only a value or an icon: the caption takes no width. */
    public final boolean useColumnSizeType;
    /** 2: the caption fills the cell's width. */
    public final byte style;
    public final byte displayMode;
    /** 1: cells sort by text, else by position. */
    public final byte sortMode;

    /**
     * A cell that is only sorted: by position or, with sortMode 1, by text.
     */
    public ItemSpec(int index, byte position, byte displayMode, String text, byte sortMode) {
        // The position goes into breakMode, which compareTo uses when sortMode is not 1; the
        // widths are 0, and margin and padding are EdgeInsets.ZERO.
        this(index, (byte) 0, 0, 0, position, (byte) 0, (byte) 0, text, null, (byte) 0, EdgeInsets.ZERO, EdgeInsets.ZERO, false, false, (byte) 0, displayMode, sortMode);
    }

    public ItemSpec(int index, byte sizing, int width, int contentWidth, byte breakMode, byte alignment, byte verticalAlignment,
                    String text, String helpText, byte direction, EdgeInsets margin, EdgeInsets padding,
                    boolean compact, boolean useColumnSizeType, byte style) {
        // displayMode and sortMode are 0 here, so these cells sort by breakMode and then by index.
        this(index, sizing, width, contentWidth, breakMode, alignment, verticalAlignment, text, helpText, direction, margin, padding, compact, useColumnSizeType, style, (byte) 0, (byte) 0);
    }

    private ItemSpec(int index, byte sizing, int width, int contentWidth, byte breakMode, byte alignment, byte verticalAlignment,
                     String text, String helpText, byte direction, EdgeInsets margin, EdgeInsets padding,
                     boolean compact, boolean useColumnSizeType, byte style, byte displayMode, byte sortMode) {
        this.index = index;
        this.sizing = sizing;
        this.width = width;
        this.contentWidth = contentWidth;
        this.breakMode = breakMode;
        this.alignment = alignment;
        this.verticalAlignment = verticalAlignment;
        this.text = text;
        this.helpText = helpText;
        this.direction = direction;
        this.margin = margin;
        this.padding = padding;
        this.compact = compact;
        this.useColumnSizeType = useColumnSizeType;
        this.style = style;
        this.displayMode = displayMode;
        this.sortMode = sortMode;
    }

    /**
     * The width of a text with its hint below it: the wider of the two, 0 for none.
     */
    public static int measureWidth(String text, Point2 font, String hint, Point2 hintFont, Scorer scorer) {
        // The scorer measures each non-empty string in its own font; for a text 120 wide and a
        // hint 80 wide, the result is 120.
        int width = text == null || text.length() == 0 ? 0 : scorer.score(text, font);
        int hintWidth = hint == null || hint.length() == 0 ? 0 : scorer.score(hint, hintFont);
        return Math.max(width, hintWidth);
    }

    @Override
    public int compareTo(Object object) {
        ItemSpec other = (ItemSpec) object;
        int order;
        if (sortMode == 1) {
            // String.valueOf turns a null text into "null", which then sorts as that word; case is
            // ignored.
            order = String.valueOf(text).compareToIgnoreCase(String.valueOf(other.text));
        } else {
            // The difference of two bytes cannot overflow: -2 against 0 gives -2, so a cell with
            // breakMode -2 comes first.
            order = breakMode - other.breakMode;
        }
        // Equal keys fall back to the index, so cells at different indexes never compare equal.
        return order != 0 ? order : index - other.index;
    }
}
