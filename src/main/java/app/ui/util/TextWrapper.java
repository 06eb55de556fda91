/*
 * Draws text on a canvas as up to maxLines lines, one line per recursive call at y plus lineNum
 * line heights. Text splits at line breaks; a segment that fits is drawn whole, otherwise it
 * breaks at the last fitting space or, with none, the longest fitting prefix. The last allowed
 * line gets "..." when cut.
 */
package app.ui.util;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.util3.StringUtils2;
import callback.DbNames;

public class TextWrapper {
    public static void drawWrappedText(Canvas canvas, String text, float x, float y, int width, int maxLines, int lineNum, Paint paint) {
        // Starting from lineNum 0, the call for line maxLines returns at once, so at most maxLines
        // lines are drawn.
        int nextLine = lineNum + 1;
        if (nextLine > maxLines) {
            return;
        }
        String[] splits = text.split("(\\r?\\n)");
        String origText = splits[0].replaceFirst("\\s+$", "");
        // An empty first segment stops drawing only when nothing follows, so an inner blank line
        // still uses a line.
        if (origText.length() == 0 && splits.length < 2) {
            origText = null;
        }
        if (origText == null) {
            return;
        }
        String str = DbNames.normalize(origText, " ");
        Paint.FontMetrics fm = paint.getFontMetrics();
        float origLineHeight = -fm.ascent + fm.descent;
        if (paint.measureText(str) < width) {
            // When the whole segment fits, it is drawn and any remaining segments go to the next
            // line; on the last allowed line with more segments following, the code below
            // ellipsizes it instead.
            if (splits.length == 1 || nextLine < maxLines) {
                canvas.drawText(str, x, y + (((float) lineNum) * origLineHeight), paint);
                if (splits.length > 1) {
                    StringBuffer leftover = new StringBuffer();
                    for (int k = 1; k < splits.length; k++) {
                        leftover.append(splits[k]);
                        if (k < splits.length - 1) {
                            leftover.append("\n");
                        }
                    }
                    drawWrappedText(canvas, leftover.toString(), x, y, width, maxLines, nextLine, paint);
                }
                return;
            }
        }
        // split always yields at least one element, so this is true exactly on the last allowed
        // line.
        boolean isFinalLine = nextLine >= maxLines && splits.length >= 1;
        // Example with width 100 and "aa bb cc" measuring 110: "aa" (30) fits, j = 2; "aa bb" (70)
        // fits, j = 5; no further space, so "aa bb" is drawn and "cc" goes on.
        int m = 0;
        int findIndex = str.indexOf(32);
        int j = -1;
        // advance word by word while the text up to the next space still fits
        while (m < width && findIndex >= 0) {
            String substring2;
            if (findIndex == -1) {
                substring2 = str;
            } else {
                substring2 = str.substring(0, findIndex);
            }
            m = (int) paint.measureText(substring2);
            if (m < width) {
                int nextIndex = str.indexOf(32, findIndex + 1);
                j = findIndex;
                findIndex = nextIndex;
            } else if (isFinalLine) {
                j = findFittingLength(paint, substring2, width);
            }
        }
        // Set when not even the first word fits, or there is no space.
        boolean noWrap = j == -1;
        String maxStrOut = null;
        if (noWrap) {
            try {
                maxStrOut = findIndex == -1 ? str : str.substring(0, findIndex);
                if (paint.measureText(maxStrOut) >= width) {
                    String trimmed = maxStrOut.trim();
                    int availableLength = trimmed.length() / 2;
                    int startLength = availableLength;
                    maxStrOut = null;
                    // halve the step each round to find the longest prefix that fits
                    while (availableLength > 1) {
                        availableLength = (int) Math.ceil(availableLength * 0.5d);
                        maxStrOut = trimmed.substring(0, startLength);
                        int strWidth = (int) paint.measureText(maxStrOut);
                        if (strWidth < width) {
                            if (strWidth == width - 1) {
                                break;
                            } else if (paint.measureText(trimmed.substring(0, startLength + 1)) < width) {
                                startLength += availableLength;
                            }
                        } else {
                            startLength -= availableLength;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                maxStrOut = "";
            }
        } else if (isFinalLine) {
            int strWidth2 = (int) paint.measureText(str.substring(0, j) + "...");
            if (splits.length > 1 && strWidth2 < width) {
                maxStrOut = str.substring(0, j) + "...";
            } else if (j - 3 >= 0) {
                int lastPossibleWrap = findFittingLength(paint, str, width - ((int) paint.measureText("...")));
                maxStrOut = str.substring(0, lastPossibleWrap) + "...";
            } else {
                maxStrOut = str.substring(0, j);
            }
        } else {
            maxStrOut = str.substring(0, j);
        }
        if (maxStrOut == null) {
            maxStrOut = "";
        }
        canvas.drawText(maxStrOut, x, y + (((float) lineNum) * origLineHeight), paint);
        if (!isFinalLine) {
            String ends;
            if (noWrap) {
                ends = str.substring(maxStrOut.length());
            } else {
                ends = str.substring(j + 1);
            }
            // When this segment is used up, the later segments are rejoined with line breaks and
            // drawn next.
            if (splits.length > 1 && StringUtils2.isEmpty(ends)) {
                StringBuffer leftover = new StringBuffer();
                for (int k = 1; k < splits.length; k++) {
                    leftover.append(splits[k]);
                    if (k < splits.length - 1) {
                        leftover.append("\n");
                    }
                }
                drawWrappedText(canvas, leftover.toString(), x, y, width, maxLines, nextLine, paint);
            } else {
                drawWrappedText(canvas, ends, x, y, width, maxLines, nextLine, paint);
            }
        }
    }

    /**
     * Tries the whole string, then drops one trailing character at a time and returns the first
     * length whose width is at most maxLen. With "hello", maxLen 30 and widths 40, 32 and 24, it
     * returns 3; if nothing fits, it returns 1.
     */
    public static int findFittingLength(Paint p, String str, int maxLen) {
        int i = maxLen + 1;
        int length = str.length();
        for (int i2 = 0; i > maxLen && length > i2; i2++) {
            i = (int) p.measureText(str.substring(0, length - i2));
            if (i <= maxLen) {
                return length - i2;
            }
        }
        return 1;
    }
}
