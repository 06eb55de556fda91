package camera.ui;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

/**
 * Measures itself to a fixed width:height ratio, optionally capped to heightLimit.
 */
public class AspectRatioTextureView extends TextureView
{
    public int ratioWidth          = 0;
    public int ratioHeight         = 0;
    public int heightLimit         = 0;
    public boolean stretch;
    public int measuredWidth;
    public int measuredHeight;
    
    public AspectRatioTextureView(Context context)
    {
        super(context, null, 0);
        int screenheight = getResources().getDisplayMetrics().heightPixels;
        measuredWidth = 0;
        measuredHeight = 0;
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height, boolean stretch,int heightLimit)
    {
        // Zero is accepted and makes onMeasure fall back to the raw spec sizes; only negatives are
        // ignored.
        if(width < 0 || height < 0)  return;
        
        this.ratioWidth 	= 	width;
        this.ratioHeight 	= 	height;
        this.stretch		=	stretch;
        this.heightLimit	= 	heightLimit;
        
        // The layout request is posted so it runs on the view's thread after the current frame
        // rather than inside the caller.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                requestLayout();
            }
        });
    }

    public final void adjustMeasuredSize()
    {
        // The width is scaled by the same factor the height is clamped by. A heightLimit of 0
        // applies no limit.
        if(heightLimit > 0
        		&& measuredHeight > heightLimit
        		&& !stretch)
        {
        	// Shrink the width by the same factor the height exceeds the limit
        	double temp	=	(double) measuredHeight / heightLimit;
        	measuredWidth	=	(int) (measuredWidth / temp);
        	measuredHeight	= 	heightLimit;
        } 

        setMeasuredDimension(measuredWidth,measuredHeight);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width 	= View.MeasureSpec.getSize(widthMeasureSpec);
        int height 	= View.MeasureSpec.getSize(heightMeasureSpec);

        if(ratioWidth == 0
        		|| ratioHeight == 0) 
        {
            setMeasuredDimension(width, height);
        }
        else
        {
        	// These hold raw MeasureSpec values (mode bits included) only until both branches
        	// below overwrite them.
        	measuredWidth	= widthMeasureSpec;
        	measuredHeight	= heightMeasureSpec;

            // Choose the limiting dimension: if the full height would need more width than is
            // available, height is derived from width, otherwise width from height. Example: width
            // 1080, height 1920, ratio 4:3 gives 1920*4/3 = 2560 > 1080, so height becomes
            // 1080*3/4 = 810.
            if(width < height * ratioWidth/ratioHeight)
            {
            	measuredHeight = width * ratioHeight / ratioWidth;
            	
            	if(!stretch) measuredWidth = width;
            	else			measuredWidth = (int)(measuredHeight/1.33);
            	
            	adjustMeasuredSize();
            }
            else 
            {
            	measuredWidth = height * ratioWidth / ratioHeight;
            	
            	if(!stretch) measuredHeight = height;
            	else			measuredHeight	=	(int)(measuredWidth/1.33);
            	
            	adjustMeasuredSize();
            }
        }
    }
}
