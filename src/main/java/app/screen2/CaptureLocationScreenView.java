/*
 * Captures a GPS location for a question, shows it as a title line plus formatted coordinates, and
 * can open it on a map. When GPS is off, capturing goes through openLocationSettings (request 3)
 * and then onResult. Otherwise startLocationUpdates creates the source and startLocating shows a
 * progress dialog and runs run() on a new thread. run takes a coordinate from locationProvider,
 * closes the dialog on the UI thread and sends the coordinate to resultHandler, a
 * LocationResultHandler that stores lastLocation and emits the answer. canStartLocating limits
 * capturing to one thread at a time, and onFinish redraws everything from the stored answer.
 */
package app.screen2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.activities.GoogleMapsActivity;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;

import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.location.GpsCoordinate;
import app.location.LocationSource;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.style.Point2;
import app.titlebar.ComplexScreenTitleBar;
import app.titlebar.ComplexToolbar;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui3.ProgressDialog;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import lorvemex.Answer;
import app.ui2.StyleDrawables;
import formdata.MapDataSource;
import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;
import listener.BooleanCallback;
import ui.preview.ActionButtonListener;
import ui.preview.PreviewView;
import headerbar.SwitchViewListener;
import titlebar.TitleBarView;

public class CaptureLocationScreenView extends QuestionView implements FinishListener, TriggerListener, RunListener, 
                                                                       Runnable, BooleanCallback, SwitchViewListener,
                                                                       ActionButtonListener {
  
  public static final int DEFAULT_INDEX = 0;  
  public final Answer screenData;
  /**
   * Fixed to "capture-location" and passed to the footer's showStatus.
   */
  public String mode;

  public ProgressDialog progressDialog;
  /**
   * The title bar in portrait or the header bar in landscape; its switch-view button opens the map
   * and is enabled only once a location exists.
   */
  public TitleBarView headerBar;
  public ViewGroup contentContainer;
  public PreviewView footerBar;

  public LinearLayout infoLayout;
  public TextView titleView;
  public TextView coordinatesView;
  /**
   * Location shown and mapped; onFinish replaces it from the stored answer, and
   * LocationResultHandler replaces it with a fresh capture.
   */
  public GpsCoordinate lastLocation = null;
  /**
   * Created by startLocationUpdates before each capture and closed by run and onDispose.
   */
  public LocationSource locationProvider;

  /**
   * False from startLocating until run finishes or the screen is disposed, so a second tap cannot
   * start another thread.
   */
  public boolean canStartLocating = true;
  /**
   * When true, LocationResultHandler sends a timed answer in landscape instead of queuing it.
   */
  public boolean waitingForGps = false; 
  public Handler resultHandler;
  /**
   * Capture timeout in seconds from the answer. Above zero it makes the constructor start
   * capturing, and it is passed to LocationSource in milliseconds.
   */
  public short timeoutSeconds;
  
  public CaptureLocationScreenView( View previous, 
                                    MapDataSource answer, 
                                    boolean landscape, 
                                    AbstractScreen screen, 
                                    Refreshable refreshable, 
                                    StartupDelegate delegate ) 
  {
    super( previous, answer, landscape, screen, refreshable, delegate );
    screenData = (Answer)answer;
    mode = "capture-location";
    resultHandler = new LocationResultHandler( this );
    
    // Portrait uses a bitmap-button title bar and a simple button for the map. Landscape uses the
    // header bar's switch-view icons and the footer bar, each with this view as listener.
    if( portrait ) {
    	contentContainer = this;
    	
    	Bitmap normalBitmap = (Bitmap)theme.getLocationBitmap( false );
        Bitmap activeBitmap = (Bitmap)theme.getLocationBitmap( true );
        ComplexScreenTitleBar titleBar = addBitmapButton( this, normalBitmap, activeBitmap, this );

        // Without a title, the bar stays only to carry the map button, so it is removed when maps
        // are not available.
        if( StringUtils2.isBlank( screenData.getTitle() ) ) {
          // Google Maps can be used only if its library is present and it is enabled
          boolean hasGoogleMaps = false;
          try {
            // Class.forName throws ClassNotFoundException when the maps library is not on the
            // classpath, which leaves hasGoogleMaps false; the client's hasMaps flag is read only
            // after the class loads.
            Class.forName( "com.google.android.maps.MapActivity" );
            hasGoogleMaps = ClientProxy.getInstance().hasMaps;
          } catch( ClassNotFoundException e ) {}
          if( !hasGoogleMaps ) {
            contentContainer.removeView( titleBar );
          } else {
            titleBar.setVisibility( View.VISIBLE ); 
          }
        } else {
          titleBar.setVisibility( View.VISIBLE ); 
        }

        headerBar = titleBar;
        // Disabled until onFinish finds a stored location.
        headerBar.setSwitchViewButtonEnabled( false );

        // The footer button uses the map images in both orientations.
        normalBitmap = (Bitmap)theme.getMapBitmap( false );
        activeBitmap = (Bitmap)theme.getMapBitmap( true );
    	footerBar = addSimpleButton( normalBitmap, activeBitmap, this );
    } else {
        HeaderBar bar = createHeaderBar( screenData );
        headerBar = bar;

        Bitmap normalBitmap = (Bitmap)theme.getLocationBitmap( false );
        Bitmap activeBitmap = (Bitmap)theme.getLocationBitmap( true );
        
        // In landscape the location images go on the header's switch-view button instead of a
        // title-bar button.
        bar.setSwitchViewIcons( normalBitmap, activeBitmap );
        headerBar.setSwitchViewButtonEnabled( false );
        headerBar.setSwitchViewButtonListener( this );

    	contentContainer = this;
        
        FooterBar footer = getFooterBar();
        footerBar = footer;
        normalBitmap = (Bitmap)theme.getMapBitmap( false );
        activeBitmap = (Bitmap)theme.getMapBitmap( true );
        footer.showImages( normalBitmap, activeBitmap );
        footerBar.setActionButtonListener( this );
    }

    footerBar.showStatus( screenData.isEditable(), mode );

    addQuestionText( screenData.getQuestionText(), contentContainer );

    titleView = StyleDrawables.createTextView();
    coordinatesView = StyleDrawables.createTextView();

    // A full-width, content-high vertical stack that holds the title and coordinate lines.
    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 
                                                            ViewGroup.LayoutParams.WRAP_CONTENT );
    infoLayout = new LinearLayout( getContext() );
    infoLayout.setLayoutParams( lp );
    infoLayout.setOrientation( LinearLayout.VERTICAL );

    // Styles and gravity from the answer apply only while it is editable; read-only answers keep
    // the default text look.
    if( screenData.isEditable() ) {
      Point2 titleStyle = screenData.getTitleStyle();
      ViewStyles.applyTextStyleWithGravity( titleView, titleStyle, 
                                            screenData.getTitleGravity(), 
                                            titleStyle.color );
      Point2 coordinatesStyle = screenData.getCoordinatesStyle();
      ViewStyles.applyTextStyleWithGravity( coordinatesView, coordinatesStyle, 
                                            screenData.getCoordinatesGravity(), 
                                            coordinatesStyle.color );
    }
    
    timeoutSeconds = screenData.getTimeoutSeconds();

  	// With a timeout above zero, an editable answer captures at once, going through the location
  	// settings first if GPS is off. A read-only landscape answer sends a timed null event, and a
  	// read-only portrait one does nothing here. A timeout of zero or below only shows the stored
  	// answer via onFinish.
  	if( timeoutSeconds > 0 ) {
  		if( screenData.isEditable() ) {
  			boolean simulateLocationResult = !isGpsEnabled();  
	        if( simulateLocationResult ) {
	          openLocationSettings();
	        } else {
	          startLocationUpdates();

	          if( timeoutSeconds > 0 ) {
	      		waitingForGps = true;
	      		startLocating();
	      	}
	        }  		
  		} else if( !portrait && !screenData.isEditable() ) {
  			listener.sendTimed(null, screenData.getTimeout());
  		}
  	} else {
  		onFinish();
  	}

    setContentDescription( "CaptureLocationScreenView" );
  } 

  @Override
  public void onFinish() {
    // The info lines and, in portrait, the footer toolbar are detached so they can be re-added in
    // order, info first and footer last. Removing a view that is not a child does nothing, so the
    // first call works too.
    infoLayout.removeAllViews();
    contentContainer.removeView( infoLayout );

    // Reset the footer bar 
    if( portrait ) {
      contentContainer.removeView( (ComplexToolbar)footerBar );
    }

    // Built from the stored answer; an empty coordinate leaves both text lines out of the layout.
    lastLocation = new GpsCoordinate( screenData.getLocation(), eventSink );  
    
    if( screenData.isEditable() ) {
      Point2 titleStyle = screenData.getTitleStyle();
      ViewStyles.applyTextStyleWithGravity( titleView, titleStyle, screenData.getTitleGravity(), titleStyle.color );
      Point2 coordinatesStyle = screenData.getCoordinatesStyle();
      ViewStyles.applyTextStyleWithGravity( coordinatesView, coordinatesStyle, screenData
              .getCoordinatesGravity(), coordinatesStyle.color );
    }
    
    contentContainer .addView( infoLayout );

    if( !lastLocation.isEmpty() ) {
      titleView.setText( screenData.getText() );
      // For example, latitude 48.137154 and longitude 11.576124 show as 48.1372:11.5761.
      coordinatesView.setText( formatCoordinates( lastLocation.getLatitude(), lastLocation.getLongitude() ) );

      infoLayout.addView( titleView );
      infoLayout.addView( coordinatesView );
    }
    
    // Margins and padding from the answer apply only to editable answers.
    if( screenData.isEditable() ) {
      ViewStyles.applyMarginsToViews( screenData.getMargins(), infoLayout );
      ViewStyles.applyPaddingToViews( screenData.getPadding(), infoLayout );
    }
    
    // Google Maps can be used only if its library is present and it is enabled
    boolean hasGoogleMaps = false;
    try {
      Class.forName( "com.google.android.maps.MapActivity" );
      hasGoogleMaps = ClientProxy.getInstance().hasMaps;
    } catch( ClassNotFoundException e ) {}
    // The map button follows the location, and so does the title bar in portrait: with no location
    // the button is disabled, and a blank title with no location hides the bar (GONE).
    if( hasGoogleMaps ){
	    headerBar.setSwitchViewButtonEnabled( !lastLocation.isEmpty() );
	    if( portrait ) {
	      ( (ComplexScreenTitleBar)headerBar )
	              .setVisibility( StringUtils2.isBlank( screenData.getTitle() ) && lastLocation.isEmpty() 
	                              ? View.GONE : View.VISIBLE );
	    } 
    }
    
    footerBar.showStatus( screenData.isEditable(), mode );
    // The footer toolbar is placed back only for editable answers, so read-only portrait screens
    // lose it after the first refresh.
    if( portrait  ) {
      // Place the footer bar back 
      if( screenData.isEditable() ) {
        contentContainer.addView( (ComplexToolbar)footerBar );
      }
    }
  }
  
  public final void startLocating() {
  	// Ignored while a capture is running or when the answer is read-only.
  	if( canStartLocating && screenData.isEditable() ) {
		String label = resources.getText( "label-capturing" );
		progressDialog = ProgressDialog.create( label, null, null, screenData );
		canStartLocating = false;
		// The location wait runs on its own thread (this view's run), so the UI thread is not
		// blocked.
		Thread thread = new Thread( this );
		thread.start();
	}
  }
  
  /**
   * Formats the coordinates as latitude:longitude with four decimals and a dot as decimal separator.
   */
  public final String formatCoordinates( final double latitude, final double longitude ) {
    // %.4f follows the default locale, which may write a comma as the decimal separator. Replacing
    // commas with dots keeps the output stable; for example, 52,5200:13,4050 becomes
    // 52.5200:13.4050. On a formatting exception it falls back to lastLocation's own text.
    try {
      final String latStr = String.format( "%.4f", latitude );
      final String longStr = String.format( "%.4f", longitude );
      final String coordinateString = ( latStr + ":" + longStr ).replace( ",", "." );
      return coordinateString;
    } catch( Exception ex ) {
      return lastLocation.toString();
    }
  }

  public final void startLocationUpdates() {
    LocationManager lm = (LocationManager)getContext().getSystemService( Context.LOCATION_SERVICE );
	
    // Seconds are converted to milliseconds; for example, a 30-second timeout gives 30000, and any
    // short times 1000 fits an int.
    locationProvider = new LocationSource( lm, timeoutSeconds * 1000, true );
  }

  public final boolean isGpsEnabled() {
    // Reads the GPS provider state through the host activity's LocationManager; other providers,
    // such as network, are not considered.
    LocationManager lm = (LocationManager)ClientProxy.getInstance().host
            .getSystemService( Context.LOCATION_SERVICE );
    return lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
  }
    
  public final void openLocationSettings() {
	  ClientProxy client = ClientProxy.getInstance();
	  // This view is registered as callbackThree before the settings screen starts with request
	  // code 3, the code onDispose finishes.
	  client.callbackThree = this;
      Intent settingsIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
      client.host.startActivityForResult( settingsIntent, 3 );
      client.startedThree = true;
  }

  @Override
  public void onResult( boolean isGpsEnabled ) {
    // Both branches start locating, but only a positive timeout also sets waitingForGps, which
    // makes the handler send a timed answer.
    if( isGpsEnabled ) { 
      startLocationUpdates();
      if( timeoutSeconds > 0 ) {
	      waitingForGps = true;
	      startLocating();
	  } else {
	      startLocating();
	  }
    } else {
      // GPS is still off, so the title is cleared and the error text shows on its own line.
      titleView.setText( "" );
      String text = resources.getText( "error-capture-location" );
      coordinatesView.setText( "\n" + text );
    }
  }

  @Override
  public void onOpen() {
    contentContainer.invalidate();
  }

  @Override
  public void onAction2() {
    // Manual capture uses the same GPS check as the constructor but does not set waitingForGps, so
    // the result is queued at once unless an earlier timed start already set it.
    if( !isGpsEnabled() ) {
      openLocationSettings();
    } else {
      startLocationUpdates();
      synchronized( this ) {
        startLocating();
      }
    }
  }

  @Override
  public void onSwitchViewClicked() {
    // Nothing to show without a location; otherwise GoogleMapsActivity gets the latitude and
    // longitude as double extras.
    if( lastLocation.isEmpty() ) {
      return;
    }

    Intent intent = new Intent( getContext(), GoogleMapsActivity.class );     
    intent.putExtra( "latitude", lastLocation.getLatitude() );
    intent.putExtra( "longitude", lastLocation.getLongitude() );
    getContext().startActivity( intent );
  }

  @Override
  public void onDispose() {
    // The flag is reset and the handler dropped, so a capture thread still running finds
    // resultHandler null and sends nothing.
    canStartLocating = true;
    resultHandler = null;
    
    // Closing the dialog is posted to the UI thread.
    post( new Runnable() {
      @Override
      public void run() {
        if( progressDialog != null ){
          progressDialog.cancel();
        }
      }
    } );

    ClientProxy client = ClientProxy.getInstance();
    client.finishActivityForRequest( 3 );
    
    if( locationProvider != null ) {
      // Close failures are ignored so disposal continues.
      try { locationProvider.close(); } catch( Exception ex ) {}
    }
  }

  @Override
  public void run() {
      // Runs on the thread from startLocating. After getCoordinate returns, it posts the dialog
      // cancel to the UI thread, reopens capturing through canStartLocating, closes the provider
      // and hands the coordinate to resultHandler as msg.obj.
      GpsCoordinate location = locationProvider.getCoordinate();
      
      post( new Runnable() {
        @Override
        public void run() {
          if( progressDialog != null ){
            progressDialog.cancel();
          }
        }
      } );
      
      canStartLocating = true;
      try { locationProvider.close(); } catch( Exception ex ) {}
        
      Message msg = new Message();
      msg.obj = location;
      
      // A null handler means the screen was disposed, so the result is dropped.
      if (resultHandler != null) {
        resultHandler.sendMessage( msg );
      }
  }
  
  /**
   * Layout, attach, close and detach need no work; the screen is searchable, always selectable,
   * and has no event data and no focused input.
   */
  @Override
  public void applyLayout( ScreenSize screenSize ) {}

  @Override
  public void onAttached() {}

  @Override
  public void onClose() {}

  @Override
  public boolean isSearchable() {
    return true;
  }

  @Override
  public boolean setSelectable( boolean isSelectable ) {
    // Nothing to do
    return true;
  }

  @Override
  public Object getEventData() {
    return null;
  }

  @Override
  public boolean hasFocusedInput() {
    return false;
  }

    @Override
    public void onDetached() {
    }
}
