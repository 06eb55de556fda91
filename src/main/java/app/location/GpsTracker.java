/*
 * Keeps one shared tracker per location service. track stops any earlier run, registers this
 * object for updates from one provider on the main looper and starts a PollingTask. update and
 * onLocationChanged keep lastFix as the newest fix seen, and getFix, getLastLocation and
 * openInputStream read it, hiding a fix older than maxAge. The synchronized methods share the
 * tracker's lock, so a fix is not replaced while track or stop change the settings.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import app.gps.GpsProvider;
import app.stream.StreamHandle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * The app's one location tracker. While tracking, it asks a provider for updates and polls the
 * provider's last known location every pollInterval milliseconds (PollingTask), keeping the newest
 * fix; fixes older than maxAge milliseconds are not reported. As a connection it reads that fix.
 */
public class GpsTracker implements GpsProvider, StreamHandle, LocationListener
{
    /**
     * Replaced by create when it is asked for a different location service, so one tracker serves
     * at a time.
     */
    public static GpsTracker instance;

    public final LocationManager locationManager;
    public boolean tracking = false;
    /** The provider that the tracker follows. */
    public String updateState = LocationManager.GPS_PROVIDER;
    public long pollInterval = 1000L;
    public long maxAge = 0L;
    public LocationFix lastFix;
    public PollingTask poller;

    public GpsTracker(LocationManager locationManager)
    {
        this.locationManager = locationManager;
    }

    /**
     * The tracker of the given location service, made once.
     */
    public static synchronized GpsTracker create(LocationManager locationManager)
    {
        // Compared by reference: the same LocationManager object returns the existing tracker with
        // its state and fix.
        if (instance == null || instance.locationManager != locationManager)
            instance = new GpsTracker(locationManager);
        return instance;
    }

    /**
     * Starts tracking with GPS: minTime in seconds, minDistance in metres, maxAge in milliseconds.
     */
    public void start(int minTime, int minDistance, int maxAge)
    {
        // Seconds become milliseconds: minTime 5 gives an interval of 5000 ms.
        track(LocationManager.GPS_PROVIDER, minTime * 1000L, minDistance, maxAge);
    }

    /**
     * Starts tracking every interval milliseconds; an accuracy of 100 metres or finer takes GPS,
     * a coarser one the network.
     */
    public void startTracking(long interval, int accuracy, long timeout)
    {
        // Example: accuracy 50 tracks GPS and 500 the network; the minimum distance is 0, and the
        // timeout serves as maxAge.
        track(accuracy <= 100 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, interval, 0, timeout);
    }

    public synchronized void track(String provider, long interval, float minDistance, long maxAge)
    {
        // Stopping first unregisters the listener and cancels the old poller, so a restart does
        // not leave two pollers running.
        stop();
        this.updateState = provider;
        // A zero or negative interval becomes 1000 ms, which is also the interval the update
        // request is made with.
        this.pollInterval = interval > 0 ? interval : 1000L;
        this.maxAge = maxAge;
        try
        {
            // If registration throws, the catch only logs: tracking stays false from stop and no
            // poller is started.
            locationManager.requestLocationUpdates(provider, pollInterval, minDistance, this, Looper.getMainLooper());
            tracking = true;
            poller = new PollingTask();
            poller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GpsTracker[] { this });
        }
        catch (RuntimeException e)
        {
            // no permission or no such provider
            Log.e("GpsTracker", "Could not track " + provider + ": " + e.getMessage());
        }
    }

    public synchronized void stop()
    {
        tracking = false;
        locationManager.removeUpdates(this);
        if (poller != null)
        {
            // cancel(true) may interrupt the poller's thread if it is running.
            poller.cancel(true);
            poller = null;
        }
    }

    /**
     * Takes the provider's last known location when it is newer than the kept fix.
     */
    public void update(String provider)
    {
        try
        {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null)
                onLocationChanged(location);
        }
        catch (RuntimeException e)
        {
            Log.e("GpsTracker", "No location from " + provider + ": " + e.getMessage());
        }
    }

    /**
     * Takes the newest last known location of the enabled providers.
     */
    public void updateLocation()
    {
        for (String provider : locationManager.getProviders(true))
            update(provider);
    }

    @Override
    public synchronized void onLocationChanged(Location location)
    {
        // A fix with an older time than the kept one is ignored, so a stale last known location
        // from polling cannot replace a newer update; an equal time replaces it.
        if (lastFix == null || location.getTime() >= lastFix.time)
            lastFix = new LocationFix(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    /**
     * The fix that is not too old, or null.
     */
    public synchronized LocationFix getFix()
    {
        // maxAge 0 turns the age check off. Example: maxAge 30000 and a fix 45 s old gives null.
        if (lastFix == null || (maxAge > 0 && System.currentTimeMillis() - lastFix.time > maxAge))
            return null;
        return lastFix;
    }

    /**
     * latitude, longitude, accuracy, provider and time of the fix; empty without one.
     */
    public Hashtable getLastLocation()
    {
        Hashtable result = new Hashtable();
        LocationFix fix = getFix();
        if (fix != null)
        {
            result.put("latitude", fix.latitude);
            result.put("longitude", fix.longitude);
            result.put("accuracy", fix.accuracy);
            // String.valueOf turns a null provider into the text null.
            result.put("provider", String.valueOf(fix.provider));
            result.put("time", fix.time);
        }
        return result;
    }

    @Override
    public InputStream openInputStream()
    {
        LocationFix fix = getFix();
        String text = fix == null ? "n/a" : fix.toString();
        // The text is encoded with the platform's default charset.
        return new ByteArrayInputStream(text.getBytes(Charset.defaultCharset()));
    }

    @Override
    public OutputStream openOutputStream()
    {
        return null;
    }

    /**
     * Closing the connection leaves the tracking running; the stop command ends it.
     */
    @Override
    public void close()
    {
    }
}
