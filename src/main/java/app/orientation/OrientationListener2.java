/*
 * Turns accelerometer and magnetometer events into a coarse portrait or landscape reading and
 * reports each change to an OrientationListener. onSensorChanged smooths each sensor's values into
 * gravity or geomagnetic with lowPassFilter, then calls updateOrientation. Once both arrays exist,
 * updateOrientation builds the rotation matrix and angles and classifies the pose. It calls the
 * listener only when the class differs from the previous one, with flipped swapping the two
 * callbacks. The listener must be set before both sensors have reported.
 */
package app.orientation;


import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import util.BitUtils;

public class OrientationListener2 implements SensorEventListener {

    /**
     * Activity this listener belongs to.
     */
    public final Activity activity;
    /**
     * Sensor manager
     */
    public SensorManager sensorManager;
    /**
     * Accelerometer sensor
     */
    public Sensor accelerometer;
    /**
     * Magnetometer sensor
     */
    public Sensor magnetometer;
    /**
     * Gravity float array
     */
    public float[] gravity;
    /**
     * Geomagnetic float array
     */
    public float[] geomagnetic;
    public Boolean landscape;
    /**
     * Whether the device has the sensors; null until known.
     */
    public Boolean sensorsAvailable;
    /**
     * Swaps the portrait and landscape callbacks
     */
    public boolean flipped = false;
    /**
     * Orientation listener instance
     */
    public OrientationListener listener;
    
    /**
     * Rotation matrix
     */
    public float[] rotationMatrix = new float[9];
    /**
     * Inclination matrix
     */
    public float[] inclinationMatrix = new float[9];
    /**
     * Orientation angles
     */
    public float[] orientationAngles = new float[3];
    
    /**
     * Current orientation: 2 portrait, 1 landscape, 0 not yet known
     */
    public int currentOrientation = 0;
    /**
     * Previous orientation
     */
    public int previousOrientation = 0;
    
    public OrientationListener2(Activity activity) {
       this.activity = activity;
    }
    
    /**
     * Exponential smoothing: each output value moves a quarter of the way toward the input, e.g.
     * output 8 and input 10 gives 8 + 0.25 * 2 = 8.5. With a null output the input array itself is
     * returned and becomes the stored state for later calls.
     */
    public final float[] lowPassFilter( float[] input, float[] output ) {
        final float alpha = 0.25f;
    
        if ( output == null ) return input;
    
        for ( int i=0; i<input.length; i++ ) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }
    
    public final void updateOrientation() throws Exception {
        if (null != gravity && null != geomagnetic) {
            // When no rotation matrix can be derived for the current readings, the event changes
            // nothing.
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
                SensorManager.getOrientation(rotationMatrix, orientationAngles);
                
                // getOrientation yields radians with pitch at index 1 and roll at index 2; the int
                // cast truncates toward zero.
                int pitch = (int)Math.toDegrees(orientationAngles[1]);
                int roll = (int)Math.toDegrees(orientationAngles[2]);
                // A roll inside ±30 degrees means portrait. A larger roll is still portrait if the
                // pitch is at least 30 degrees either way, else landscape. For example, roll 75
                // with pitch 10 gives 1, and roll 75 with pitch -40 gives 2.
                if (roll > -30 && roll < 30) {
                    currentOrientation = 2;
                } else if (Math.abs(pitch) >= 30) {
                    currentOrientation = 2;
                } else {
                    currentOrientation = 1;
                }
    
                // Repeated events with the same class stay silent. Because previousOrientation
                // starts at 0, the first classification always fires a callback.
                if (currentOrientation != 0 && !BitUtils.isSame(currentOrientation, previousOrientation)) {
                    if (BitUtils.isSame(currentOrientation, 2)) {
                        if (flipped) {
                            listener.onLandscape();
                        } else {
                            listener.onPortrait();
                        }
                    } else if (BitUtils.isSame(currentOrientation, 1)) {
                        if (flipped) {
                            listener.onPortrait();
                        } else {
                            listener.onLandscape();
                        }
                    }
                    previousOrientation = currentOrientation;
                }
            }
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are ignored.
        return;
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Cloning keeps the stored state separate from the event's array, which the
                // platform may reuse for later events.
                gravity = lowPassFilter(event.values.clone(), gravity);
                break;
                
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = lowPassFilter(event.values.clone(), geomagnetic);
                break;

            // Other sensor types return before any orientation update.
            default:
                return;
        }
        try {
            updateOrientation();
        } catch( Exception ex ) {
            // ignored; the next sensor event updates the orientation again
        }
    }
}
