/*
 * Turns a captured location from CaptureLocationScreenView.run into an answer event on the
 * handler's thread. It stores the coordinate as the screen's lastLocation and formats it, then
 * either sends it timed or queues it.
 */
package app.screen2;

import android.os.Handler;
import android.os.Message;

import app.focus.events.ScreenValueChangeData;
import app.location.GpsCoordinate;
import app.data.ChangeEvent;

public class LocationResultHandler extends Handler {

  public final CaptureLocationScreenView locationScreen;
  
  public LocationResultHandler( CaptureLocationScreenView screen ) {
    this.locationScreen = screen;
  }
  
  @Override
  public void handleMessage( Message msg ) {
    // The message carries the captured coordinates
    locationScreen.lastLocation = (GpsCoordinate)msg.obj;
    // An empty location gives an empty answer; otherwise, for example, 52.52 and 13.405 become
    // "52.5200:13.4050".
    String answerText = locationScreen.lastLocation.isEmpty() 
                        ? "" 
                        : locationScreen.formatCoordinates(   locationScreen.lastLocation.getLatitude(), 
                                                  locationScreen.lastLocation.getLongitude() );
    
    final ChangeEvent e = new ChangeEvent( locationScreen.screenData.getKey(), locationScreen.screenData.getName(), answerText );
    final byte mode = locationScreen.screenData.getType();

    // Timed sending happens only in landscape after a start with a positive timeout, and the send
    // runs 100 ms later on this thread's looper.
    if( locationScreen.waitingForGps && !locationScreen.portrait ) {
    	// Send the answer shortly after the location was captured
    	try {
            Handler timeoutHandler = new Handler();
            
            timeoutHandler.postDelayed( new Runnable() {
      
              @Override
              public void run() {
                locationScreen.listener.sendTimed( e, locationScreen.screenData.getTimeout() );
              }
            }, 100 );
    	} catch( Exception ex ) {
    		
    	}
    } else {
    	// Otherwise the event is queued at once with the question's timeout and the answer type
    	// byte.
    	locationScreen.listener.enqueue( new ScreenValueChangeData( locationScreen.question
                                                                  .getTimeout(), mode, e ) );
    }   
    
    super.handleMessage( msg );
  }
  
}
