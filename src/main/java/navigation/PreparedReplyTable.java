/*
 * Keeps PreparedReply objects under their getKey value, so a later reply with the same id and
 * client key replaces the earlier one. Replies are found either by their exact key or by scanning
 * for an answer id. The settings table passed in is only stored.
 */
package navigation;

import java.util.Enumeration;
import java.util.Hashtable;

public class PreparedReplyTable
{

    public final Hashtable replies = new Hashtable();
    public final Hashtable settings;

    public PreparedReplyTable(Hashtable hashtable)
    {
        settings = hashtable;
    }

    public void add(PreparedReply preparedreply)
    {
        replies.put(preparedreply.getKey(), preparedreply);
    }

    /**
     * Returns the text of whichever reply the Hashtable enumerates first, which need not be the
     * first one added; null when the table is empty.
     */
    public String firstReplyText()
    {
        if(!replies.isEmpty())
            return ((PreparedReply)replies.elements().nextElement()).getReplyText();
        else
            return null;
    }

    /**
     * Scans in hash order, so when several replies share an id, which one is returned is
     * unspecified.
     */
    public PreparedReply getById(short word0)
    {
        for(Enumeration enumeration = replies.elements(); enumeration.hasMoreElements();)
        {
            PreparedReply preparedreply = (PreparedReply)enumeration.nextElement();
            if(preparedreply.answerId == word0)
                return preparedreply;
        }

        return null;
    }

    public PreparedReply getByKey(short word0, String s)
    {
        PreparedReply preparedreply = (PreparedReply)replies.get(PreparedReply.makeKey(word0, s));
        if(preparedreply != null)
            return preparedreply;
        else
            return null;
    }

    public String toString()
    {
        return replies.elements().toString();
    }

    /**
     * A null or empty array leaves the table empty; otherwise the replies are added in array
     * order, so among duplicate keys the last one wins.
     */
    public PreparedReplyTable(Hashtable hashtable, PreparedReply apreparedreply[])
    {
        settings = hashtable;
        if(apreparedreply == null || apreparedreply.length <= 0)
            return;
        int i = 0;
        do
        {
            if(i >= apreparedreply.length)
                break;
            add(apreparedreply[i]);
            i++;
        } while(true);
    }
}
