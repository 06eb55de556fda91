/*
 * Adapts BaseChannelHandler's answer handling to the BooleanFlagReader interface and fixes how the
 * hooks expected by the base class behave. Most overrides forward straight to inherited helpers.
 * The flag, isOperational and getReplies all read the inherited answerTable or count. getReplies
 * decides which prepared answers become replies, with a separate rule for question types 10 and
 * 33.
 */
package connection;

import app.manager.ServiceManager;

import accessor.BooleanFlagReader;

import java.util.Enumeration;
import java.util.Vector;

import app.masterdata.Question;

import app.survey.ui.BaseChannelHandler;

import app.masterdata.Answer;

import app.util3.StringUtils2;

import app.menu.SynevelQuestionState;

import navigation.CycleState;

import app.access.DataAccessManager;

import app.dispatch.AppConfig;

import navigation.PreparedAnswer;

import navigation.PreparedReply;

public abstract class AbstractConnection extends BaseChannelHandler implements BooleanFlagReader {

    public AbstractConnection(int i, boolean flag, ServiceManager serviceManager, AppConfig cfg,
               final CycleState nav, final Question q,
               final DataAccessManager dam, final SynevelQuestionState st) {
        super(i, flag, serviceManager, cfg,nav, q,dam,st);
    }

    @Override
    public void onInit() {
        clearAnswers(true, true);
    }

    @Override
    public PreparedReply createReply(Answer answer) {
        return toReply(answer);
    }

    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration enumeration) {
        return partitionAnswers(enumeration, null);
    }

    public boolean hasActiveChannels() {
        // Channels count as active while the inherited count is above zero; isFlagged and
        // isOperational both build on this.
        return getCount() > 0;
    }

    /** BooleanFlagReader's flag: whether any answer channel is open. */
    @Override
    public boolean isFlagged() {
        return hasActiveChannels();
    }

    @Override
    public void removeAnswer(short s, String s1) throws Exception {
        removeAnswer2(s, s1);
    }

    public boolean isReady3() {
        // Looks only at the entry at index 0, and an empty slot or a non-simple entry gives false.
        PreparedAnswer conv = answerTable.get(0);
        return conv != null && conv.isSimple;
    }

    @Override
    public PreparedReply[] getReplies() {
        Vector vector = new Vector();
        PreparedAnswer aconv[] =  answerTable.toArray();
        for (int i = 0, len = aconv.length; i < len; i++) {
            PreparedAnswer conv = aconv[i];
            // questionType is the same on every pass and only selects which of the two rules below
            // applies.
            byte singleAnswerMode= questionType;
            // in modes 10 and 33 the first entry is always taken
            boolean doAdd = singleAnswerMode == 10 || singleAnswerMode == 33
                    ? i == 0 || conv.isDirty || conv.isLocked
                    : !StringUtils2.isEmpty(conv.getReplyText())
                    || conv.isDirty || conv.isLocked;
            // Outside those modes an entry is kept if it has reply text or is dirty or locked. For
            // example, three entries with no text where only the third is dirty give one reply in
            // a normal mode, but two (the first and the third) in mode 10.
            if(doAdd){
                vector.add(conv);
            }
        }

        // Replies keep the order of answerTable.
        PreparedReply aconv1[] = new PreparedReply[vector.size()];
        vector.copyInto(aconv1);
        return aconv1;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void applyReply(PreparedReply conv) {
        updateReply(conv);
    }

    @Override
    public void linkAnswer(PreparedAnswer convWrapper, PreparedReply conv) {
        applyReply(convWrapper, conv);
    }

    public boolean isRequired() {
        return false;
    }

    @Override
    public PreparedAnswer findNewestAnswer() {
        // The first answer is returned as the newest one.
        return getFirstAnswer();
    }

    public boolean isEditable() {
        return true;
    }

    public boolean isTimed() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    @Override
    public void onExit() {
    }

    public boolean isOperational() {
        // Requires both an open channel and a simple first answer.
        return hasActiveChannels() && isReady3();
    }

    public boolean isAutoCapture() {
        return false;
    }

    @Override
    public void setAnswers(Answer[] answers) {
        addAnswers(answers);
    }
}
