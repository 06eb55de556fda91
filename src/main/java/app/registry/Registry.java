/*
 * Keeps two Hashtables: one keyed by name, and one mapping request ids to a Boolean in-use flag.
 * Every method is synchronized on the instance. Tracking a request starts its flag at false.
 */
package app.registry;

import java.util.Hashtable;

public class Registry
{
    public final Hashtable byName = new Hashtable ();
    public final Hashtable byId = new Hashtable ();

    // Requests tracked by id; the value tells whether the request's response is being handled.

    public synchronized void trackRequestById(long id)
    {
        byId.put(Long.valueOf(id), Boolean.FALSE);
    }

    public synchronized void untrackRequestById(long id)
    {
        byId.remove(Long.valueOf(id));
    }

    public synchronized boolean isTracked(long id)
    {
        return byId.containsKey(Long.valueOf(id));
    }

    public synchronized boolean isInUseById(long id)
    {
        return Boolean.TRUE.equals(byId.get(Long.valueOf(id)));
    }

    public synchronized void setInUseById(long id)
    {
        // The containsKey check stops setInUseById from adding an id that was never tracked or was
        // already untracked; clearInUseById follows the same rule.
        if (byId.containsKey(Long.valueOf(id)))
            byId.put(Long.valueOf(id), Boolean.TRUE);
    }

    public synchronized void clearInUseById(long id)
    {
        if (byId.containsKey(Long.valueOf(id)))
            byId.put(Long.valueOf(id), Boolean.FALSE);
    }

    public synchronized void reset()
    {
        byName.clear();
        byId.clear();
    }
}
