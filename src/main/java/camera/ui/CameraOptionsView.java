/*
 * Builds a centred floating panel that lets the user step through a list of string values with
 * minus and plus buttons, showing a title row, the current value and the two buttons. The outer
 * view wraps one vertical layout that holds the title row, the value row and the button row. The
 * field index is the shared cursor into values: clicks move it through showPrevious or showNext,
 * and touches swap the button icons to their pressed images. A two-second timer removes the panel
 * from its parent, and every press cancels the timer while every release or click starts it again,
 * so the panel stays while it is used.
 */
package camera.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import app.client.DrawableLoader;
import app.timer.CameraTimeoutTask;
import app.ui.util.ScreenUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraOptionsView
extends LinearLayout
implements 	View.OnClickListener,
			View.OnTouchListener
{
	/**
	 * Fields are set once in the constructor; index is the only state that changes after
	 * construction besides the timer pair.
	 */
	public Context 				context				=	null;
	public List<String> 		values				=	null;
	public String				title				=	null;
	public int					index				=	-1;
	public TextView				valueText			=	null;
	/**
	 * Timer and task are replaced together by restartTimer and nulled together on a press, so at
	 * most one pending timeout exists when callers cancel before restarting.
	 */
	public Timer				timer				=	null;
	public CameraTimeoutTask 	timerTask			=	null;
	
	public LinearLayout 		plusLayout 			= 	null;
	public LinearLayout 		minusLayout 		= 	null;
	public ImageView			plusIcon			=	null;
	public ImageView			minusIcon			=	null;
	
	/**
	 * selected must be a valid position in values, because values.get(index) is read before the
	 * constructor returns; rotation is one of 0 to 3 as handled by applyRotation.
	 */
	public CameraOptionsView(Context context,int orientation,List<String> values,int selected,int rotation,String title)
	{
		super(context);
		
		this.context 			= 	context;
		this.values 			= 	values;
		this.index				=	selected;
		this.title				=	title;

		// --- Relative Layout Parameters ---
		
		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams((int)ScreenUtils.dpToPx(250), LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, so the 250 dp wide panel is centred in a RelativeLayout
		// parent.
		rlparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		setLayoutParams(rlparams);
		setGravity(Gravity.CENTER);
		
		// --- Options Title ---
		
		LinearLayout ll = new LinearLayout(this.context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		addView(ll);
		
		LinearLayout ll_title = new LinearLayout(this.context);
		ll_title.setBackgroundColor(Color.parseColor("#99a2a2a2"));
		ll_title.setGravity(Gravity.CENTER);
		ll_title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		
		TextView tv = new TextView(this.context);
		tv.setTextColor(DrawableLoader.getColor(this.context,R.color.camera_options_text));
		tv.setShadowLayer(0.25f,0,-1,DrawableLoader.getColor(this.context,R.color.camera_options_text_shadow));
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,19);
		
		ll_title.addView(tv);
		
		// --- Value Title ---
		
		LinearLayout ll_vt = new LinearLayout(this.context);
		ll_vt.setBackgroundColor(Color.parseColor("#99a2a2a2"));
		ll_vt.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params1.topMargin = 5;
		ll_vt.setLayoutParams(params1);
		
		this.valueText = new TextView(this.context);
		this.valueText.setTextColor(DrawableLoader.getColor(this.context,R.color.camera_options_valuetext));
		this.valueText.setShadowLayer(0.25f,0,-1,DrawableLoader.getColor(this.context,R.color.camera_options_valuetext_shadow));
		this.valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
		
		ll_vt.addView(this.valueText);
		
		// --- Controls ---

		LinearLayout ll_controls = new LinearLayout(this.context);
		ll_controls.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params2.topMargin = 5;
		ll_controls.setLayoutParams(params2);
		
		this.plusLayout = new LinearLayout(this.context);
		// Width 0 with weight 1 on both buttons makes them split the row equally; the 5 px left
		// margin here is the gap between them.
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,1.0f);
		params3.leftMargin = 5;
		this.plusLayout.setLayoutParams(params3);
		this.plusLayout.setBackgroundColor(Color.parseColor("#99a2a2a2"));
		this.plusLayout.setGravity(Gravity.CENTER);
		this.plusLayout.setOnClickListener(this);
		this.plusLayout.setOnTouchListener(this);
		
		this.minusLayout = new LinearLayout(this.context);
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,1.0f);
		this.minusLayout.setLayoutParams(params4);
		this.minusLayout.setBackgroundColor(Color.parseColor("#99a2a2a2"));
		this.minusLayout.setGravity(Gravity.CENTER);
		this.minusLayout.setOnClickListener(this);
		this.minusLayout.setOnTouchListener(this);
		
		this.plusIcon = new ImageView(this.context);
		this.minusIcon = new ImageView(this.context);
		
		plusIcon.setImageResource(R.drawable.co_plus);
		minusIcon.setImageResource(R.drawable.co_minus);
		
		this.plusLayout.addView(this.plusIcon);
		this.minusLayout.addView(this.minusIcon);
		
		// Minus is added first, so it sits on the left and plus on the right.
		ll_controls.addView(this.minusLayout);
		ll_controls.addView(this.plusLayout);
		
		// --- Show first value ---
		
		valueText.setText(values.get(index));
		tv.setText(title);
		
		ll.removeAllViews();
		ll.addView(ll_title);
		ll.addView(ll_vt);
		ll.addView(ll_controls);
		
		// The timeout starts as soon as the panel is built, so it vanishes after two seconds if
		// never touched.
		restartTimer();
		applyRotation(rotation);
	}

	/**
	 * Stays at the first value instead of wrapping: with index 0 nothing changes and 0 is
	 * returned, so callers can use the result as the selected position either way.
	 */
	public int showPrevious()
	{
		if(index-1 >= 0) 
		{
			index--;
			String value = values.get(index);
			valueText.setText(value);
		}
		
		return index;
	}

	/**
	 * Stops at the last value: with three values and index 2, index stays 2 and the text is not
	 * changed.
	 */
	public int showNext()
	{
		if(index+1 < values.size()) 
		{
			index++;
			String value = values.get(index);
			
			valueText.setText(value);
		}
		
		return index;
	}
	
	/**
	 * Codes 1 and 3 turn the panel -90 and 90 degrees; any code outside 0 to 3 leaves the current
	 * rotation as it is.
	 */
	public void applyRotation(int rotation)
	{
		switch(rotation)
		{
			case 0: this.setRotation((float)0);
				break;
			case 1: this.setRotation((float)-90);
				break;
			case 2:	this.setRotation((float)180);
				break;
			case 3: this.setRotation((float)90);
				break;
		}
	}

	public final void setIcon(ImageView icon,int drawableID)
	{
		icon.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),drawableID));
	}

	/**
	 * Creates a fresh Timer each time, since a cancelled Timer cannot schedule again; callers
	 * cancel the previous one first.
	 */
	public void restartTimer()
	{
		timerTask = new CameraTimeoutTask(timeoutHandler,R.id.camera_options_timeout);
		timer = new Timer();
		timer.schedule(timerTask,2000); // 2 Sekunden Timeout vom letzten Klick an.
	}
	
	@Override
	public void onClick(View v)
	{
		// Cancelling before the change and restarting after it makes the two seconds count from
		// the latest click.
		if(this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
		}
		
		if(this.timerTask != null)
		{
			this.timerTask.cancel();
			this.timerTask = null;		
		}
		
		if(v.equals(minusLayout))
		{
			showPrevious();
		}
		else if(v.equals(plusLayout))
		{
			showNext();
		}
		
		restartTimer();
		invalidate();
	}

	@Override
	public boolean onTouch(View v,MotionEvent event)
	{
        // A press stops the timeout so the panel cannot disappear under a held finger; a release
        // starts it again. Other actions, such as a move, leave the timer and the icons unchanged.
        if(event.getAction() == MotionEvent.ACTION_DOWN) 
        {
        	if(this.timer != null)
        	{
        		this.timer.cancel();
        		this.timer = null;
        	}
        	
        	if(this.timerTask != null)
        	{
        		this.timerTask.cancel();
        		this.timerTask = null;
        	}
        } 
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
        	restartTimer();
        }
        	
		if(v.equals(this.minusLayout))
		{
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					setIcon(this.minusIcon,R.drawable.co_minus_neg);
					break;
				case MotionEvent.ACTION_UP:
					setIcon(this.minusIcon,R.drawable.co_minus);
					break;
			}
			
			this.minusLayout.invalidate();
		}
		else if(v.equals(this.plusLayout))
		{
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					setIcon(this.plusIcon,R.drawable.co_plus_neg);
					break;
				case MotionEvent.ACTION_UP:
					setIcon(this.plusIcon,R.drawable.co_plus);
					break;
			}
			
			this.plusLayout.invalidate();
		}
		
		// Returning false leaves the event unconsumed, so the same touch still reaches onClick.
		return false;
	}

	/*
		Timeout Handler
		~~~~~~~~~~~~~~~
	*/
	
    public final Handler timeoutHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg)
        {
        	// Only the timeout id is acted on; a null parent means the panel is already detached,
        	// so nothing is removed.
        	if(msg.what == R.id.camera_options_timeout)
        	{
        		CameraOptionsView instance = CameraOptionsView.this;
        		ViewParent parent = instance.getParent();
        		
        		if(parent != null)			((ViewGroup)parent).removeView(instance);
        	}
        }
    };
}
