/*
 * Shows a prerendered picture of a background bitmap with menu items painted on it, and lets the
 * user pan it by dragging. The constructor corrects each item's position, stores its center,
 * diameter and origin, and paints every item into overlayBitmap once. onTouch hit-tests touches
 * and turns drag movement into deltaX/deltaY. onDraw applies these to offsetX/offsetY within the
 * bitmap's bounds and then clears them. After such a draw, the offsets reach the scroll listener
 * one second later; when scrolling is set, onDraw places the bitmap from scrollX/scrollY instead.
 */
package app.imagemenu;


import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;

import app.layout.LayoutUtils;
import app.screen2.ImageMenuScreenView;

/**
 * View that supports panning via onTouch interaction
 * 
 */
public class PannableImageView extends View implements View.OnTouchListener {

	/**A Paint instance to draw with **/
	public final Paint paint;

	public Bitmap baseBitmap;

	public Bitmap overlayBitmap;

	public Canvas canvas;

	public ArrayList<ImageMenuItem> items;

	/** Instance of {@link Display} to measure our desired sizes **/
	public final Display display;

	/**
	 * Raw screen position of the last touch-down or move event; each move measures its step from
	 * here.
	 */
	public float touchDownX = 0;

	public float touchDownY = 0;

	/**
	 * Where the overlay's top-left corner is drawn in the view, zero or negative while panned;
	 * touches subtract it to hit-test in bitmap coordinates.
	 */
	public float offsetX = 0;

	public float offsetY = 0;

	/**
	 * Bitmap point that onDraw centers in the view when scrolling is set; onDraw rewrites it to
	 * the clamped top-left position.
	 */
	public float scrollX = 0;

	public float scrollY = 0;

	/**
	 * Finger movement since the previous move event, consumed and reset to zero by the next
	 * onDraw.
	 */
	public float deltaX = 0;
	public float deltaY = 0;

	/**
	 * Picks the onDraw branch and is cleared at the end of each draw, so it affects only one
	 * frame.
	 */
	public boolean scrolling;

	

	/** Listener that is told the current drawing offsets **/
	public ScrollListener listener;

	/**
	 * Receives item taps and clicks; it is cast to ImageMenuScreenView on each hit, so it must be
	 * one.
	 */
	public SelectionListener selectionListener;

	

	/**{@link PannableImageView} default constructor : 
	 * Creates a new Instance of {@link PannableImageView} 
	 * @param context
	 * @param image
	 * @param items
	 * @param selectionListener
	 * @param view
	 */
	public PannableImageView(Context context, Bitmap image, ArrayList<ImageMenuItem> items, SelectionListener selectionListener, ScrollListener view) {
		super(context);
		this.paint = new Paint();
		this.listener = view;
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.display = wm.getDefaultDisplay();
		
		this.baseBitmap = image;
		
		// The overlay has the base's size, so positions corrected against the base match overlay
		// pixels; ARGB_4444 uses half the memory of ARGB_8888, at lower colour depth.
		this.overlayBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_4444);
		canvas = new Canvas(this.overlayBitmap);
		
		this.items = items;
		Paint paint = new Paint();
			
		Matrix matrix = new Matrix();
		canvas.drawBitmap(this.baseBitmap, matrix, paint);
		//correct positions if necessary
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			ImageMenuItem imageMenuItem = (ImageMenuItem) iterator.next();
			Bitmap bitmap = imageMenuItem.getCurrentBitmap();
			int positionX = imageMenuItem.xPos;
			int positionY = imageMenuItem.yPos;
			int realPositionX = LayoutUtils.centerOffset(positionX, this.baseBitmap.getWidth(), bitmap.getWidth());
			int realPositionY = LayoutUtils.centerOffset(positionY, this.baseBitmap.getHeight(), bitmap.getHeight());
			
			imageMenuItem.xPos = realPositionX;
			imageMenuItem.yPos = realPositionY;
			// containsPoint tests touches against this center and against the diameter, which is
			// taken from the bitmap width.
			imageMenuItem.setCenter(realPositionX + bitmap.getWidth()/2, realPositionY + bitmap.getHeight()/2);
			imageMenuItem.diameter = bitmap.getWidth();
			canvas.drawBitmap(bitmap, realPositionX, realPositionY, paint);
			imageMenuItem.originX = realPositionX;
			imageMenuItem.originY = realPositionY;
		}
		setOnTouchListener(this);
		this.selectionListener = selectionListener;		
	}
	
	/**Helper method for {@link View#onMeasure(int, int)} **/
	public final int measureSize(int spec, int defaultSize) {
		int specMode = MeasureSpec.getMode(spec);
		int specSize = MeasureSpec.getSize(spec);
		int returnSize = 0;

		// EXACTLY takes the parent's size, AT_MOST caps the default by it (a default of 1080 with
		// AT_MOST 800 gives 800), and UNSPECIFIED uses the default.
		if (specMode == MeasureSpec.EXACTLY) {
			returnSize = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			returnSize = Math.min(defaultSize, specSize);
		} else {
			returnSize = defaultSize;
		}
		return returnSize;
	}
	


    /**
     * Finds the currently selected item.
     * 
     * @return index of the selected item, default 1
     */
    public int getCurrentSelectedIndex() {
    	// Returns the index of the first selected item in list order.
    	for (ImageMenuItem item : items) {
			if (item.selected) {
				return item.index;
			}
		}
    	return 1;
    }
    
    public Bitmap getOverlayBitmap() {
    	return overlayBitmap;
    }
    
    
    /** {@link Handler} on the main thread used to post {@link PannableImageView#scrollRunnable} **/
	public Handler handler = new Handler(Looper.getMainLooper());
	/** Passes the current offsets to the scroll listener; posted one second after a draw **/
	public Runnable scrollRunnable = new Runnable() {

		@Override
		public void run() {
			((ImageMenuScreenView) listener).shiftPreviewViews(offsetX, offsetY);
		}
	};
    
    @Override
    public void onDraw(Canvas canvas) {
    	if (overlayBitmap == null) {
    		return;
    	}
    	boolean xIsMin = false, xIsMax = false, yIsMin = false, yIsMax = false;
    	if (!scrolling) {
    		float xDraw = offsetX + deltaX;
    		
         	// An offset is taken only while it stays strictly inside the bitmap's range: with a
         	// view 1080 wide and a bitmap 2000 wide the range is -920..0, so offsetX -100 plus 50
         	// moves to -50, but plus 150 is rejected and stays -100.
         	if(0 > xDraw && xDraw > (getMeasuredWidth() - overlayBitmap.getWidth()- 0))
         		offsetX += deltaX;
         	
         	float yDraw = offsetY + deltaY;

         	if(0 > yDraw && yDraw > (getMeasuredHeight() - overlayBitmap.getHeight()- 0))
         		offsetY += deltaY;
         	
         	canvas.drawBitmap(overlayBitmap, offsetX,offsetY, this.paint);
         	
           	// Removing the pending runnable first means the listener hears the offsets only once
           	// drawing has paused for a second.
           	handler.removeCallbacks(scrollRunnable);
            handler.postDelayed(scrollRunnable, 1000);    		
    	}
    	else{
    		int measuredWidth = getMeasuredWidth();
    		int measuredHeight = getMeasuredHeight();

    		// clamp the scroll position to the bitmap bounds
    		if(scrollX < measuredWidth / 2f){
    			scrollX = 1;
    			xIsMin = true;
    		}
    		if(scrollX > baseBitmap.getWidth() - measuredWidth/2){
    			scrollX = baseBitmap.getWidth() - measuredWidth;
    			xIsMax = true;
    		}

    		
    		if(scrollY < measuredHeight / 2f){
    			scrollY = 1;
    			yIsMin = true;
    		}
    		// A bitmap shorter than the view can't scroll vertically, so it stays pinned at the
    		// top.
    		if(baseBitmap.getHeight() < measuredHeight){
    			scrollY = 1;
    			yIsMin = true;
    		}
    		else if(scrollY > baseBitmap.getHeight() - (measuredHeight/2)){
    			scrollY = baseBitmap.getHeight() - measuredHeight;
    			yIsMax = true;
    		}
        	
    		// an unclamped position gets centered in the view
    		if(!xIsMin && !xIsMax){
    			 // Centering example: a bitmap 3000 wide, a view 1080 wide and scrollX 1500 give
    			 // scrollX 960 and offsetX -960, putting bitmap x 1500 at the view's middle.
    			 scrollX = scrollX-(measuredWidth/2);
    		}
        	if(!yIsMin && !yIsMax){
        		scrollY = scrollY-(measuredHeight/2);
        	}
        	offsetX=-scrollX;
        	offsetY=-scrollY;
    		canvas.drawBitmap(overlayBitmap, offsetX,offsetY,this.paint);
    		((ImageMenuScreenView) this.listener).shiftPreviewViews(offsetX, offsetY);
    	}

    	// Resetting here makes each delta count once, even if the view redraws for other reasons.
    	scrolling = false;
    	deltaX = 0;
    	deltaY = 0;
    	
    }
    
	

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The display size is the default, so under UNSPECIFIED the view asks for the whole
		// screen.
		int width = display.getWidth();
		int height = display.getHeight();
		
		width = measureSize(widthMeasureSpec, width);
		height = measureSize(heightMeasureSpec, height);
		
		setMeasuredDimension(width, height);
	}

	/**
	 * On {@link MotionEvent}s : check hit on picture and handle hit selection on {@link MotionEvent#ACTION_DOWN},
	 * handle scrolling on {@link MotionEvent#ACTION_MOVE}
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getRawX();
				touchDownY = event.getRawY();
				for (ImageMenuItem item : this.items) {
				
				        // Subtracting the offsets maps view coordinates to bitmap coordinates:
				        // with offsetX -300, a tap at x 100 tests bitmap x 400.
				        if (item.containsPoint(event.getX()-offsetX, event.getY()-offsetY)) {
				        	// Tapping the selected item reports a click; tapping another item
				        	// makes it the only selected one and reports a tap.
				        	if (item.selected){
				        		((ImageMenuScreenView)selectionListener).onItemClick(item);
				        		return true;
				        	}
				        	else{
				        		for (ImageMenuItem it: this.items){
				        			it.selected = false;
				        		}
				        		item.selected = true;
				        		((ImageMenuScreenView)selectionListener).onItemTap(item);		        		
				        		return true;
				        	}
				        }
					
				}
			}
			 if(event.getAction() == MotionEvent.ACTION_MOVE){
					float copyX = touchDownX;
					float copyY = touchDownY;
					float testX = event.getRawX();
					float testY = event.getRawY();
						// touchDownX moves to the current position, so each move event adds only
						// its own step rather than the total drag.
						deltaX = testX - copyX;
						deltaY = testY - copyY;
						touchDownX = testX;
						touchDownY = testY;
							
					invalidate();
			}
			// Returning true for every action keeps this view receiving the gesture's later
			// events.
			return true;
	}
	
    /**
     * Declares no methods; onDraw and scrollRunnable cast the listener to ImageMenuScreenView to
     * call shiftPreviewViews.
     */
    public static interface ScrollListener{
    }
}
