/*
 * Serves the layout and checks of tile answers. measureTextWidth builds a Paint in the style's
 * typeface and size to give a text's drawn width. checkBuckets and checkValue return an error text
 * or null, and the default methods supply the sizes and range a tile leaves out. The last two
 * methods decide how an answer may be laid out, from its answer and value type codes.
 */
package app.format;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

import app.core.SplashScreenConfig;
import app.style.Point2;
import app.ui.util.ViewStyles;
import config.AnswerTypes;

/**
 * Measures texts as they are shown, and checks and completes the values of tile answers: their
 * sizes in cells (buckets) and the range (ratios) their values are read in.
 */
public final class ValueFormatter {

    /** Tile type of a rating, read in 0 to 5. */
    public static final byte TILE_RATING = 106;

    private ValueFormatter() {
    }

    /**
     * The width in pixels of text drawn in the font and size of style.
     */
    public static int measureTextWidth(String text, Point2 style, Context context) {
        // Null or empty text needs no Paint and is 0 wide.
        if (text == null || text.length() == 0) {
            return 0;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(ViewStyles.createTypeface(style));
        // The style's size is in dp; applyDimension turns it into pixels for this display, so the
        // width matches what is drawn.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                SplashScreenConfig.getTextSize(style.y), context.getResources().getDisplayMetrics()));
        // Rounding up keeps the width from falling short of the text: 41.2 pixels become 42.
        return (int) Math.ceil(paint.measureText(text));
    }

    /**
     * Null when a tile's width and height in cells, where given, are 1 or 2; else why not.
     */
    public static String checkBuckets(byte tileType, Byte bucketB, Byte bucketC) {
        // Null means the tile gave no width and counts as fine; for example, bucketB 3 returns
        // "... cannot span 3 columns.".
        if (bucketB != null && (bucketB < 1 || bucketB > 2)) {
            return "A tile with attributeType=" + tileType + " cannot span " + bucketB + " columns.";
        }
        if (bucketC != null && (bucketC < 1 || bucketC > 2)) {
            return "A tile with attributeType=" + tileType + " cannot span " + bucketC + " rows.";
        }
        return null;
    }

    public static byte defaultBucketB(byte tileType) {
        return 1;
    }

    public static byte defaultBucketC(byte tileType) {
        return 1;
    }

    /** The lower end of a tile's range when it gives none. */
    public static float defaultRatioA(byte tileType) {
        return 0.0F;
    }

    /** The upper end of a tile's range when it gives none: 5 for a rating, else 100. */
    public static float defaultRatioB(byte tileType) {
        return tileType == TILE_RATING ? 5.0F : 100.0F;
    }

    /**
     * Null when value is a number from ratioA to ratioB, else why not; a value that is no number
     * throws NumberFormatException.
     */
    public static String checkValue(String value, float ratioA, float ratioB) {
        float number = Float.parseFloat(value);
        // min and max let the range be given either way round: with ratioA 5 and ratioB 0, the
        // value "3" passes and "7" gives the message.
        if (number < Math.min(ratioA, ratioB) || number > Math.max(ratioA, ratioB)) {
            return "The value=" + value + " is outside the range " + ratioA + " to " + ratioB + ".";
        }
        return null;
    }

    /**
     * Whether an answer of the given type cannot stretch over its horizontal group's row: a
     * group header is the group itself, no item in it.
     */
    public static boolean disallowsStretch(byte answerType, byte valueCode) {
        return AnswerTypes.isGroup(answerType);
    }

    /**
     * Whether an answer of a text-input question may show a value hint of size XLARGE or more:
     * only one whose value is no text or number field, where the hint stands inside the field.
     */
    public static boolean supportsLargeHint(byte questionType, byte valueCode) {
        return !AnswerTypes.isTextualType(valueCode) && !AnswerTypes.isNumberType(valueCode);
    }
}
