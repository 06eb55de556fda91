/*
 * Immutable pair of latitude and longitude.
 */
package app.directions;

/**
 * A point that a route has to pass, in degrees.
 */
public class Waypoint
{
    public final double latitude;
    public final double longitude;

    public Waypoint(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString()
    {
        // Joined by a comma with no space, for example "52.5,13.4".
        return latitude + "," + longitude;
    }
}
