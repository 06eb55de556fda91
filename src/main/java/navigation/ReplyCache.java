/*
 * Caches Reply objects by their number and loads a missing one from the data access manager on
 * demand. While the client has a reply batch, it also records discarded replies that are
 * questions. The copy constructor carries both the cache and the discard list over from another
 * instance.
 */
package navigation;

import app.access.DataAccessManager;
import app.codec.ReplyQuestion;
import app.dispatch.AppConfig;
import app.masterdata.Reply;
import app.util3.StringUtils2;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

public class ReplyCache
{

    public final DataAccessManager client;
    public final Hashtable repliesById = new Hashtable();
    public final Vector deletedReplies = new Vector();

    public ReplyCache(DataAccessManager clientdataaccessimpl, AppConfig appconfig)
    {
        // The config must not be null, but it is not kept.
        Objects.requireNonNull(appconfig);
        client = clientdataaccessimpl;
    }

    /**
     * Removes the cache entry only when it is this very object, compared by reference, so
     * discarding a stale Reply leaves a newer one under the same number in place.
     */
    public void discard(Reply reply)
    {
        if(reply == null)
            return;
        if(client.replyBatch != null)
            if(reply instanceof ReplyQuestion)
                deletedReplies.addElement(reply);
        Short short1 = new Short(reply.qnum);
        if(((Reply)repliesById.get(short1)) == reply)
            repliesById.remove(short1);
    }

    /**
     * A cache hit returns at once, and with flag false a miss returns null without loading.
     * Otherwise the client is asked with -1L and the byte arrays, and the first result is cached.
     * An empty result returns null and is not cached, so a later call asks again.
     */
    public Reply getReply(short word0, byte abyte0[][], boolean flag)
    {
        Short short1;
        Reply reply;
label0:
        {
            short1 = new Short(word0);
            reply = (Reply)repliesById.get(short1);
            if(reply != null || !flag)
                break label0;
            Reply areply[] = client.getReplies(word0, -1L, abyte0);
            if(areply.length == 0)
            {
                reply = null;
                break label0;
            }
            reply = areply[0];
            repliesById.put(short1, reply);
        }
        return reply;
    }

    public String toString()
    {
        return (new StringBuilder()).append("_replies=").append(repliesById.size()).append(", _deletedReplies=").append(deletedReplies.size()).toString();
    }

    public ReplyCache(DataAccessManager clientdataaccessimpl, AppConfig appconfig, ReplyCache replycache)
    {
        Objects.requireNonNull(appconfig);
        client = clientdataaccessimpl;
        StringUtils2.addAllDistinct(replycache.deletedReplies, deletedReplies);
        StringUtils2.copyInto(replycache.repliesById, repliesById);
    }
}
