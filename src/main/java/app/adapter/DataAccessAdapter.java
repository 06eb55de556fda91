package app.adapter;

import accessor.ByteValueReader;
import accessor.IntByteReader;

import app.access.DataAccessManager;

import app.dispatch.AppConfig;

import app.manager.ServiceManager;

import app.masterdata.Answer;
import app.masterdata.Question;

import app.menu.SynevelQuestionState;

import app.survey.ui.AnswerManager;

import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import java.util.Enumeration;

/**
 * Adapter for a selection-based question. It reports choices, never text, date or numeric input,
 * and is never mandatory. Each hook forwards to the matching AnswerManager method.
 */
public class DataAccessAdapter extends AnswerManager implements
        IntByteReader,
        ByteValueReader {

    public DataAccessAdapter(int questionSetType, boolean localistDownloadSupported, ServiceManager environment, AppConfig config, CycleState be, Question question, DataAccessManager dataAccessManager, SynevelQuestionState menuManager) {
        super(questionSetType, localistDownloadSupported, environment, config, be, question, dataAccessManager, menuManager);

    }

    @Override
    public void onInit() {
        // Every init starts with an empty answer list.
        clearAnswers(true, true);

    }

    public boolean isSelectionBased() {
        return true;
    }

    public boolean isTextInput() {
        return false;
    }

    /**
     * A reply copies the answer's id, client key and text, and its fourth value is always null.
     */
    @Override
    public PreparedReply createReply(Answer anss) {
        return new PreparedReply(anss.answerID, anss.clientKey, anss.answerText, null);
    }

    @Override
    public void setAnswers(Answer[] objcts) {

        this.addAnswers(objcts);
    }

    @Override
    public PreparedReply[] getReplies() {

        return this.collectAnswers();
    }

    /**
     * The "newest" answer here is just the first one held.
     */
    @Override
    public PreparedAnswer findNewestAnswer() {
        return getFirstAnswer();
    }

    public boolean isMandatory() {
        return false;
    }

    @Override
    public void removeAnswer(short inputType, String inputValue) throws Exception {

        removeAnswer2(inputType, inputValue);

    }

    @Override
    public void applyReply(PreparedReply reply) {
        updateReply(reply);
    }

    public boolean isDateInput() {
        return false;
    }

    @Override
    public void linkAnswer(PreparedAnswer oldAnswer, PreparedReply aa) {
        applyReply(oldAnswer, aa);
    }

    public boolean isNumericInput() {
        return false;
    }

    @Override
    public void onEnter() {
    }

    public boolean showsChoices() {
        return true;
    }

    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration objcts) {
        // No extra grouping key is passed, so partitioning uses the AnswerManager default.
        return super.partitionAnswers(objcts, null);
    }

    @Override
    public void onExit() {

    }

    /** The background of a text item, as its reader holds it (ByteBoolIntReader). */
    @Override
    public int getBackgroundColor(int idx) {
        return getCodeInt(idx);
    }
}
