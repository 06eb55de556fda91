package app.imagemenu;


import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenlaro.client.android.app.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.bitmap.BitmapUtils2;
import app.layout.LayoutUtils;
import app.screen2.ImageMenuScreenView;

/**
 * 
 * View for displaying ImageMenu items.
 * 
 */
public class ImageMenuView extends ImageView implements View.OnTouchListener {

	/** Listener for Selection updates **/
	public SelectionListener listener;
	/** Items this View draws **/
	public ArrayList<ImageMenuItem> items;
	/** Background bitmap the items are drawn on */
	public Bitmap baseBitmap;
	/** 
	 * Bitmap holding the composite picture based on {@link #baseBitmap} 
	 * augmented by the bitmaps of the {@link #items} 
	 */
	public Bitmap compositeBitmap;
	
	/** Canvas used to edit the {@link #compositeBitmap} */
	public Canvas canvas;

	/**
	 * The composite is built by scaling the dummy drawable to the base bitmap's size and drawing
	 * onto that copy; the base must be non-null.
	 */
	public ImageMenuView (Context context, Bitmap baseBitmap, ArrayList items, SelectionListener listener){
			super(context);
			this.listener = listener;
			this.items = items;
			this.baseBitmap = baseBitmap;
			Context ctx = getContext();
			int width = this.baseBitmap.getWidth();
			int height = this.baseBitmap.getHeight();
			
			Bitmap dummyBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icondummy);
			dummyBitmap = BitmapUtils2.scale(dummyBitmap, width, height);
			
			this.compositeBitmap = dummyBitmap;

			canvas = new Canvas(compositeBitmap);	
			Paint paint = new Paint();
			
			Matrix matrix = new Matrix();
			canvas.drawBitmap(this.baseBitmap, matrix, paint);
			//draw the menu items
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				ImageMenuItem imageMenuItem = (ImageMenuItem) iterator.next();
				Bitmap bitmap = imageMenuItem.getCurrentBitmap();
				int positiionX = imageMenuItem.xPos;
				int positionY = imageMenuItem.yPos;
				// Item positions are rewritten in place, so passing the same items through here
				// twice applies centerOffset to the already corrected values.
				int realPositionX = LayoutUtils.centerOffset(positiionX, this.baseBitmap.getWidth(), bitmap.getWidth());
				int realPositionY = LayoutUtils.centerOffset(positionY, this.baseBitmap.getHeight(), bitmap.getHeight());
				//correct positions if necessary
				imageMenuItem.xPos = realPositionX;
				imageMenuItem.yPos = realPositionY;
				// The center and diameter set here are what containsPoint uses for hit testing.
				imageMenuItem.setCenter(realPositionX + bitmap.getWidth()/2, realPositionY + bitmap.getHeight()/2);
				// Diameter comes from the bitmap height here, while setItems uses the width; they
				// agree only for square item bitmaps.
				imageMenuItem.diameter = bitmap.getHeight();
				canvas.drawBitmap(bitmap, realPositionX, realPositionY, paint);
			}
			setImageBitmap(compositeBitmap);
			setOnTouchListener(this);
	}
	
	/**
     * Recycles the bitmaps held by this view
     */
    public void recycleBitmaps() {
    	// Once this runs, the canvas still points at the recycled composite, so setItems must not
    	// be called afterwards.
    	if(baseBitmap != null){
			baseBitmap.recycle();
			baseBitmap = null;
		}
		if(compositeBitmap != null){
			compositeBitmap.recycle();
			compositeBitmap = null;
		}
	}
	
	/**
	 * Re-draws this view with the given items
	 * @param newItems items to draw
	 */
	public void setItems(ArrayList<ImageMenuItem> newItems) {
		//correct positions and set center of items to be used as hit target
		this.items = newItems;
		// Positions are corrected before the canvas is cleared, so the redraw below uses the
		// updated coordinates.
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			ImageMenuItem item = (ImageMenuItem) iterator.next();
			Bitmap bitmap = item.getCurrentBitmap();
			int positionX = item.xPos;
			int positionY = item.yPos;
			int newPositionX = LayoutUtils.centerOffset(
					positionX, baseBitmap.getWidth(), bitmap.getWidth());
			int newPositionY = LayoutUtils.centerOffset(
					positionY, baseBitmap.getHeight(), bitmap.getHeight());
			item.xPos = newPositionX;
			item.yPos = newPositionY;
			item.setCenter(newPositionX + bitmap.getWidth()/2, newPositionY + bitmap.getHeight()/2);
			item.diameter = bitmap.getWidth();
		}
		Paint paint = new Paint();
		Paint transparentPaint = new Paint();
		transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// CLEAR wipes the whole composite to transparent before the base is redrawn, so stale item
		// images do not remain.
		canvas.drawPaint(transparentPaint);
		Matrix matrix = new Matrix();
		canvas.drawBitmap(baseBitmap, matrix, paint);
		for (ImageMenuItem item: this.items){
			Bitmap bitmap = item.getCurrentBitmap();
			int positionX = item.xPos;
			int positionY = item.yPos;
			canvas.drawBitmap(bitmap, positionX, positionY, paint);			
		}
		setImageBitmap(compositeBitmap);
		invalidate();		
	}
    /**
     * Finds the currently selected image
     * @return index of the selected item, default 1
     */
    public int getCurrentSelectedIndex() {
    	for (ImageMenuItem item : items) {
			if (item.selected) {
				return item.index;
			}
		}
    	// Returns 1 when no item is selected, including when the list is empty.
    	return 1;
	}

    
    
    /**
     * On {@link MotionEvent#ACTION_UP} we check if the user tapped
     * on a {@link ImageMenuItem} - if so the listener gets an onItemClick for an already
     * selected item, otherwise the item gets selected and the listener gets an onItemTap
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
	
			// Every event is consumed; only ACTION_UP is evaluated for hits.
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return true;
			}
			
			// The first matching item wins where hit circles overlap, in list order.
			for (ImageMenuItem item : this.items) {
				
		        if (item.containsPoint(event.getX(), event.getY())) {
		        	if (item.selected){
		        		((ImageMenuScreenView)listener).onItemClick(item);
		        		return true;
		        	}
		        	else{
		        		// Selection is exclusive: all other items are cleared before the hit item
		        		// is selected.
		        		for (ImageMenuItem it: this.items){
		        			it.selected = false;
		        		}
		        		item.selected = true;
		        		((ImageMenuScreenView)listener).onItemTap(item);		        		
		        		return true;
		        	}
		        }
			}
			return true;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }
}
