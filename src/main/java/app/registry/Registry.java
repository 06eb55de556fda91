package app.registry;

import java.util.Hashtable;

/**
 * Two lookup tables kept side by side, one keyed by name and one by id.
 */
public class Registry
{
    public final Hashtable byName = new Hashtable ();
    public final Hashtable byId = new Hashtable ();
}
