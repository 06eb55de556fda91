/*
 * Supplies the device position as a "lat:lon" text stream. In blocking mode the constructor starts
 * a thread whose run prepares a Looper and calls setUpdating(true), which asks for location
 * permission and, once granted, registers this object for GPS and network updates on the main
 * looper. onLocationChanged keeps the best fix of 200 m or better in lastLocation. getCoordinate
 * polls that field every 200 ms until it finds a good fix, a permission denial, no enabled
 * provider, inactivity or the timeout. The provider callbacks keep gpsEnabled and nwPrvdrEnabled
 * current, and close stops updates and clears the state.
 */
package app.location;

import android.annotation.SuppressLint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import app.client.ClientProxy;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.stream.StreamHandle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class LocationSource implements LocationListener, StreamHandle, Runnable
{
    /**
     * Best fix so far: null until a fix of 200 m or better arrives, and set back to null by close.
     */
    public Location lastLocation = null;

    //
    public boolean active = false;          // true when the update thread is started
    /**
     * Start of the current wait window in getCoordinate. It is moved forward on every pass while
     * updating is false, so the timeout only starts counting once a permission answer has arrived.
     */
    public long lastFixTime = 0L;           // für Timeouts
    //
    public boolean gpsEnabled = true;       // default is true
    public boolean nwPrvdrEnabled = true;   // default is true
    public final LocationManager locationManager;
    public long timeout = 30000L;  // default = timeout = 30 sec.
    /**
     * Set true by either permission callback, meaning an answer has arrived; permitted then tells
     * which answer it was.
     */
    public boolean updating = false;
    public boolean permitted = false;
    public final boolean blocking;

    public LocationSource(LocationManager locationManager, long timeout, boolean blocking)
    {
        this.blocking = blocking;
        this.locationManager = locationManager;
        if (timeout> 0)
            this.timeout = timeout;

        // GPS:
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
        {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
               this.gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        // NETWORK
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
        {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
               this.nwPrvdrEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        // Only blocking sources start the worker thread, so a non-blocking source never requests
        // updates.
        if (this.blocking)
        {
            // active before the thread starts, so that getCoordinate, called at once, waits for it
            this.active = true;
            // start location update before request
            Thread thread = new Thread(this);
            thread.start();
        }
    }


    public GpsCoordinate getCoordinate()
    {
        if (!this.blocking)
            return new GpsCoordinate();

        this.lastFixTime = System.currentTimeMillis();

        // For example, with timeout 30000 and updating already true, a call that starts at time t
        // leaves the loop by t+30000 at the latest.
        while (
                (
                        // any provider is enabled
                        (this.gpsEnabled || this.nwPrvdrEnabled) &&
                        // authorized to receive location updates
                        this.active
                )
                &&
                // timeout not yet reached
                (
                        (this.lastFixTime+this.timeout) > System.currentTimeMillis()
                )
              )
        {
            // A denial ends the wait at once. A stored fix also ends it, and every stored fix is
            // within 200 m, so the accuracy test passes as soon as lastLocation is set.
            if (this.updating)
            {
                if (!this.permitted)
                    // no permission => get out of loop
                    break;
            }
            else
               // updating didn't start
               this.lastFixTime = System.currentTimeMillis();

            // if a fix exists and its accuracy is <= 200 meters
            if ((this.lastLocation != null) && (this.lastLocation.getAccuracy() <= 200))
                break;

            try
            {
                Thread.sleep(200);
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        // Returns whatever fix exists even after a timeout; a non-empty result is always within
        // 200 m, because only such fixes are ever stored.
        if (this.lastLocation != null)
            return new GpsCoordinate(this.lastLocation.getLatitude(),this.lastLocation.getLongitude());
        else
            return new GpsCoordinate();
    }


    @Override
    public InputStream openInputStream() throws IOException
    {
        // Blocks in getCoordinate and then yields "lat:lon" in the default charset, or an empty
        // stream when no fix was obtained.
        GpsCoordinate coord = getCoordinate();
        String coordinate = coord.toString();

        ByteArrayInputStream bais = new ByteArrayInputStream(coordinate.getBytes(Charset.defaultCharset()));
        return bais;
    }

    @Override
    public OutputStream openOutputStream() throws IOException
    {
        return null;
    }

    @Override
    public void close() throws IOException
    {
        // setUpdating only acts while active is true, so it must run before active is cleared;
        // once active is false, a later getCoordinate returns at once.
        if (this.blocking)
        {
            // stop location updates
            setUpdating(false);
            // make inactive
            this.active = false;
            // point to null
            this.lastLocation = null;
        }
    }


    /**
     * Does nothing unless active is true. It clears updating first, so getCoordinate holds its
     * timer until a permission callback sets updating again. With doUpdate false it unregisters
     * this listener from every provider.
     */
    public void setUpdating(boolean doUpdate)
    {
        if (this.active)
        {
            this.updating = false;
            if (doUpdate)
            {
                // permission request
                final PermissionCallback cb = new PermissionCallback()
                {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void allPermissionsGranted()
                    {
                        LocationSource.this.permitted = true;
                        LocationSource.this.updating = true;

                        if (LocationSource.this.gpsEnabled)
                        {
                            // Zero time and distance ask for every update; callbacks are delivered
                            // on the main looper, not on the worker thread that called
                            // Looper.prepare.
                            LocationSource.this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, LocationSource.this, Looper.getMainLooper());
                            Criteria crit = new Criteria();
                            crit.setAccuracy(Criteria.ACCURACY_FINE);
                            // speed up with one "single" location update
                            LocationSource.this.locationManager.requestSingleUpdate(crit, LocationSource.this, Looper.getMainLooper());
                        }

                        if (LocationSource.this.nwPrvdrEnabled)
                        {
                            LocationSource.this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, LocationSource.this, Looper.getMainLooper());
                            Criteria crit = new Criteria();
                            crit.setAccuracy(Criteria.ACCURACY_COARSE);
                            // speed up with one "single" location update
                            LocationSource.this.locationManager.requestSingleUpdate(crit, LocationSource.this, Looper.getMainLooper());
                        }
                    }

                    @Override
                    public void permissionsDenied(String[] deniedPermissions)
                    {
                        LocationSource.this.permitted = false;
                        // updating true together with permitted false makes getCoordinate leave
                        // its loop on the next pass.
                        LocationSource.this.updating = true;
                    }
                };
                // The answer arrives later through cb; until then updating stays false.
                PermissionRequester.requestPermissions(PermissionRequester.LOCATION_PERMISSIONS, ClientProxy.getInstance().host,null, cb);
            }
            else
                // stop updating:
                locationManager.removeUpdates(this);
        }
    }


    @Override
    public void onLocationChanged(Location loc)
    {
        // The first fix is accepted only at 200 m or better, and later fixes replace it only when
        // strictly more accurate. So a 50 m fix replaces a 120 m one, but a second 50 m fix does
        // not.
        if (this.lastLocation == null)
        {
            // this is the first fix => take it only if its accuracy is better than 200
            if (loc.getAccuracy() <= 200)
            {
                long startTime = System.currentTimeMillis();
                this.lastLocation = loc;
            }
        }
        else
            if (loc.getAccuracy() < this.lastLocation.getAccuracy())
                this.lastLocation = loc;
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        if (provider.equals(LocationManager.GPS_PROVIDER))
            this.gpsEnabled = false;
        else if (provider.equals(LocationManager.NETWORK_PROVIDER))
            this.nwPrvdrEnabled = false;
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        if (provider.equals(LocationManager.GPS_PROVIDER))
            this.gpsEnabled = true;
        else if (provider.equals(LocationManager.NETWORK_PROVIDER))
            this.nwPrvdrEnabled = true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Any status other than AVAILABLE counts as disabled for that provider; when both
        // providers are disabled, getCoordinate stops waiting.
        if (status != LocationProvider.AVAILABLE)
        {
            if (provider.equals(LocationManager.GPS_PROVIDER))
                this.gpsEnabled = false;
            else if (provider.equals(LocationManager.NETWORK_PROVIDER))
                this.nwPrvdrEnabled = false;
        }
        else
        {
            if (provider.equals(LocationManager.GPS_PROVIDER))
                this.gpsEnabled = true;
            else if (provider.equals(LocationManager.NETWORK_PROVIDER))
                this.nwPrvdrEnabled = true;
        }
    }

    @Override
    public void run()
    {
        // Any Throwable from preparing the looper or requesting updates is swallowed, leaving
        // updating false.
        try
        {
            // prepare a looper for this thread
            Looper.prepare();
            this.active = true;
            // start location update
            setUpdating(true);
        }
        catch(Throwable th)
        {}
    }

}
