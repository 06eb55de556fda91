/*
 * Holds a map position both as integer millionths of a degree and as degrees derived from them, so
 * 52500000 becomes 52.5.
 */
package app.directions;

/**
 * A point on the map represented by latitude and longitude.
 */
public class GeoPoint
{

    public final double latitude;
    public final double longitude;
    public final int latitudeE6, longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitude = latitudeE6 / 1E6;
        this.longitude = longitudeE6 / 1E6;
        this.latitudeE6 =latitudeE6;
        this.longitudeE6 = longitudeE6;
    }
    
    /**
     * The hash depends only on the two E6 values, through toString.
     */
    public int hashCode(){
    	return this.toString().hashCode();
    }
    
    public String toString(){
    	return "GeoPoint: Latitude: " + String.valueOf(latitudeE6) +
			", Longitude: " + String.valueOf(longitudeE6); 
    }
   

}
