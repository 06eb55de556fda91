package app.style;

/**
 * Each getter that takes a flag returns the variant for the enabled or disabled state.
 */
public interface ValueProvider {

    /**
     * Results are typed Object, so callers cast them to whatever the implementation returns.
     */
    Object getBackground();

    Object getForeground();

    Object getDivider();

    Object getBorder();

    Object getShadow();

    Object getIcon(boolean enabled);

    Object getLabel(boolean enabled);

    Object getHighlight();

    Object getOverlay();

    Object getButton(boolean enabled);

    Object getFrame();

    Object getPlaceholder();

    Object getProgress();

    Object getKey(boolean enabled);

    Object getScrollbar();

    Object getSelection();

    Object getTab(boolean enabled);

    Object getToggle(boolean enabled);

    Object getCheckbox(boolean enabled);

    Object getRadio(boolean enabled);

    Object getSwitch(boolean enabled);

    Object getCursor();

    Object getHandle();

    Object getSlider(boolean enabled);

    Object getThumb();

    Object getArrow(boolean enabled);

    Object getCloseIcon(boolean enabled);

    Object getMenuIcon(boolean enabled);

    Object getSearchIcon(boolean enabled);

    Object getBackIcon(boolean enabled);

    Object getForwardIcon(boolean enabled);

    Object getSettingsIcon(boolean enabled);

    Object getTrack();

    Object getShareIcon(boolean enabled);

    Object getHeader();

    Object getFooter();

    Object getDeleteIcon(boolean enabled);

    Object getEditIcon(boolean enabled);

    Object getBadge();

    Object getRipple();

    Object getAddIcon(boolean enabled);

    Object getRemoveIcon(boolean enabled);

    Object getPlayIcon(boolean enabled);

    Object getPauseIcon(boolean enabled);

    Object getMask();

    Object getStopIcon(boolean enabled);

    Object getRefreshIcon(boolean enabled);

    Object getGlow();

    Object getOutline();

    Object getInfoIcon(boolean enabled);

    Object getWarningIcon(boolean enabled);

    Object getSeparator();

    Object getErrorIcon(boolean enabled);

    Object getIndicator();

    Object getHelpIcon(boolean enabled);

    Object getHomeIcon(boolean enabled);

    Object getPopup();

    Object getStarIcon(boolean enabled);

    Object getTooltip();

    Object getLockIcon(boolean enabled);

    Object getUnlockIcon(boolean enabled);

    Object getFolderIcon(boolean enabled);

    Object getFileIcon(boolean enabled);

    Object getWatermark();

    Object getCorner();

    Object getImageIcon(boolean enabled);

    Object getCameraIcon(boolean enabled);

    Object getMicIcon(boolean enabled);

    Object getVolumeIcon(boolean enabled);

    Object getBellIcon(boolean enabled);

    Object getUserIcon(boolean enabled);

    Object getCalendarIcon(boolean enabled);
}
