/*
 * Holds one reply: an answer id, a client key, the reply text and a raw byte array. getKey joins
 * the id and the client key in the same form as makeKey. EntryTable and PreparedReplyTable store
 * and find entries under that form.
 */
package navigation;

import app.util3.StringUtils2;

public class PreparedReply
{

    public byte data[];
    public final short answerId;
    public String replyText;
    public String clientKey;
    public boolean hidden;

    public PreparedReply()
    {
        replyText = null;
        clientKey = null;
        hidden = false;
        answerId = 0;
    }

    public static String makeKey(short word0, String s)
    {
        // The key is the id in decimal, an underscore, then the client key as
        // StringUtils2.toStringOrEmpty renders it; id 7 gives a key that starts with "7_", and a
        // negative id keeps its minus sign.
        return (new StringBuilder()).append("").append(word0).append("_").append(StringUtils2.toStringOrEmpty(s)).toString();
    }

    public String getKey()
    {
        return makeKey(answerId, getClientKey());
    }

    public Short getAnswerId()
    {
        return new Short(answerId);
    }

    public String getClientKey()
    {
        return clientKey;
    }

    public String getReplyText()
    {
        // Passes the text through StringUtils2.toStringOrEmpty instead of returning the field as
        // it is.
        return StringUtils2.toStringOrEmpty(replyText);
    }

    public String getValue()
    {
        return getReplyText();
    }

    public static String buildKey(short answerId, String clientKey)
    {
        return makeKey(answerId, clientKey);
    }

    public String toString()
    {
        return (new StringBuilder()).append("PreparedReply: answerId=").append(answerId).append("; clientKey=").append(clientKey).append("; replyText=").append(replyText).toString();
    }

    public PreparedReply(short word0, String s, String s1, byte abyte0[])
    {
        replyText = null;
        clientKey = null;
        hidden = false;
        answerId = word0;
        clientKey = s;
        replyText = s1;
        data = abyte0;
    }

}
