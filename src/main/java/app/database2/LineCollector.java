/*
 * Holds a fixed key and value plus a list of extra strings, which is created on the first
 * addValue, so values stays null until then.
 */
package app.database2;

import java.util.ArrayList;
import java.util.List;

public class LineCollector {
    public List<String> values;
    public final String key;
    public final String value;

    public LineCollector(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public void addValue(String s)
    {
        if(values == null)
        {
            values = new ArrayList<>();
        }

        values.add(s);
    }
}
