/*
 * Holds a latitude/longitude pair as nullable Doubles that is parsed from and printed as "lat:lon"
 * text. Both fields null means no coordinate, which toString renders as "" and isEmpty detects.
 */
package app.location;

import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.util3.StringUtils2;

public class GpsCoordinate
{
    public Double latitude;
    public Double longitude;

    public GpsCoordinate(String coord, StartupDelegate delegate)
    {
        // Input without exactly one ':' silently leaves both fields null; only unparsable numbers
        // are reported to the delegate. coord must not be null.
        String[] coords = coord.split(":");
        if ((coords != null) && (coords.length == 2))
        {
            try
            {
                latitude  = Double.valueOf(coords[0]);
                longitude = Double.valueOf(coords[1]);
            }
            catch(NumberFormatException ex)
            {
                // Both fields are reset because latitude may already be set when longitude fails
                // to parse.
                latitude = null;
                longitude = null;
                if (delegate != null)
                    delegate.reportException(new AppException((short) 290,"Invalid GPS Coordinaate format: "+coord, null, (byte) 2));
            }
        }
    }

    public GpsCoordinate(Double latitude, Double longitude)
    {
        this.latitude  = latitude;
        this.longitude = longitude;
    }

    public GpsCoordinate()
    {
        this.latitude  = null;
        this.longitude = null;
    }


    /**
     * Unboxing throws NullPointerException when the field is null, so check isEmpty first.
     */
    public double getLatitude()
    {
        return this.latitude;
    }

    public double getLongitude()
    {
        return this.longitude;
    }

    public boolean isEmpty()
    {
        // True exactly when either field is null, because toString then returns "".
        return StringUtils2.isEmpty(toString());
    }

    @Override
    public String toString()
    {
       if ((this.latitude != null) && (this.longitude != null))
           return Double.toString(this.latitude)+":"+Double.toString(this.longitude);
       else
           return "";
    }
}
