/*
 * Draws a one-line label onto a canvas: a title, an optional smaller subtitle and an optional
 * stroked arrow icon, all scaled together so the row fits a target size. drawLabel measures both
 * strings at the style's base sizes through measureBounds, derives one scale factor from the row's
 * total width, caps the scaled text sizes, builds paints with createPaint and places the texts by
 * the alignment codes. separatorWidth adds a fixed gap between title and subtitle whenever a
 * subtitle is given. The icon is drawn last, centred on the canvas and pushed right by half the
 * text row.
 */
package app.listitem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.core.SplashScreenConfig;
import app.style.Point2;
import app.ui.util.ViewStyles;
import app.util3.StringUtils2;

public class LabelRenderer
{
    /**
     * Scratch rectangle shared by every drawLabel call; each call overwrites it when measuring its
     * title, so it only ever holds the latest title's bounds.
     */
    static public final Rect textBounds = new Rect();
    static public final Typeface boldTypeface =  Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

    /**
     * Sizes and draws the label in one pass. pSize is the target pixel length for the larger of
     * the row's width and height. pAlignHorizontal 0 is left, 1 is right and any other value
     * centres. pAlignVertical 1 is top, 2 is bottom and any other value centres. pPercentageWeight
     * puts the subtitle before the title, and pExagerated makes the icon as tall as the title
     * instead of 90% of it.
     */
    static public void drawLabel(final Context pContext, Canvas pCanvas, String pText1, String pText2,
                                 Point2 pStyle, int pSize, byte pIconType, int pColor,
                                 String pText1Reference, String pText2Reference, int pOffsetY, byte pAlignHorizontal, byte pAlignVertical, boolean pExagerated, boolean pPercentageWeight )
    {
        // Strings that StringUtils2.isEmpty reports as empty are replaced with "" before
        // measuring.
        String    text1 = StringUtils2.isEmpty( pText1 ) ? "" : pText1;
        String    text2 = StringUtils2.isEmpty( pText2 ) ? "" : pText2;

        final int W = pCanvas.getWidth();
        final int H = pCanvas.getHeight();
        // Positive pOffsetY moves the centred text down, since canvas y grows downward; the icon
        // is shifted by the same offset.
        final Point center = new Point( W / 2, H / 2 + pOffsetY );

        float step1Finale, step2Finale;
        float step3Finale, step4Finale;

        int icon_symbol_size1 = 0;
        boolean has_icon = pIconType != 0;

        // Units are font size fractions
        final float _scalableTextSize = SplashScreenConfig.getTextSize( pStyle.y );
        // The subtitle is measured at two thirds of the title's base size, which matches the
        // two-thirds cap applied to it after scaling.
        final float _middleTextSize = _scalableTextSize * 2.0f / 3.0f;

        // When a reference string is given, the bounds come from it instead of the actual text, so
        // a label whose value changes keeps the same scale.
        Rect boundsText1 = LabelRenderer.measureBounds( text1, pStyle, pText1Reference, _scalableTextSize );
        Rect boundsText2 = LabelRenderer.measureBounds( text2, pStyle, pText2Reference, _middleTextSize );

        // cool feature: small icon size fraction of text height
        if( has_icon )
        {
            int text_height = boundsText1.height();
            // Example: a title 40 px tall gives a 36 px icon, or 40 px when exaggerated. With no
            // icon the size stays 0, and so does the gap.
            int title_icon_size = pExagerated ? text_height : (int)(text_height * 0.9f);

            icon_symbol_size1 = title_icon_size;
        }

        int step1 = icon_symbol_size1;
        // gap next to the icon, a quarter of the icon size
        float icon_gap = step1 / 4.0f;

        // weighted sum of scalar sizes
        int row_width1 = boundsText1.width();
        int row_width2 = boundsText2.width();

        // Unscaled row width. Example: text widths 100 and 40 with a 36 px icon and 9 px gap give
        // 185.
        float center_space = row_width1 + row_width2 + step1 + icon_gap ;
        int _s1 = boundsText1.height();
        int _s2 = boundsText2.height();
        int icon_box_height_size = (_s1 > _s2) ? _s1 : _s2 ;

        // The larger of row width and row height sets the scale, so a very short row is sized by
        // its height. Continuing the example, 185 wins over a smaller height, and pSize 370 gives
        // title_scale 2.
        float title_size = center_space < icon_box_height_size ? icon_box_height_size : center_space;
        float title_scale = pSize / title_size ;

        // text sizes are capped by the style's maximum size
        float _limitConstraint = SplashScreenConfig.getTextSizeInPixels( pStyle.y );

        float _oversizedConstraint2 = _scalableTextSize * title_scale;
        float _oversizedConstraint3 = _middleTextSize * title_scale;
        float _subtitleLimitConstraint = SplashScreenConfig.getTextSizeInPixels( pStyle.y ) * 2.0f / 3.0f;

        // Only the two text sizes are capped. With scale 2 and a base title size of 30, the title
        // would be 60 but stops at the style's pixel limit. The icon and its gap always take the
        // full scale.
        step1Finale = _oversizedConstraint2 > _limitConstraint ? _limitConstraint : _oversizedConstraint2; // title
        step2Finale = _oversizedConstraint3 > _subtitleLimitConstraint ? _subtitleLimitConstraint : _oversizedConstraint3; // subtitle
        step3Finale = icon_symbol_size1 * title_scale; // icon symbol
        step4Finale = icon_gap * title_scale; // icon margin

        Float[] result = { step1Finale, step2Finale, step3Finale, step4Finale };

        float text_size_1 = result[0], text_size_2 = result[1];
        float icon_symbol_size = result[2], icon_margin_end = result[3];
        float display_title_height = 0, display_sub_height = 0;

        Paint paint1 = LabelRenderer.createPaint( text_size_1, pStyle );
        Paint paint2 = LabelRenderer.createPaint( text_size_2, pStyle );

        // Despite the names, these hold the advance widths of the two strings at their final
        // sizes, and every horizontal position below is built from them.
        display_title_height = paint1.measureText( text1 );
        display_sub_height = paint2.measureText( text2 );
        float descent = paint1.descent();
        // Ascent is negative in Android's Paint, so this sum is normally negative. It is only used
        // to shift a lone "%" subtitle.
        float text_extent = paint1.ascent() + descent;

        float positiony1, positiony2, positionTitleX = 0, positionSubtitleX = 0;

        // Centred case: the row is centred on center.x using the title, subtitle and icon widths;
        // the separator is not counted in footerWidth. With pPercentageWeight the order is
        // subtitle, separator, title.
        if( pAlignHorizontal != 0 && pAlignHorizontal != 1 )
        {
            float footerWidth = display_title_height + display_sub_height + icon_symbol_size + icon_margin_end;
            if( pPercentageWeight ){
                positionSubtitleX = center.x - footerWidth / 2;
                positionTitleX = separatorWidth( pText2 ) + positionSubtitleX + display_sub_height;
            }else{
                positionTitleX = center.x - footerWidth / 2;
                positionSubtitleX = positionTitleX + display_title_height + separatorWidth( pText2 );
            }
        }
        else
        if( pAlignHorizontal == 1 ) {

            float footerWidth;

            // Right-aligned case: with pPercentageWeight the title plus icon space ends at the
            // right edge and the subtitle is laid out to its left. Otherwise the whole row ends at
            // the right edge, with the subtitle after the title.
            if( pPercentageWeight ) {
                footerWidth = display_title_height + icon_symbol_size + icon_margin_end;
                positionTitleX = W - footerWidth ;
                positionSubtitleX = positionTitleX  - separatorWidth( pText2 ) - display_sub_height ;
            }
            else{
                footerWidth = display_title_height + display_sub_height + icon_symbol_size + icon_margin_end;
                positionTitleX = W - footerWidth ;
                positionSubtitleX = positionTitleX + display_title_height + separatorWidth( pText2 );
            }
        }
        else {
            // Left-aligned case from x = 0, keeping the subtitle-first order when
            // pPercentageWeight is set.
            if( pPercentageWeight ){
                positionTitleX = separatorWidth( pText2 ) + display_sub_height;
                positionSubtitleX = 0;
            }else{
                positionTitleX = 0;
                positionSubtitleX = positionTitleX + display_title_height + separatorWidth( pText2 );
            }
        }
        // This is half the text row plus the icon margin. Adding it to the canvas centre places
        // the icon right of centre whatever the horizontal alignment.
        final float centralizedX = ( display_title_height + separatorWidth( pText2 ) + display_sub_height + icon_margin_end ) / 2;

        // the title bounds drive the vertical alignment
        Rect bounds = LabelRenderer.textBounds;
        paint1.getTextBounds(text1, 0, text1.length(), bounds);

        if( pAlignVertical == 1 ) {
            // Top alignment puts the baseline so the top of the title bounds sits on the canvas top.
            positiony1 = 0 - bounds.top;
            positiony2 = positiony1;
        }else
            if( pAlignVertical == 2 ) {
                // Bottom alignment puts the baseline on the canvas's bottom edge.
                positiony1 = H;
                positiony2 = positiony1;
            }
            else {
                // Centres the title's ink box on center.y. With center.y 100 and bounds top -30,
                // bottom 10, exactCenterY is -10 and the baseline lands at 110. The subtitle
                // shares this baseline in every case.
                positiony1 = (int) ((float)center.y - bounds.exactCenterY()) ;
                positiony2 = positiony1;
        }

        if( !StringUtils2.isEmpty(pText1) ) {
            pCanvas.drawText(pText1, positionTitleX, positiony1, paint1);
        }

        if( !StringUtils2.isEmpty( text2 ) ) {
            // A subtitle that is exactly "%" moves by a third of text_extent, which lifts it when
            // that value is negative.
            if (text2.equals("%"))
                positiony2 += (int)( text_extent / 3 );
            pCanvas.drawText(text2, positionSubtitleX, positiony2, paint2);
        }
        if( pIconType != 0 )
        {
            int offset = pOffsetY;
            int rotation = 0;
            int icon_size = (int)(icon_symbol_size);

            Paint paint = new Paint();
            paint.setStyle( Paint.Style.STROKE );
            paint.setAntiAlias(true);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // This width is replaced by border before the path is drawn.
            paint.setStrokeWidth( paint.getStrokeWidth() * 1.5f );
            paint.setColor( pColor );

            // Icon types 2 to 5 rotate the arrow 35, 90, 135 or 180 degrees; type 1 and any other
            // non-zero code keep it pointing up.
            switch( pIconType ){
                case 2:
                {
                    rotation = 35;
                }
                break;
                case 3:
                {
                    rotation = 90;
                }
                break;
                case 4:
                {
                    rotation = 135;
                }
                break;
                case 5:
                {
                    rotation = 180;
                }
                break;
                case 1:
                {
                }
            }

            // compute in integral units
            float half_square_size = icon_size;
            // Example for icon_size 36: border 6 and horizontal_length 30 give p1 (6,21), p2
            // (21,6), p3 (36,21) and p4 (21,36). That is a chevron from the left and right
            // midpoints up to the top midpoint, plus a stem from the top down to the bottom.
            float border = half_square_size / 6;
            float horizontal_length = (int)( half_square_size - border );
            float p1x = border, p1y = horizontal_length / 2 + border;
            float p2x = horizontal_length / 2 + border, p2y = border;
            float p3x = horizontal_length + border, p3y = horizontal_length / 2 + border;
            float p4X = horizontal_length / 2 + border, p4y = horizontal_length + border;

            // The strokes are one sixth of the icon size thick.
            paint.setStrokeWidth( border );

            Path path = new Path();

            path.moveTo(p1x,p1y);
            path.lineTo(p2x,p2y);
            path.lineTo(p3x,p3y);
            path.moveTo(p2x,p2y);
            path.lineTo(p4X,p4y);
            RectF box = new RectF();
            Matrix m = new Matrix();
            // Rotation is about the origin, and positive degrees turn clockwise on screen, so 90
            // points the arrow right and 180 points it down. Afterwards the path may sit at
            // negative coordinates, which the offset removes.
            m.postRotate( rotation,0, 0 );
            path.transform( m );

            // Bounds are taken after rotating so the offset can centre the rotated box on the
            // canvas middle, then move it right by centralizedX and down by pOffsetY.
            path.computeBounds(box, true);
            path.offset( pCanvas.getWidth()/2 - box.width()/2 - box.left + centralizedX , pCanvas.getHeight()/2 - box.height()/2 - box.top + offset );

            pCanvas.drawPath( path, paint);
        }
    }

    /**
     * Builds an anti-aliased fill paint in the style's color and typeface at the given pixel size;
     * drawLabel makes one for the title and one for the subtitle.
     */
    static public Paint createPaint(
            final float pSize,
            Point2 pStyle )
    {
        Paint paint = new Paint();
        paint.setColor( pStyle.color );
        paint.setStyle( Paint.Style.FILL);
        paint.setTextSize( pSize );
        paint.setTypeface( ViewStyles.createTypeface( pStyle ) );
        paint.setAntiAlias( true );

        return paint;
    }
    /**
     * Measures the ink bounds of pReferenceText when it is not empty, otherwise those of pText,
     * using the style typeface and given size. When both are empty it returns an all-zero Rect, so
     * that text adds no width or height. Each call returns a new Rect.
     */
    static public Rect measureBounds( String pText, Point2 pStyle, String pReferenceText, float pTextSize )
    {
        Paint paint = new Paint();
        paint.setStyle( Paint.Style.FILL);
        paint.setTypeface( ViewStyles.createTypeface( pStyle ) );
        paint.setTextSize( pTextSize );

        Rect textBounds = new Rect();

        if( StringUtils2.isEmpty( pReferenceText ) ) {
            if( !StringUtils2.isEmpty( pText ) )
                paint.getTextBounds(pText, 0, pText.length(), textBounds);
        }else
            paint.getTextBounds(pReferenceText, 0, pReferenceText.length(), textBounds);
        return textBounds;
    }

    /**
     * Returns the gap between title and subtitle: half of SplashScreenConfig's text size for code
     * 1, truncated to int, or 0 when pText is empty, so a missing subtitle adds no gap.
     */
    public static int separatorWidth( String pText )
    {
        return StringUtils2.isEmpty( pText ) ? 0 : (int)(SplashScreenConfig.getTextSize( (byte) 1 ) / 2.0f);
    }

}
