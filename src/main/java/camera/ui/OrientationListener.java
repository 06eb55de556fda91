/*
 * Listens to two sensors on one listener and dispatches by sensor type. Rotation vector readings
 * become a roll angle that is bucketed into an orientation code from 0 to 3, and the activity
 * hears about it only when the code differs from lastOrientation. Accelerometer readings are
 * compared with a stored baseline, and a movement above 0.7 on any axis asks the activity to
 * refocus, at most once per two seconds. The callback is cast to Camera2Activity, so it must be
 * that activity.
 */
package camera.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.zenlaro.client.android.activities.Camera2Activity;

/**
 * Reports device rotation changes from the rotation vector sensor and
 * triggers auto focus when the accelerometer detects movement.
 */
public class OrientationListener implements SensorEventListener
{	
	/*
		Device Orientation
		~~~~~~~~~~~~~~~~~~
	*/
	
	public final String tag = OrientationListener.class.getSimpleName();
	
	public Context 			context 			= null;
	public OrientationCallback callback		= null;
	public SensorManager 	sensorManager		= null;
    public Sensor 			sensor				= null;
	/**
	 * -1 matches no bucket, so the first reading always reports an orientation.
	 */
	public int 				lastOrientation		= -1;
	
	/*
		Shake Detection
		~~~~~~~~~~~~~~~
	*/
	
	public static long lastShakeTime = 0L;
    /**
     * Baseline moves only when a change exceeds the threshold, so small drifts accumulate until
     * they cross 0.7 against this baseline.
     */
    public float lastX,lastY,lastZ;
    public boolean initialized;
	
	public OrientationListener(Context context,OrientationCallback callback)
	{
		this.context 			= 	context;
		this.callback			=	callback;
	}
	
	public final void updateOrientation(float[] rotationVector)
    {	    
	    float[] rotationMatrix = new float[9];
	    // Converts the rotation vector into a 3x3 rotation matrix.
	    SensorManager.getRotationMatrixFromVector(rotationMatrix,rotationVector);
	
	    final float[] R = new float[9];
	    // Remaps the axes so the device's Y axis maps onto world Z before angles are taken.
	    SensorManager.remapCoordinateSystem(rotationMatrix,SensorManager.AXIS_X,SensorManager.AXIS_Z,R);
		
	    final float[] values = new float[3];
	    SensorManager.getOrientation(R,values);
	    
	    // Approximate radians to degrees, inverted
	    values[1] = values[1] * -57.0f;
	    values[2] = values[2] * -57.0f;
	
	    // --- Handle Orientation Callback ---
	    
	    Log.i(this.tag,"pitch = "+values[1]+"  roll = "+values[2]);
	    
	    // The roll buckets work as follows: -90 gives 1, 90 gives 3, 10 or -30 gives 0, and 170 or
	    // -170 gives 2, as does exactly 135 or -135 and above.
	    if(	values[2] >= -135 && 
	    	values[2] < -45) 
	    { 				
	    	if(this.lastOrientation != 1)
	    	{
	    		this.lastOrientation = 1; 		
	    		((Camera2Activity)callback).onDisplayRotationChanged(1);
	    	}
	    }
	    else
	    {
		    if(	values[2] >= 45 && 
			    values[2] < 135) 
		    { 				
		    	if(this.lastOrientation != 3)
		    	{
		    		this.lastOrientation = 3; 		
		    		((Camera2Activity)callback).onDisplayRotationChanged(3);
		    	}
		    }
		    else
		    {
		    	if((values[2] >= 0 &&
		    		values[2] < 45) 
		    	|| (values[2] >= -45 &&
		    		values[2] < 0)) 
			    { 				
			    	if(this.lastOrientation != 0)
			    	{
			    		this.lastOrientation = 0; 		
			    		((Camera2Activity)this.callback).onDisplayRotationChanged(0);
			    	}
			    }
		    	else
		    	{
				    if(this.lastOrientation != 2)
				    {
				    	this.lastOrientation = 2; 		
				    	((Camera2Activity)this.callback).onDisplayRotationChanged(2);
				    }
		    	}
		    }
	    }
    }
	
    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
    	switch(sensorEvent.sensor.getType())
    	{
	        case Sensor.TYPE_ACCELEROMETER:
	            float[] values = sensorEvent.values;
	            final float x = values[0];
	            final float y = values[1];
	            final float z = values[2];
	            // The first sample becomes the baseline, so its deltas are zero and it cannot
	            // trigger focus.
	            if(!this.initialized)
	            {
	                this.lastX = x;
	                this.lastY = y;
	                this.lastZ = z;
	                this.initialized = true;
	            }
	            float deltaX = Math.abs(this.lastX - x);
	            float deltaY = Math.abs(this.lastY - y);
	            float deltaZ = Math.abs(this.lastZ - z);
                final double THRESHOLD = 0.7;	            
	            // Example: a baseline x of 0.2 and a new x of 1.0 give a delta of 0.8, which
	            // exceeds 0.7, so the baseline moves to this sample.
	            if(deltaX > THRESHOLD
	            	|| deltaY > THRESHOLD
	            	|| deltaZ > THRESHOLD)
	            {
	                lastX = x;
	                lastY = y;
	                lastZ = z;

                    // lastShakeTime is static, so the two-second throttle is shared by every
                    // instance of this listener.
                    if (System.currentTimeMillis() - lastShakeTime > 2000){
                        lastShakeTime = System.currentTimeMillis();
                        ((Camera2Activity)this.callback).triggerAutoFocus();
                    }
	            }
    		break;
    	
    		case Sensor.TYPE_ROTATION_VECTOR:
		    	// Only the first four rotation vector components are passed on, and any extra
		    	// ones, such as the accuracy estimate, are dropped.
		    	if(sensorEvent.values.length > 4)
		    	{
		    	    final float[] truncatedRotationVector = new float[4];
		    	    
		    	    System.arraycopy(sensorEvent.values,0,truncatedRotationVector,0,4);
		    	    
		    	    updateOrientation(truncatedRotationVector);
		    	}
		    	else	updateOrientation(sensorEvent.values);
    		return;
    	}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor,int accuracy) 
    {
        // We have to override this one, but we don't care if the accuracy changes.
    }
}
