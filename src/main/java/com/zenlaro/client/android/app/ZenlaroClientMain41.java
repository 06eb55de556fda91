/*
 * Runs the Android client activity and also acts as the Cordova host that plugins call into. On
 * creation it builds a DeviceHelper only when the phone's manufacturer matches a supported name,
 * and it releases that helper's resource on destroy. Plugins launch activities through
 * startActivityForResult, and the result comes back to the stored plugin before the base class
 * sees it. getFeatureCodes reports a list of byte codes, some of which depend on camera and map
 * availability.
 */
package com.zenlaro.client.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.movilitas.zenlaro.client.core.ClientPolicy;
import com.movilitas.util.TextUtil;
import com.zenlaro.client.android.platform.AndroidClientSession;
import com.zenlaro.client.android.platform.ClientSession;
import com.zenlaro.client.android.platform.DeviceHelper;
import com.zenlaro.client.android.platform.DeviceHelperProvider;
import com.zenlaro.client.android.platform.PhoneInfo;
import com.zenlaro.client.android.platform.device.vendor.SupportedManufacturers;
import com.zenlaro.client.android.screen.handler.DefaultScreenHandler;
import com.zenlaro.client.android.screen.handler.ScreenHandler;
import com.zenlaro.client.android.util.map.MapSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;

public class ZenlaroClientMain41 extends BaseClientActivity
  implements DeviceHelperProvider, CordovaInterface
{
  /**
   * Cached pool handed to plugins through getThreadPool; threads are created on demand and reused.
   */
  private final ExecutorService threadPool = Executors.newCachedThreadPool();
  private DeviceHelper helper;
  /**
   * Set by startActivityForResult or setActivityResultCallback; it is never cleared, so later
   * results also reach the same plugin.
   */
  private CordovaPlugin activityResultCallback;
  /**
   * Receives the old resultPending value each time startActivityForResult runs.
   */
  private boolean previousState;
  private boolean resultPending;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Any NoClassDefFoundError or other Error is caught and ignored, so a failure here leaves
    // helper null rather than crashing the activity.
    try
    {
      // Stays false for an empty manufacturer or when no name matches, and then helper stays null.
      boolean bConf = false;

      PhoneInfo phoneInfo = new PhoneInfo(getApplicationContext());
      String manufacturer = phoneInfo.getManufacturer();

      // The device helper is only created on supported manufacturers
      if (!TextUtil.isEmpty(manufacturer)) {
        String[] arr$ = SupportedManufacturers.names; int len$ = arr$.length;
        for (int i$ = 0; i$ < len$; i$++) {
          String conf = arr$[i$];
          // Case-insensitive substring test: a manufacturer "XYZ Corp" matches a listed name
          // "xyz", and the first match ends the loop.
          if (manufacturer.toLowerCase().contains(conf.toLowerCase())) {
            bConf = true;
            break;
          }
        }

      }

      if (bConf)
        this.helper = new DeviceHelper(getApplicationContext());
    }
    catch (NoClassDefFoundError ncdfe)
    {
    } catch (Error noMethodError) {
    }
  }

  @Override
  protected void onDestroy() {
    if (this.helper != null) {
      DeviceHelper current = this.helper;
      // The resource is released once and the field is set to null, so the helper keeps no
      // reference to it after destroy.
      if (current.resource != null) {
        current.resource.release();
        current.resource = null;
      }
    }
    super.onDestroy();
  }

  @Override
  public final DeviceHelper getHelper() {
    return this.helper;
  }

  @Override
  protected final ScreenHandler createHandler() {
    return new DefaultScreenHandler();
  }

  @Override
  protected final ClientSession createSession(ClientController context, ClientPolicy policy) {
    return new AndroidClientSession(context, policy);
  }

  @Override
  public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
  {
    this.activityResultCallback = command;
    // resultPending is cleared only when a plugin is given; with a null command it keeps its
    // value.
    this.previousState = this.resultPending;

    if (command != null) {
      this.resultPending = false;
    }

    super.startActivityForResult(intent, requestCode);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The plugin sees the result before the base class does.
    if (this.activityResultCallback != null) {
      this.activityResultCallback.onActivityResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void setActivityResultCallback(CordovaPlugin plugin)
  {
    this.activityResultCallback = plugin;
  }

  @Override
  public Activity getActivity() {
    // Returns the activity held in the inherited activityHolder, not necessarily this instance.
    return activityHolder.activity;
  }

  @Override
  public Object onMessage(String arg0, Object arg1) {
    // Every message is only logged, and null is returned.
    LOG.d(logTag, "onMessage(" + arg0 + "," + arg1 + ")");
    return null;
  }

  @Override
  public ExecutorService getThreadPool()
  {
    return this.threadPool;
  }

  /**
   * Does nothing, and no permission dialog is shown.
   */
  @Override
  public void requestPermission(CordovaPlugin plugin, int requestCode, String permission)
  {
  }

  @Override
  public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions)
  {
  }

  @Override
  public boolean hasPermission(String permission) {
    // Reports every permission as not granted, whatever the argument.
    return false;
  }

  @Override
  public final void setSoftInputMode2(int paramInt)
  {
    getWindow().setSoftInputMode(paramInt);
  }

  @Override
  protected final List<Byte> getFeatureCodes(Context paramContext)
  {
    // Codes are appended in a fixed order. Some are added only when the package manager, the
    // library check or MapSupport allow them.
    PackageManager localPackageManager = paramContext.getPackageManager();
    ArrayList<Byte> localArrayList = new ArrayList<Byte>();
    localArrayList.add(Byte.valueOf((byte)0));
    localArrayList.add(Byte.valueOf((byte)1));
    localArrayList.add(Byte.valueOf((byte)2));
    localArrayList.add(Byte.valueOf((byte)3));
    localArrayList.add(Byte.valueOf((byte)4));
    localArrayList.add(Byte.valueOf((byte)5));
    localArrayList.add(Byte.valueOf((byte)6));
    localArrayList.add(Byte.valueOf((byte)7));
    localArrayList.add(Byte.valueOf((byte)8));
    localArrayList.add(Byte.valueOf((byte)9));
    localArrayList.add(Byte.valueOf((byte)36));
    localArrayList.add(Byte.valueOf((byte)16));
    localArrayList.add(Byte.valueOf((byte)37));
    // Without the camera feature, none of these five codes are added.
    if (localPackageManager.hasSystemFeature("android.hardware.camera")) {
      localArrayList.add(Byte.valueOf((byte)10));
      localArrayList.add(Byte.valueOf((byte)22));
      localArrayList.add(Byte.valueOf((byte)23));
      localArrayList.add(Byte.valueOf((byte)24));
      localArrayList.add(Byte.valueOf((byte)25));
    }
    localArrayList.add(Byte.valueOf((byte)11));
    localArrayList.add(Byte.valueOf((byte)13));
    localArrayList.add(Byte.valueOf((byte)14));
    // Code 15 can be added here and again below, so the list may hold it twice.
    if (ClientController.hasLibrary(this, "com.google.android.maps")) {
      localArrayList.add(Byte.valueOf((byte)15));
    }
    localArrayList.add(Byte.valueOf((byte)20));
    localArrayList.add(Byte.valueOf((byte)21));
    localArrayList.add(Byte.valueOf((byte)12));
    localArrayList.add(Byte.valueOf((byte)30));
    localArrayList.add(Byte.valueOf((byte)31));
    localArrayList.add(Byte.valueOf((byte)33));
    localArrayList.add(Byte.valueOf((byte)17));
    localArrayList.add(Byte.valueOf((byte)18));

    localArrayList.add(Byte.valueOf((byte)32));
    localArrayList.add(Byte.valueOf((byte)34));

    // Code 10 is present only when the camera branch ran, so 35 follows the camera feature.
    if (localArrayList.contains(Byte.valueOf((byte)10))){
        localArrayList.add(Byte.valueOf((byte)35));
    }

    if (MapSupport.isAvailable(paramContext)) {
      localArrayList.add(Byte.valueOf((byte)15));
    }
    return localArrayList;
  }
}
