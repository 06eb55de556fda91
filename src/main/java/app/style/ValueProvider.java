package app.style;

/**
 * Each getter that takes a flag returns the variant for the enabled or disabled state.
 */
public interface ValueProvider {

    /**
     * Results are typed Object, so callers cast them to whatever the implementation returns.
     */
    Object getOptionA();

    Object getOptionB();

    Object getOptionC();

    Object getOptionD();

    Object getOptionE();

    Object getFlaggedOptionF(boolean selected);

    Object getFlaggedOptionG(boolean selected);

    Object getOptionH();

    Object getOptionI();

    Object getFlaggedOptionJ(boolean selected);

    Object getOptionK();

    Object getOptionL();

    Object getOptionM();

    Object getFlaggedOptionN(boolean selected);

    Object getOptionO();

    Object getOptionP();

    Object getFlaggedOptionQ(boolean selected);

    Object getFlaggedOptionR(boolean selected);

    Object getFlaggedOptionS(boolean selected);

    Object getFlaggedOptionT(boolean selected);

    Object getFlaggedOptionU(boolean selected);

    Object getOptionV();

    Object getOptionW();

    Object getFlaggedOptionX(boolean selected);

    Object getOptionY();

    Object getFlaggedOptionZ(boolean selected);

    Object getFlaggedOptionLowerA(boolean selected);

    Object getFlaggedOptionLowerAlt(boolean selected);

    Object getFlaggedOptionLowerB(boolean selected);

    Object getFlaggedOptionLowerBAlt(boolean selected);

    Object getFlaggedOptionLowerC(boolean selected);

    Object getFlaggedOptionLowerCAlt(boolean selected);

    Object getOptionLowerD();

    Object getFlaggedOptionLowerDAlt(boolean selected);

    Object getOptionLowerE();

    Object getOptionLowerEAlt();

    Object getFlaggedOptionLowerF(boolean selected);

    Object getFlaggedOptionLowerFAlt(boolean selected);

    Object getOptionLowerG();

    Object getOptionLowerGAlt();

    Object getFlaggedOptionLowerH(boolean selected);

    Object getFlaggedOptionLowerHAlt(boolean selected);

    Object getFlaggedOptionLowerI(boolean selected);

    Object getFlaggedOptionLowerIAlt(boolean selected);

    Object getOptionLowerJ();

    Object getFlaggedOptionLowerJAlt(boolean selected);

    Object getFlaggedOptionLowerK(boolean selected);

    Object getOptionLowerKAlt();

    Object getOptionLowerL();

    Object getFlaggedOptionLowerLAlt(boolean selected);

    Object getFlaggedOptionLowerM(boolean selected);

    Object getOptionLowerMAlt();

    Object getFlaggedOptionLowerN(boolean selected);

    Object getOptionLowerNAlt();

    Object getFlaggedOptionLowerO(boolean selected);

    Object getFlaggedOptionLowerOAlt(boolean selected);

    Object getOptionLowerP();

    Object getFlaggedOptionLowerPAlt(boolean selected);

    Object getOptionLowerQ();

    Object getFlaggedOptionLowerQAlt(boolean selected);

    Object getFlaggedOptionLowerR(boolean selected);

    Object getFlaggedOptionLowerRAlt(boolean selected);

    Object getFlaggedOptionLowerS(boolean selected);

    Object getOptionLowerSAlt();

    Object getOptionLowerT();

    Object getFlaggedOptionLowerTAlt(boolean selected);

    Object getFlaggedOptionLowerU(boolean selected);

    Object getFlaggedOptionLowerV(boolean selected);

    Object getFlaggedOptionLowerW(boolean selected);

    Object getFlaggedOptionLowerX(boolean selected);

    Object getFlaggedOptionLowerY(boolean selected);

    Object getFlaggedOptionLowerZ(boolean selected);

    // The icons by what they show, each one of the icons above.

    /** The first footer button (OK), icons 11/12. */
    default Object getFirstPreviewIcon(boolean selected) {
        return getFlaggedOptionLowerA(selected);
    }

    /** The second footer button (back), icons 13/14. */
    default Object getBackButtonImage(boolean selected) {
        return getFlaggedOptionLowerTAlt(selected);
    }

    /** The second footer button, the back icon. */
    default Object getSecondPreviewIcon(boolean selected) {
        return getFlaggedOptionLowerTAlt(selected);
    }

    /** The footer button of the sync screen, icons 15/16. */
    default Object getFooterIcon(boolean selected) {
        return getFlaggedOptionLowerFAlt(selected);
    }

    /** The footer button of the sync status screen, icons 17/18. */
    default Object getStatusFooterIcon(boolean selected) {
        return getFlaggedOptionLowerAlt(selected);
    }

    /** The footer button of the options screen, icons 19/20. */
    default Object getOptionFooterIcon(boolean selected) {
        return getFlaggedOptionZ(selected);
    }

    /** The footer button of the info screen, icons 21/22. */
    default Object getPreviewBitmap(boolean selected) {
        return getFlaggedOptionF(selected);
    }

    /** The close button of dialogs, icons 25/26. */
    default Object getCloseIcon(boolean selected) {
        return getFlaggedOptionLowerOAlt(selected);
    }

    /** The table settings (column list) button, icons 27/28. */
    default Object getSettingsIcon(boolean selected) {
        return getFlaggedOptionLowerX(selected);
    }

    /** The switch of a table to its detail view, icons 29/30. */
    default Object getDetailIcon(boolean selected) {
        return getFlaggedOptionLowerCAlt(selected);
    }

    /** The the detail view switch (getDetailIcon). */
    default Object getDetailViewIcon(boolean selected) {
        return getFlaggedOptionLowerCAlt(selected);
    }

    /** The switch of a table back to its list, icons 31/32. */
    default Object getListIcon(boolean selected) {
        return getFlaggedOptionLowerDAlt(selected);
    }

    /** The the table view switch (getListIcon). */
    default Object getTableViewIcon(boolean selected) {
        return getFlaggedOptionLowerDAlt(selected);
    }

    /** The expanded group button, icons 33/34. */
    default Object getExpandedImage(boolean selected) {
        return getFlaggedOptionLowerBAlt(selected);
    }

    /** The collapsed group button, icons 35/36. */
    default Object getCollapsedImage(boolean selected) {
        return getFlaggedOptionLowerI(selected);
    }

    /** The menu switch to the grid, icons 48/49 (the size of drawable i48). */
    default Object getGridSwitchViewIcon(boolean selected) {
        return getFlaggedOptionLowerY(selected);
    }

    /** The image menu switch to the preview, as the grid switch. */
    default Object getPreviewModeIcon(boolean selected) {
        return getFlaggedOptionLowerY(selected);
    }

    /** The menu switch to the list, icons 55/56. */
    default Object getListSwitchViewIcon(boolean selected) {
        return getFlaggedOptionLowerPAlt(selected);
    }

    /** The image menu switch to the items, as the list switch. */
    default Object getItemsModeIcon(boolean selected) {
        return getFlaggedOptionLowerPAlt(selected);
    }

    /** The alternate item icon, icons 57/58. */
    default Object getAlternateIconImage(boolean selected) {
        return getFlaggedOptionLowerIAlt(selected);
    }

    /** The previous button, icons 61/62 (drawable i61 sizes the next and previous buttons). */
    default Object getPreviousIcon(boolean selected) {
        return getFlaggedOptionT(selected);
    }

    /** The next button, icons 63/64. */
    default Object getNextIcon(boolean selected) {
        return getFlaggedOptionLowerS(selected);
    }

    /** The calendar switch to the day view, icons 65/66. */
    default Object getDayViewIcon(boolean selected) {
        return getFlaggedOptionLowerR(selected);
    }

    /** The calendar switch to the week view, icons 67/68. */
    default Object getWeekViewIcon(boolean selected) {
        return getFlaggedOptionLowerZ(selected);
    }

    /** The calendar switch to the month view, icons 69/70. */
    default Object getMonthViewIcon(boolean selected) {
        return getFlaggedOptionLowerRAlt(selected);
    }

    /** The calendar day, icons 72/73. */
    default Object getCalendarIcon(boolean selected) {
        return getFlaggedOptionJ(selected);
    }

    /** The date dialog button, icons 74/75. */
    default Object getStateBitmap(boolean selected) {
        return getFlaggedOptionLowerF(selected);
    }

    /** The capture image button, icons 80/81. */
    default Object getCaptureImageBitmap(boolean selected) {
        return getFlaggedOptionG(selected);
    }

    /** The choose image button, icons 82/83. */
    default Object getChooseImageBitmap(boolean selected) {
        return getFlaggedOptionLowerQAlt(selected);
    }

    /** The capture location button, icons 84/85. */
    default Object getLocationBitmap(boolean selected) {
        return getFlaggedOptionLowerHAlt(selected);
    }

    /** The show map button, icons 86/87. */
    default Object getMapBitmap(boolean selected) {
        return getFlaggedOptionU(selected);
    }

    /** The action button of capture screens, icons 88/89. */
    default Object getActionIcon(boolean selected) {
        return getFlaggedOptionLowerV(selected);
    }

    /** The refresh button, icons 90/91. */
    default Object getRefreshIcon(boolean selected) {
        return getFlaggedOptionLowerJAlt(selected);
    }

    /** The clear button, icons 92/93. */
    default Object getClearIcon(boolean selected) {
        return getFlaggedOptionLowerO(selected);
    }

    /** The send button of documents, icons 94/95. */
    default Object getDrawable(boolean selected) {
        return getFlaggedOptionLowerU(selected);
    }

    /** The list button of the map, icons 96/97. */
    default Object getIcon(boolean selected) {
        return getFlaggedOptionR(selected);
    }

    /** The option box, icons 483/484. */
    default Object getOptionImage(boolean selected) {
        return getFlaggedOptionLowerN(selected);
    }

    /** The disabled selected option box, icons 486/487. */
    default Object getCompactOptionImage(boolean selected) {
        return getFlaggedOptionLowerW(selected);
    }

    /** The option box in tables, icons 489/490. */
    default Object getTableOptionImage(boolean selected) {
        return getFlaggedOptionLowerLAlt(selected);
    }

    /** The disabled selected option box in tables, icons 494/495. */
    default Object getCompactTableOptionImage(boolean selected) {
        return getFlaggedOptionX(selected);
    }

    /** The side bar toggle, icons 800/801. */
    default Object getSideBarIcon(boolean selected) {
        return getFlaggedOptionLowerH(selected);
    }

    /** The image menu item without an image, icons 802/803. */
    default Object getPlaceholderIcon(boolean selected) {
        return getFlaggedOptionQ(selected);
    }

    /** The button shadow, icons 900/901. */
    default Object getBackgroundBitmap(boolean selected) {
        return getFlaggedOptionS(selected);
    }

    /** The item icon, icons 904/905. */
    default Object getIconImage(boolean selected) {
        return getFlaggedOptionLowerK(selected);
    }

    /** The date field, icon 427. */
    default Object getDateIcon() {
        return getOptionC();
    }

    /** The time field, icon 428. */
    default Object getTimeIcon() {
        return getOptionB();
    }

    /** The date and time field, icon 429. */
    default Object getDateTimeIcon() {
        return getOptionV();
    }

    /** The first visual option of a drop-down, icon 432. */
    default Object getFirstOptionIcon() {
        return getOptionLowerSAlt();
    }

    /** The second visual option of a drop-down, icon 433. */
    default Object getSecondOptionIcon() {
        return getOptionLowerMAlt();
    }

    /** The drop-down arrow, icon 434. */
    default Object getDropdownIcon() {
        return getOptionA();
    }

    /** The clear action of text fields, icon 437. */
    default Object getClearIcon() {
        return getOptionLowerJ();
    }

    /** The disabled option box, icon 485. */
    default Object getSelectedOptionImage() {
        return getOptionL();
    }

    /** The selected item icon, icon 488. */
    default Object getSelectedIconImage() {
        return getOptionP();
    }

    /** The disabled option box in tables, icon 491. */
    default Object getSelectedTableOptionImage() {
        return getOptionLowerKAlt();
    }

    /** The header of a dialog with one button, icon 477 (drawable i477). */
    default Object getHeaderBitmap() {
        return getOptionM();
    }

    /** The focused button shadow, icon 902. */
    default Object getFocusedBitmap() {
        return getOptionK();
    }

    /** The button shadow at rest, icon 903. */
    default Object getNeutralBitmap() {
        return getOptionLowerNAlt();
    }

    /** The selected alternate item icon, icon 71. */
    default Object getSelectedAlternateIconImage() {
        return getOptionH();
    }

    /** The image menu blank cell, icon 76. */
    default Object getBlankIcon() {
        return getOptionLowerD();
    }
}
