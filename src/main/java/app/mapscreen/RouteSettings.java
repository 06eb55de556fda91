/*
 * Holds the routing options of a map screen, filled from a ';'-separated options string by parse
 * and read by MapScreen. The field initializers equal the defaults that parse restores for missing
 * parts.
 */
package app.mapscreen;

import config.AnswerTypes;

public class RouteSettings
{
    public boolean routing = false;
    public String mapType = "STANDARD";
    public boolean active = false;
    public String travelMode = "driving";

    public void parse(String answerValue) throws Exception
    {
        // Format: ROUTE;<map type>;ACTIVE;<travel mode>

        final String[] parts = AnswerTypes.split(answerValue, ";");

        // An empty split leaves every field as it was, while a short list resets the missing
        // trailing fields, so "ROUTE;SATELLITE" gives routing on, SATELLITE, inactive and driving.
        // Only exact, case-sensitive "ROUTE" and "ACTIVE" set the flags.
        if (parts.length == 0)
        {
            return;
        }
        if (parts.length >= 1)
        {
            routing = parts[0].equals("ROUTE");
        }
        else
        {
            routing = false;
        }
        if (parts.length >= 2)
        {
            mapType = parts[1];
        }
        else
        {
            mapType = "STANDARD";
        }
        if (parts.length >= 3)
        {
            active = parts[2].equals("ACTIVE");
        }
        else
        {
            active = false;
        }
        if (parts.length >= 4)
        {
            travelMode = parts[3];
        }
        else
        {
            travelMode = "driving";
        }
    }
}
