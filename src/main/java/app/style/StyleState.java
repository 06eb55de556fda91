/*
 * Adds layout numbers such as padding, bounds, offsets and stroke sizes, plus int and ColorPair
 * colour getters, on top of MetricsSource, so one implementation supplies both. Three ColorPair
 * getters have defaults that forward to other getters.
 */
package app.style;

public interface StyleState extends MetricsSource {
    int getDepth();
    int getStartX();
    int getStartY();
    int getIndex();
    int getLeftPadding();

    int getRadius();
    int getLevel();
    int getRightPadding();
    int getRotation();
    int getCornerRadius();
    int getMinHeight();
    ColorPair getHighlightColor();
    int getEdgeColor();
    int getElevation();
    int getSpacing();
    int getMaxWidth();
    int getAlignment();
    ColorPair getPrimaryColor();
    int getMaxHeight();
    int getTopPadding();
    int getOffsetX();
    int getOffsetY();
    int getWeight();
    int getMinWidth();
    int getEndX();
    int getEndY();
    int getBottomPadding();
    ColorPair getSecondaryColor();
    int getLineSpacing();
    ColorPair getShadowColor();
    int getStrokeWidth();
    int getStrokeHeight();
    int getOpacity();

    int getGravity();
    int getBorderWidth();
    int getBorderStyle();
    int getBackgroundColor();
    int getColor();
    int getScrollbarColor();
    int getUserInterfaceColor();
    int getAccentColor();
    int getTextSize();
    /** The highlight colour of the menus that the header and footer open. */
    int getDialogStyle();
    int getFooterSeparatorStyle();
    ColorPair getFooterBackground();
    /**
     * Header background, separator fill and item colours reuse the primary, highlight and
     * secondary pairs unless an implementation overrides them.
     */
    default ColorPair getHeaderBackground() {
        return getPrimaryColor();
    }
    default ColorPair getSeparatorFill() {
        return getHighlightColor();
    }
    default ColorPair getItemColors() {
        return getSecondaryColor();
    }
}
