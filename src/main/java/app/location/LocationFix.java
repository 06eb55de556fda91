/*
 * Snapshot of an Android Location reduced to its coordinates, accuracy, fix time and the first
 * character of the provider name.
 */
package app.location;

import android.location.Location;

public class LocationFix
{
    public double latitude  = 0.;
    public double longitude = 0.;
    public float accuracy   = 0.f;
    /**
     * ' ' marks no provider. The constructor overwrites it with the provider's first character,
     * for example 'g' for "gps" or 'n' for "network".
     */
    public char provider    = ' ';
    public long time;

    public LocationFix(Location location)
    {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.provider = location.getProvider().charAt(0);
        this.accuracy = location.getAccuracy();
        this.time = location.getTime();
    }

    @Override
    public String toString()
    {
        if (this.provider == ' ')
            return "n/a";
        else
            return this.provider + ": " + this.latitude + ", " + this.longitude + ", " + this.time + ", " + this.accuracy;

    }
}
