package survey.data;

import app.dispatch.TextBuilder;
import app.model4.Sortable;
import app.serial.SerialCodec;

import java.io.DataInput;
import java.io.IOException;

/**
 * A branching rule: when the condition holds, the questionnaire continues at nextQuestionId.
 * Restrictions are ordered by position.
 */
public class QuestionRestriction implements Sortable {
    /**
     * condition to be verified.
     */
    public byte[] condition;
    public byte[] expression;

    /**
     * pointing to the next question.
     */
    public short nextQuestionId;

    /**
     * Position for sorting.
     */
    public short position;

    /**
     * Reads the restriction from the given input.
     *
     * @param input the data input already on position
     * @throws IOException on read errors
     */
    public QuestionRestriction(DataInput input) throws IOException {
        // The wire order is condition, expression, next question id, then position. Both ids are
        // truncated to shorts.
        condition = SerialCodec.readByteArray(input);
        expression = SerialCodec.readByteArray(input);
        nextQuestionId = (short) SerialCodec.readVarInt(input);
        position = (short) SerialCodec.readVarInt(input);
    }

    public QuestionRestriction() {
    }

    //--Sortable interface-----------------------------------

    /**
     * Compares this object with the specified object for order.
     *
     * @param o the object to compare with
     * @return  a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     */
    @Override
    public int compareTo(Object o) {
        // Compare according the sort sequence of the element
        if ((o != null) && (o instanceof QuestionRestriction)) {
           // Restrictions are ordered by ascending position. A null or foreign object compares as
           // equal. Subtracting shorts stays within int range.
           return position - ((QuestionRestriction) o).position;
        }
        return 0;
    }
    
    /**
     * Provides the object as a string.
     * 
     * @return the string representation of this object
     */
    @Override
    public String toString() {
        StringBuffer sb = TextBuilder.createBuffer("questionrestriction=[");
        sb.append(" COND=");
        // appendBytes writes the bytes followed by the given separator, which is why each call
        // carries the label of the next field.
        TextBuilder.appendBytes(condition, sb, "; EXPR=");
        TextBuilder.appendBytes(expression, sb, "; NQID=");
        sb.append(nextQuestionId);
        sb.append("; POS=").append(position).append(']');

        return sb.toString();
    }
}
