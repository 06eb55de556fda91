/*
 * Exposes a screen's answers as single values, mostly by passing index 0 to accessors inherited
 * from ScreenBase, and builds display strings by running each answer's text through
 * StringUtils2.replaceKeysWithValues with the answersByKey map. answerTable is read in two ways:
 * secondGroup as an array for the string builders and getFirstPath, and getAt(0) for single-answer
 * lookups, which give null when there is no first entry. isInlineRef and isNotSameType build on
 * getFirstBytes, getDescription and buildFullName, so changing those also changes these decisions.
 * Search, toggle and sort requests are accepted but do nothing.
 */
package app.survey.ui;

import app.style.EdgeInsets;

import android.graphics.BitmapFactory;

import app.manager.ServiceManager;

import app.masterdata.Question;

import navigation.PreparedAnswer;
import navigation.PreparedReply;
import navigation.CycleState;

import app.util3.StringUtils2;

import app.style.Point2;

import app.menu.SynevelQuestionState;

import app.dispatch.AppConfig;

import app.data.ChangeEvent;

import app.questionstate.ScreenBase;

import app.access.DataAccessManager;

// Handler whose accessors refer to the first answer entry
public abstract class BaseChannelHandler extends ScreenBase {

    public BaseChannelHandler(int anOid, boolean layoutFlag, ServiceManager vs, AppConfig cfg, CycleState rs,
            Question opt, DataAccessManager db, SynevelQuestionState ms) {
        // Every argument goes unchanged to ScreenBase, which holds the state the accessors below
        // read.
        super(anOid, layoutFlag, vs, cfg, rs, opt, db, ms);
    }


    @Override
    public void applySearchValues(String[] names) {
        
    }


    @Override
    public void onAnswerAdded(PreparedAnswer val, boolean split) {
        // The split flag is not used, so each added answer goes to updateAnswer the same way.
        updateAnswer(val);
    }


    @Override
    public void setToggled(boolean validField) {
        
    }


    @Override
    public void sortBy(int value) {
        
    }


    public String buildAllNames(){
        // An entry whose substitution yields null adds nothing, so the result is the empty string
        // when secondGroup is empty or no entry resolves.
        StringBuffer sb = new StringBuffer();
        for (PreparedAnswer reply : answerTable.secondGroup) {
            String key = reply.getHelpText();
            String ptrn = StringUtils2.replaceKeysWithValues(answersByKey, key);
            if (ptrn != null){
                sb.append(ptrn);
            } else {
                ptrn = StringUtils2.replaceKeysWithValues(answersByKey, reply.getHelpText());
                if (ptrn != null){
                    sb.append(ptrn);
                }
            }
        }
        
        return sb.toString();
    }
    
    public Point2 getFirstObject(){
        return getAnswerBounds(0);
    }
    

    public Object getDefaultValue2(){
        Object val = null;
        
        // A null first entry returns null at once, before any decoding is tried.
        PreparedReply firstReply = answerTable.getAt(0);
        
        if (firstReply == null){
            return null;
        }
        
        try {
            // decodeByteArray gives null for bytes it cannot decode, and any exception is also
            // turned into null, so callers see one result for no data, bad data and failure alike.
            val = firstReply.data == null ? null : BitmapFactory.decodeByteArray(firstReply.data, 0, firstReply.data.length);
        } catch (Exception re){
            // Ignore
            val = null;
        }
        
        return val;        
    }
    
    public String buildFullName(){
        StringBuffer sb = new StringBuffer();
        
        // Each entry adds its replyText after substitution, or its answerText when that gives
        // null; with two entries resolving to "A" and "B" the result is "AB".
        for (PreparedAnswer reply : answerTable.secondGroup) {
            String key = reply.replyText;
            String nameExpr = StringUtils2.replaceKeysWithValues(answersByKey, key);
            if (nameExpr != null){
                sb.append(nameExpr);
            } else {
                nameExpr = StringUtils2.replaceKeysWithValues(answersByKey, reply.answerText);
                if (nameExpr != null){
                    sb.append(nameExpr);
                }
            }
        }
        
        return sb.toString();
    }
    
    public String getFirstString(){
        return getAnswerText(0);
    }
    
    public byte[] getFirstBytes(){
        return getAnswerData(0);
    }
    
    public boolean isEnabled(){
        return isAnswerSelected(0);
    }
    
    public byte getFirstByte(){
        return getAnswerWidth(0);
    }
    
    
    public Point2 getFirstLabel(){
        return getAnswerBoundsC(0);
    }
    public EdgeInsets getFirstExtra(){
        return getAnswerInsets(0);
    }
    
    public String getFirstPath(){
        String path = null;
        
        // Unlike the other first-entry accessors, this reads the array directly, guarded by its
        // length, and returns null when it is empty.
        if (answerTable.secondGroup.length > 0){
            PreparedAnswer firstReply = answerTable.secondGroup[0];
            path = firstReply.replyText;
        }
        
        return path;
    }
    
    public short getKey(){
        // Stays -1 when there is no first entry.
        short key = -1;
        
        PreparedReply firstReply = answerTable.getAt(0);
        
        if (firstReply != null){
            key = firstReply.answerId;
        }
        
        return key;
    }
    
    public String getDescription3(){
        String path = null;
        
        PreparedReply firstReply = answerTable.getAt(0);
        
        if (firstReply != null){
            path = firstReply.clientKey;
        }
        
        return path;
    }
    
    public EdgeInsets getFirstValue(){
        return getAnswerBox(0);
    }
    
    public EdgeInsets getFirstDefault(){
        return getAnswerPadding(0);
    }
    
    public byte getFirstType(){
        return getAnswerFlag(0);
    }
    
    public boolean isInlineRef(){
        boolean isInline = false;
        
        byte valueType = -1;
        PreparedAnswer firstReply = answerTable.getAt(0);
        
        if (firstReply != null){
            valueType = firstReply.valueCode;
            // For question type 10 the check uses the first answer's stored bytes: inline when not
            // in mobile layout, getFirstBytes passes StringUtils2.isNullOrEmpty, and either the
            // value code is 51 or 53 or the description is blank. For example value code 52, a
            // blank description and no bytes give true through the second branch.
            if (questionType == 10){
                if (!mobileLayout && (valueType == 51 || valueType == 53)
                        && (StringUtils2.isNullOrEmpty(getFirstBytes()))){
                    isInline = true;
                } else if (!mobileLayout && StringUtils2.isBlank(getDescription())
                        && StringUtils2.isNullOrEmpty(getFirstBytes())){
                    isInline = true;
                }
            } else {
                // Other question types test the built full name instead of the bytes, and only
                // value codes 51 and 53 qualify.
                if (!mobileLayout && (valueType == 51 || valueType == 53)
                        && (StringUtils2.isBlank(buildFullName()))){
                    isInline = true;
                }                
            }
        }
        
        return isInline;
    }
    
    public boolean isRequired2(){
        byte valueType = -1;
        boolean req = false;
        
        PreparedAnswer firstReply = answerTable.getAt(0);
        
        if (firstReply != null){
            valueType = firstReply.valueCode;
            // Mobile layout always yields false; otherwise value codes 52 and 53 mark the answer
            // as required, and 51 does not.
            if (!mobileLayout &&  (valueType == 52 || valueType == 53)){
                req = true;
            } 
        }
        
        return req;
    }

    public boolean hasFirstFlag(){
        return isAnswerLocked(0);
    }

    public boolean isNotSameType(ChangeEvent wat) {
        // Uses StringUtils2.equalsNullable, so the result is true when the event text differs from
        // the string buildFullName produces at this moment.
        return !StringUtils2.equalsNullable((wat).getText(), buildFullName());
    }

    /** The kind (value code) of the link that the answer at the given position holds; -1 for none. */
    public byte getLinkType(int position) {
        return getAnswerTypeOf(position);
    }

    /** The link that the answer at the given position holds: its value, else its own text. */
    public String getLinkValue(int position) {
        PreparedAnswer answer = answerAt(position);
        // Null when no answer exists at that position.
        return answer == null ? null : StringUtils2.replaceKeysWithValues(answersByKey, answer.getAnswerText());
    }
}
