/*
 * Holds shared layout sizes in pixels as public static ints, which the constructor fills by
 * converting fixed dp values through ScreenUtils.dpToPx and casting to int, dropping any fraction.
 * Because the fields are static, they read as 0 until an instance has been built. Each later
 * construction rewrites every field for all readers at once. Callers therefore need to construct
 * one Dimens before reading any size.
 */
package app.ui2;

import app.ui.util.ScreenUtils;
import survey.validation.AnswerValidator;

public class Dimens extends AnswerValidator {

  public static int dividerHeight;
  public static int maxItemWidth;
  public static int rowMinHeight;
  public static int tinyGap;
  public static int smallGap;
  public static int toolbarHeight;
  public static int borderWidth;
  public static int hairlineWidth;
  public static int buttonSize;
  public static int chipMinHeight;
  public static int chipMinWidth;
  public static int dialogWidth;
  public static int iconPadding;
  public static int textPaddingSmall;
  public static int listPaddingStart;
  public static int listPaddingEnd;
  public static int listPaddingTop;
  public static int listPaddingBottom;
  public static int marginTiny;
  public static int paddingMedium;
  public static int paddingLarge;
  public static int paddingXLarge;
  public static int paddingXXLarge;
  public static int paddingHuge;
  public static int sectionGap;
  public static int sectionGapSmall;
  public static int sectionGapLarge;
  public static int sectionGapXLarge;
  public static int cornerRadiusSmall;
  public static int iconSizeSmall;
  public static int dividerInset;
  public static int dividerOffset;
  public static int checkMarginRight;

  // sizes are converted from dp to px each time an instance is created
  public Dimens() {
    // Math.max keeps the divider visible: if the conversion yields 0.75, the cast gives 0 and the
    // floor raises it to 1.
    dividerHeight      = Math.max((int) ScreenUtils.dpToPx(1),1);
    maxItemWidth       = (int) ScreenUtils.dpToPx(500);
    // rowMinHeight and buttonSize both come from 44 dp, so a button fills a minimum-height row
    // exactly.
    rowMinHeight       = (int) ScreenUtils.dpToPx(44);
    tinyGap            = (int) ScreenUtils.dpToPx(3);
    smallGap           = (int) ScreenUtils.dpToPx(3);
    ScreenUtils.dpToPx(6);
    ScreenUtils.dpToPx(9);
    ScreenUtils.dpToPx(9);
    toolbarHeight      = (int) ScreenUtils.dpToPx(48);
    ScreenUtils.dpToPx(6);
    ScreenUtils.dpToPx(8);
    ScreenUtils.dpToPx(6);
    checkMarginRight   = (int) ScreenUtils.dpToPx(8);
    // Same one-pixel floor as dividerHeight, so borders never vanish on low-density screens.
    borderWidth        = Math.max((int) ScreenUtils.dpToPx(1),1);
    ScreenUtils.dpToPx(6);
    // Unlike dividerHeight and borderWidth, hairlineWidth has no one-pixel floor, so it can
    // truncate to 0 when the conversion gives less than 1.
    hairlineWidth      = (int) ScreenUtils.dpToPx(2);
    buttonSize         = (int) ScreenUtils.dpToPx(44);
    chipMinHeight      = (int) ScreenUtils.dpToPx(38);
    chipMinWidth       = (int) ScreenUtils.dpToPx(38);
    ScreenUtils.dpToPx(48);
    dialogWidth        = (int) ScreenUtils.dpToPx(96);
    ScreenUtils.dpToPx(6);
    ScreenUtils.dpToPx(6);
    iconPadding        = (int) ScreenUtils.dpToPx(3);
    textPaddingSmall   = (int) ScreenUtils.dpToPx(3);
    listPaddingStart   = (int) ScreenUtils.dpToPx(3);
    listPaddingEnd     = (int) ScreenUtils.dpToPx(3);
    listPaddingTop     = (int) ScreenUtils.dpToPx(3);
    listPaddingBottom  = (int) ScreenUtils.dpToPx(3);
    marginTiny         = (int) ScreenUtils.dpToPx(3);
    // The padding steps rise by 3 dp each, from 6 dp up to 18 dp; the pixel values keep that order
    // because truncation never reorders them.
    paddingMedium      = (int) ScreenUtils.dpToPx(6);
    paddingLarge       = (int) ScreenUtils.dpToPx(9);
    paddingXLarge      = (int) ScreenUtils.dpToPx(12);
    paddingXXLarge     = (int) ScreenUtils.dpToPx(15);
    paddingHuge        = (int) ScreenUtils.dpToPx(18);
    sectionGap         = (int) ScreenUtils.dpToPx(6);
    sectionGapSmall    = (int) ScreenUtils.dpToPx(3);
    sectionGapLarge    = (int) ScreenUtils.dpToPx(6);
    sectionGapXLarge   = (int) ScreenUtils.dpToPx(3);
    ScreenUtils.dpToPx(2);
    ScreenUtils.dpToPx(2);
    ScreenUtils.dpToPx(48);
    ScreenUtils.dpToPx(2);
    // The cast truncates, so 4 dp converting to 10.5 gives a radius of 10.
    cornerRadiusSmall  = (int) ScreenUtils.dpToPx(4);
    iconSizeSmall      = (int) ScreenUtils.dpToPx(2);
    dividerInset       = (int) ScreenUtils.dpToPx(3);
    dividerOffset      = (int) ScreenUtils.dpToPx(6);
  }

}
