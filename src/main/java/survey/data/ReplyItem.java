/*
 * Holds the fields of one reply: an assignment id, an answer type code, and the client key and
 * reply text as raw byte arrays, with no reading or checking of its own.
 */
package survey.data;

import app.util3.StringUtils2;

/**
 * Reply data container.
 */
public class ReplyItem {
    public short     assignmentId;
    public byte      answerType;
    public byte[]    clientKey;
    public byte[]    replyText;

    @Override
    public String toString() {
        // Both byte arrays go through StringUtils2.bytesToText, and the answer type is printed as
        // its number.
        return new StringBuffer().append("replyitem=[")
                .append("ASID=").append(assignmentId)
                .append("; CKEY=").append(StringUtils2.bytesToText(clientKey))
                .append("; ATYP=").append(String.valueOf(answerType))
                .append("; RTXT=").append(StringUtils2.bytesToText(replyText))
                .append(']').toString();
    }
}
