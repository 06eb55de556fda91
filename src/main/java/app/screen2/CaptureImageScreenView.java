/*
 * Shows the answer image for a capture or choose-image question and starts new captures through
 * the client's camera or an image picker. The constructor builds either the portrait or the
 * landscape bars. It then starts a capture at once when auto-capture is on, or calls onFinish,
 * which redraws the stored image from the record. onAction2 launches the picker or the camera and
 * sets requestPending. Each camera callback clears that flag, restores the orientation through
 * showStatusMessage, and hands the file to resultHandler or, for raw bytes, sends a ChangeEvent.
 * onDispose releases the bitmap, finishes the pending activity requests and deletes the temporary
 * image files.
 */
package app.screen2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;

import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.files3.ExternalStorage;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.screen.DismissDialogTask;
import app.screen.ScreenManager;
import app.titlebar.ComplexToolbar;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui3.ProgressDialog;
import app.ui3.Refreshable;
import lorvemex.Record;
import app.ui2.StyleDrawables;
import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;
import listener.BooleanListener;
import listener.CameraCallback;
import app.data.ChangeEvent;
import formdata.MapDataSource;
import ui.preview.ActionButtonListener;
import ui.preview.PreviewView;

public class CaptureImageScreenView extends QuestionView implements FinishListener, TriggerListener,
                                                                    RunListener, CameraCallback, BooleanListener, 
                                                                    View.OnClickListener, ActionButtonListener 
{  
  public final String logTag;
  public final Record screenData;
  /**
   * Holds either "choose-image" or "capture-image" and is passed to the footer's showStatus, so
   * the footer matches the mode.
   */
  public String captureMode;

  /**
   * Read from option 1 of the record; it stays false when that option is missing or is not a
   * Boolean.
   */
  public boolean useSystemCamera = false;
  public boolean chooseImageMode = true;
  /**
   * Path of the image shown or being processed; onFinish and both capture callbacks update it.
   */
  public String imageFilePath = null;

  public ProgressDialog progressDialog;
  /**
   * Bitmap shown in imageView; it is recycled before it is replaced and on dispose, so nothing
   * else may keep using it.
   */
  public Bitmap previewBitmap;
  /**
   * A toolbar that onFinish moves into imageLayout in portrait, or the screen's footer bar in
   * landscape.
   */
  public PreviewView footerBar;
  public LinearLayout imageLayout;
  /**
   * This view itself in portrait, or the scroll view's content area in landscape; the question
   * text and imageLayout go into it.
   */
  public ViewGroup contentContainer;
  public ImageView imageView;

  /**
   * Screen orientation read just before the built-in camera starts; showStatusMessage acts only
   * when this is non-zero.
   */
  public int pendingCameraState;
  /**
   * True while a camera capture is running, so repeated taps don't launch a second camera; every
   * callback and onChanged clear it.
   */
  public boolean requestPending = false;
  /**
   * Receives one message per capture, whose Bundle carries the captured file URI under
   * "imageDataFilePath".
   */
  public Handler resultHandler;
   
  public CaptureImageScreenView( View previous, 
                                 MapDataSource answer, 
                                 boolean landscape, 
                                 AbstractScreen screen, 
                                 Refreshable refreshable, 
                                 StartupDelegate delegate ) 
  {
    super( previous, answer, landscape, screen, refreshable, delegate );
    logTag = CaptureImageScreenView.class.getSimpleName();   
    screenData = (Record)answer;    
    // Mode 33 selects the image picker instead of the camera in onAction2.
    chooseImageMode = screenData.getMode() == 33;    
    captureMode = chooseImageMode ? "choose-image" : "capture-image";

    try {
      // A missing option unboxes null and a non-Boolean fails the cast; both end in the catch and
      // keep the built-in camera.
      useSystemCamera = (Boolean)screenData.getOption( 1 );
    } catch( Exception ex ) {
      useSystemCamera = false;
    }

    // Set before any capture can start; the capture callbacks skip sending when it is null.
    resultHandler = new ImageDecodeHandler( this );
    
    Bitmap activeBitmap, normalBitmap;
    // Picker and camera modes use separate button images, each in a normal and an active variant.
    if( chooseImageMode ) {
      normalBitmap = (Bitmap)theme.getChooseImageBitmap( false );
      activeBitmap = (Bitmap)theme.getChooseImageBitmap( true );
    } else {
      normalBitmap = (Bitmap)theme.getCaptureImageBitmap( false );
      activeBitmap = (Bitmap)theme.getCaptureImageBitmap( true );
    }

    // Portrait puts content straight into this view with an attachment bar and a simple button.
    // Landscape adds a header and a scroll view whose content area holds the question, plus the
    // shared footer bar with this view as its action button listener.
    if( portrait ) {
      contentContainer = this;
      addAttachmentBar( screenData, this );

      footerBar = addSimpleButton( normalBitmap, activeBitmap, this );
    } else {
      createHeaderBar( screenData );
      View screenView = StyleDrawables.createSimpleScrollView( screenData );
      addView( screenView );
      contentContainer = (ViewGroup)screenView.findViewById( R.id.SynevelScreenContent );

      FooterBar bar = getFooterBar();
      footerBar = bar;
      bar.showImages( normalBitmap, activeBitmap );
      footerBar.setActionButtonListener( this );
    }

    // The footer gets the editable state with the mode string; for example, a read-only record in
    // picker mode gives showStatus(false, "choose-image").
    footerBar.showStatus( screenData.isEditable(), captureMode );

    addQuestionText( screenData.getQuestionText(), contentContainer );

    // Inflated without a parent; onFinish adds it to contentContainer and re-adds it on every
    // refresh.
    imageLayout = (LinearLayout)inflater.inflate( R.layout.synevel_capture_image_screen_image, null );
    imageView = (ImageView)imageLayout.findViewById( R.id.ImageCaptureScreenImageView );
    // A stroke of width 1.0 in the font colour frames the image.
    imageView.setBackground( ViewStyles.createStrokeDrawable( fontStyle.getColor(), 1.0f ) );        
    // Taps on the image go to onClick, which opens the full-size view.
    imageView.setOnClickListener( this );
    
    // Start capturing right away if configured, else show the stored image 
    if( screenData.isEditable() && screenData.isAutoCapture() ) {
      // In this branch onFinish is not called, so imageLayout is not placed in contentContainer
      // until a later onFinish.
      onAction2();
    } else {
      onFinish(); 
    }   
        
    // Margins apply only to editable records; read-only ones keep the layout defaults.
    if( screenData.isEditable() ) {
      ViewStyles.applyMarginsToViews( screenData.getMargins(), imageView );
    }
    
    setContentDescription( "CaptureImageScreenView" );
  }  

  @Override
  public void onFinish() {
    // Both the image view and imageLayout are detached first, because Android throws when a view
    // that already has a parent is added again. That lets every call re-add them in the same
    // order.
    imageLayout.removeAllViewsInLayout();
    contentContainer.removeView( imageLayout );

    // The old bitmap is recycled before the new one is fetched; a record without an image leaves
    // the area with no ImageView at all.
    if( previewBitmap != null ) {
      previewBitmap.recycle();
      previewBitmap = null;
    }   

    previewBitmap = screenData.getImage();    
    if( previewBitmap != null ) {
      imageView.setImageBitmap( previewBitmap );
      imageFilePath = screenData.getImagePath();
      imageLayout.addView( imageView );
    }
    
    // In portrait the toolbar sits inside imageLayout under the image, and only while the answer
    // can be edited.
    if( portrait ) {
      if( screenData.isEditable() ) {
        imageLayout.addView( (ComplexToolbar) footerBar );
      }
    }
    
    contentContainer.addView( imageLayout  );
    footerBar.showStatus( screenData.isEditable(), captureMode );
  }

  // Reapplies the configured screen orientation after the built-in camera was used
  public final void showStatusMessage() {
    // Zero is the initial value, kept until onAction2 takes the built-in camera path, so there is
    // no orientation to restore yet.
    if( pendingCameraState == 0 ) {
      return;
    }

    // Posted so the change runs on the UI thread whichever thread delivers the camera callback;
    // option 3 of the record holds the orientation as a String.
    post( new Runnable() {

      @Override 
      public void run() {
        ScreenUtils.setOrientation( ( (String)screenData.getOption( 3 ) ) );
      }
    } );
  }

  /**
   * Cancels only a dialog that is still showing; with none open it does nothing.
   */
  public final void dismissProgressDialog() {
    if( progressDialog != null && progressDialog.isShowing() ) {
      progressDialog.cancel();
    }  
  }
  
  @Override
  public void onCameraInitialized( final boolean takePictureImmediately ) {
    // The pending flag is cleared first so the user can retry even if starting the camera fails
    // below.
    requestPending = false;
    showStatusMessage();

    if( takePictureImmediately ) {
      // The system camera app needs mounted external storage; without it an AppException with code
      // 292 is reported, and the method falls through to the redraw check.
      if( ExternalStorage.isMounted() ) {
        ClientProxy.getInstance().startCamera( this, true );
        return;
      }
      final String msg = "Error on initializing camera / "
                       + "Error on initializing native camera app due to missing access to external storage.";
      AppException error = new AppException( (short)292, msg, null, (byte)3 );
      eventSink.reportException( error );
    }

    // Timed records skip the redraw.
    if( !screenData.isTimed() ){
      contentContainer.invalidate();
    }
  }

  /**
   * Passes the captured image file together with its rotation angle to the result handler.
   */
  @Override
  public void onImageCapturedWithRotation( final String imageUri, final String imagePath, final int rotationAngle ) {
    // Both capture callbacks run the same steps: clear the pending flag and restore the
    // orientation. Then, only for a non-null URI, they remember the path, show a processing dialog
    // and pass the URI on.
    requestPending = false;

    showStatusMessage();

    if( imageUri != null ) {
      // imageFilePath keeps the file path, while the message carries the URI.
      imageFilePath = imagePath;
      
      String title = resources.getText( "camera-processing-image" );
      // Kept in progressDialog so dismissProgressDialog and onDispose can close it.
      progressDialog = ProgressDialog.create( title, null, null, screenData );

      // Send handler message 
      if( resultHandler != null ) {
        Message msg = new Message();
        Bundle data = new Bundle();
        // A fresh Message and Bundle are built per capture; for example, a photo turned by 90
        // degrees sends "rotation degree" = 90 as an int.
        data.putString( "imageDataFilePath", imageUri );
        data.putInt( "rotation degree", rotationAngle );
        msg.setData( data );
        resultHandler.sendMessage( msg );
      }
    }
  }
  
  /**
   * Passes the captured image file together with a rotate flag to the result handler.
   */
  @Override
  public void onImageCapturedWithRotateFlag( final String imageUri, final String imagePath, final boolean rotateFlag ) {
    requestPending = false;     
    
    showStatusMessage();

    if( imageUri != null ) {
      imageFilePath = imagePath;
      
      String title = resources.getText( "camera-processing-image" );
      progressDialog = ProgressDialog.create( title, null, null, screenData );
      
      // Send handler message 
      if( resultHandler != null ) {
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString( "imageDataFilePath", imageUri );
        // Same message as in onImageCapturedWithRotation, except that the rotation travels as the
        // boolean "rotate" instead of an angle.
        data.putBoolean( "rotate", rotateFlag );
        msg.setData( data );
        resultHandler.sendMessage( msg );
      }
    }
  }

  @Override
  public void onImageDataReceived( final byte[] imageDataByteArray, final String imageDataFileName ) {
    requestPending = false;
    
    showStatusMessage();
    
    // The event carries the record's key and name plus the file name and raw bytes, so no file
    // path is needed.
    final ChangeEvent e = new ChangeEvent( screenData.getKey(), screenData.getName(), imageDataFileName, imageDataByteArray );

    // Timed records are sent after the record's timeout; all others are queued at once, wrapped
    // with the record's code.
    if( screenData.isTimed() ) {
      listener.sendTimed( e, screenData.getTimeout() );
    } else {
      listener.enqueue( createEvent( screenData.getCode(), e ) );
    }
  }
   
  @Override
  public void onAction2() {
    // Picker mode ignores requestPending, so each tap opens a new chooser.
    if( chooseImageMode ) {
      ClientProxy client = ClientProxy.getInstance();
      String cmd = resources.getText( "command-load-image" );
      // Registered before the activity starts, so the picker result can be delivered to this view.
      client.cameraCallback = this;
      
      Intent intent = new Intent( Intent.ACTION_PICK );
      final String[] mimetypes = { "image/jpeg", "image/png" };
      intent.setType( "image/*" );
      intent.putExtra( Intent.EXTRA_MIME_TYPES, mimetypes );
      client.host.startActivityForResult( Intent.createChooser( intent, cmd ), 5 );
      client.startedFive = true;
    } else if( !requestPending ) {   
      ClientProxy client = ClientProxy.getInstance();

      if( useSystemCamera )  {
        client.startCamera( this, true );
      } else { 
        // Recording the orientation makes it non-zero for showStatusMessage; before Lollipop the
        // orientation is then forced to 4.
        pendingCameraState = ScreenUtils.getScreenOrientation();

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
          ClientProxy.getInstance().setOrientation( 4 ); 
        }

        client.startCamera( this, false );
      }      
      // Set after either camera start, which blocks further taps.
      requestPending = true;
    }
  }
  
  @Override
  public void onChanged( boolean isRequestPending ) {
    // Clears the flag whatever the argument is.
    requestPending = false;
  }
  
  @Override
  public void onClick( View view ) {
    // Only the image view opens the full-size view; other clicks are ignored.
    if( view.equals( imageView ) ) {
      // Opens the image in the full size view 
      ClientProxy.getInstance().showFullSizeImage( screenData.getTargetId(), this );
    }
  }

  @Override
  public void onDispose() {
    // The teardown runs in this order: close the dialog, queue view removal and bitmap recycling
    // on the UI thread, finish the activity requests, delete the temporary files, then queue the
    // dialog dismiss task.
    dismissProgressDialog();

    post( new Runnable() {
      @Override
      public void run() {
        // Views are removed before the bitmap is recycled, so the ImageView no longer shows it.
        contentContainer.removeAllViewsInLayout();
        if( previewBitmap != null ) {
          previewBitmap.recycle();
          previewBitmap = null;
        }
      }
    } );

    ClientProxy client = ClientProxy.getInstance();
    // Request codes 0, 6, 5 and 1 are finished; 5 is the image picker started in onAction2.
    client.finishActivityForRequest( 0 );
    client.finishActivityForRequest( 6 );
    client.finishActivityForRequest( 5 );
    client.finishActivityForRequest( 1 );
    final Context context = getContext();
    // deleteFile works in the app's private file storage and returns false when the file is
    // absent.
    context.deleteFile( "FullSizeImageTemp.jpg" );
    context.deleteFile( "CaptureTempImage.jpg" );

    // Any failure reaching the screen manager is logged and does not stop disposal.
    try {
      ScreenManager sm = (ScreenManager)( ClientProxy.getInstance().getScreenManager() );
      DismissDialogTask dismiss = new DismissDialogTask( sm );
      sm.appContext.handler.post( dismiss );
    } catch( Exception e ) {
      Log.e( logTag, Log.getStackTraceString( e ) );
    }
  }

  /**
   * The remaining overrides are no-ops or fixed answers: searchable, always selectable, no event
   * data and no focused input.
   */
  @Override
  public void applyLayout( ScreenSize screenSize ) {}
  
  @Override
  public void onAttached() {}

  @Override
  public void onOpen() {}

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
