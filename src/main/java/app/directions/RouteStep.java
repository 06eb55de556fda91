package app.directions;

/**
 * One instruction step; distanceKm is the distance summed up to and including this step, in
 * kilometres.
 */
public class RouteStep
{
    public GeoPoint location;
    public String instructions;
    public int stepDistance;
    public double distanceKm;

    public RouteStep() {
    }
}
