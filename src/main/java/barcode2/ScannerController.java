/*
 * Central scanner object, shared through getInstance, that owns the camera helper, the decode
 * manager and a barcode detector built during construction. Callers switch symbologies, aim mode
 * and arbitrary properties through the decode manager, and toggle or query the torch through the
 * camera helper. Its methods catch and log exceptions instead of throwing. The value-returning
 * ones give false, null or -1 when a needed component is missing or a call fails.
 */
package barcode2;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.widget.Toast;

import app.barcode.BarcodeDetector;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.camera.HSMCameraPreview;

import app.camera.CameraPreview;
import barcode.camera.CameraHelper;
import logging.ExceptionLogger;

import java.util.HashMap;
import java.util.Map;

public class ScannerController {
  public Context context = null;
  public static ScannerController instance = null;
  public CameraHelper cameraHelper = null;
  public DecodeManager decodeManager = null;
  public BarcodeDetector barcodeDetector = null;
  public final Settings settings = new Settings();
  /** The camera preview of the scanner view on screen, stopped when that view is detached. */
  public CameraPreview cameraPreview = null;

  /** What the scanner view shows besides the preview. */
  public static class Settings {
      public boolean captureImage;
      public boolean showBarcodeDataText = true;
      public int textColor;

      public void setTextColor(int color) {
          this.textColor = color;
      }
  }

  /**
   * If the decode manager cannot be obtained, a long toast is shown and no detector is built, so
   * both decodeManager and barcodeDetector stay null. Any exception is logged and leaves the later
   * fields null.
   */
  public ScannerController(Context context) {
      try {
          this.context = context;
          Intent intent = new Intent(context, HSMCameraPreview.class);
          this.cameraHelper = CameraHelper.create(this.context);
          this.decodeManager = DecodeManager.getInstance(context.getApplicationContext());
          if (this.decodeManager == null) {
              Toast.makeText(context.getApplicationContext(), "This app is no longer valid, please contact a representative.", Toast.LENGTH_LONG).show();
          } else if (this.barcodeDetector == null) {
              this.barcodeDetector = new BarcodeDetector(context.getApplicationContext());
          }
      } catch (Exception e) {
          ExceptionLogger.logException(e);
      }
  }

  /**
   * Creates the shared controller lazily on the first call. The context passed on later calls is
   * ignored.
   */
  public static ScannerController getInstance(Context context) {
      if (instance == null) {
          instance = new ScannerController(context);
      }

      return instance;
  }

  /**
   * Writes value 0 for each given id, using the id itself as the property key when it lies outside
   * 1..30. With no decode manager the first write throws, and that exception is logged.
   */
  public void disableSymbologies(int[] symbologies) {
      try {
          Map<String, String> map = new HashMap<>();
          for (int j = 0; j < symbologies.length; j++) {
              map.put("Id", String.valueOf(symbologies[j]));
          }
          for (int i = 0; i < symbologies.length; i++) {
              // Ids 1..30 are switched through one shared property
              if (symbologies[i] >= 1 && symbologies[i] <= 30) {
                  this.decodeManager.SetProperty(437321729, 0);
              } else {
                  this.decodeManager.SetProperty(symbologies[i], 0);
              }
          }
      }
      catch (Exception e) {
          ExceptionLogger.logException(e);
      }
  }

  /**
   * Has no effect while the decode manager is missing.
   */
  public void setDecodeEnabled(boolean enabled) {
      try {
          if(this.decodeManager != null) {
              this.decodeManager.enabled = enabled;
          }
      } catch (Exception e) {
          ExceptionLogger.logException(e);
      }
  }

  /**
   * Returns true only if every SetProperty call returns 1. An empty array returns true, and any
   * exception returns false. Each id from 1 to 30 is written as the value of the shared property
   * 437321729.
   */
  public boolean enableSymbologies(int[] symbologies) {
      try {
          Map<String, String> map = new HashMap<>();
          for (int j = 0; j < symbologies.length; j++) {
              map.put("SymbologyId", String.valueOf(symbologies[j]));
          }
          boolean isTrue = true;
          for (int i = 0; i < symbologies.length; i++) {
              if (symbologies[i] >= 1 && symbologies[i] <= 30) {
                  isTrue &= this.decodeManager.SetProperty(437321729, symbologies[i]) == 1;
              } else {
                  // Other ids are enabled with value 1, except the ids listed below, which take 3,
                  // 127 or 15.
                  int param = 1;
                  switch (symbologies[i]) {
                      case 436367361:
                      case 436375553:
                          param = 3;
                          break;
                      case 436371457:
                          param = 127;
                          break;
                      case 436379649:
                          param = 15;
                          break;
                  }
                  isTrue &= this.decodeManager.SetProperty(symbologies[i], param) == 1;
              }
          }
          return isTrue;
      }
      catch(Exception e) {
          ExceptionLogger.logException(e);
          return false;
      }
  }

  /**
   * Returns the static legacy camera only below API 21. On newer releases, or when there is no
   * camera helper, the result is null.
   */
  public android.hardware.Camera getCamera() {
      try {
          if (this.cameraHelper == null) {
              return null;
          }
          // Only the pre-Lollipop camera path exposes a Camera instance
          return Build.VERSION.SDK_INT < 21 ? CameraHelper.legacyCamera.camera : null;
      }
      catch(Exception e) {
          ExceptionLogger.logException(e);
          return null;
      }
  }

  /**
   * Reads the torch flag of the static legacy camera below API 21 and of camera2 from API 21 on.
   * Returns false when there is no camera helper.
   */
  public boolean isTorchOn() {
      try {
          return this.cameraHelper != null && (Build.VERSION.SDK_INT < 21
                  ? CameraHelper.legacyCamera.torchOn
                  : CameraHelper.camera2.torchOn);
      }
      catch(Exception e) {
          ExceptionLogger.logException(e);
          return false;
      }
  }

  /**
   * Passes the decode manager's return value through. A result of -1 means there was no decode
   * manager or the call threw.
   */
  public int setProperty(int property, int value) {
      try {
          if (this.decodeManager != null) {
              return this.decodeManager.SetProperty(property, value);
          }
          return -1;
      }
      catch (Exception e) {
          ExceptionLogger.logException(e);
          return -1;
      }
  }

  /**
   * Writes 0, 2 or 3 to a single aim property through setProperty, whose -1 result is ignored. A
   * null mode throws in the switch and is logged.
   */
  public void setAimMode(AimMode am) {
      try {
          switch (am) {
              case OFF:
                  setProperty(436211723, 0);
                  break;
              case CENTERING:
                  setProperty(436211723, 2);
                  break;
              case WINDOWING:
                  setProperty(436211723, 3);
                  break;
          }
      }
      catch(Exception e) {
          ExceptionLogger.logException(e);
      }
  }

  /**
   * Does nothing when there is no camera helper.
   */
  public void setTorch(boolean on) {
      try {
          if (this.cameraHelper != null) {
              this.cameraHelper.setTorch(on);
          }
      }
      catch(Exception e) {
          ExceptionLogger.logException(e);
      }
  }
}
