package survey.view2;

import app.access.DataAccessManager;
import accessor.ByteArrayObjectReader;
import accessor.IntByteReader;
import lorvemex.Header;
import app.dispatch.AppConfig;
import java.util.Enumeration;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;
import app.survey.ui.AnswerManager;

/**
 * This class provides an implementation of a panel to display synevel answers.
 */
public class AnswerPanel extends AnswerManager implements Header, IntByteReader, ByteArrayObjectReader {

    // Class constructors
    public AnswerPanel(int viewType, boolean isEditable, ServiceManager processManager, AppConfig context, CycleState cycleState, Question question, DataAccessManager dataAccessManager, SynevelQuestionState data) {
        // All answer state is held by AnswerManager; this panel only maps callbacks onto its
        // helpers.
        super(viewType, isEditable, processManager, context, cycleState, question, dataAccessManager, data);
    }

    /**
     * Initialize the panel form (called on panel creation)
     */
    @Override
    public void onInit() {
        // clear the answer panel (if necessary)
        clearAnswers(true, false);
    }

    /**
     * Creates the reply for the given answer
     */
    @Override
    public PreparedReply createReply(Answer aValue) {
        // Each answer maps to exactly one reply through toReply.
        return toReply(aValue);
    }

    /**
     * Nothing extra to clear; onInit already clears answers through clearAnswers.
     */
    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
    }


    /**
     * Passing null as the second argument to buildCellGrid gives the default grouping.
     */
    @Override
    public PreparedAnswer[][] partitionEntries(final Enumeration aIn) {
        return partitionAnswers(aIn, null);
    }

    /**
     * Removal is delegated to applyAttribute with the same key and id.
     */
    @Override
    public void removeAnswer(short aKey, String aAnswerId) throws Exception {
        removeAnswer2(aKey, aAnswerId);
    }

    @Override
    public PreparedReply[] getReplies() {
        return collectAnswers();
    }

    @Override
    public PreparedAnswer findNewestAnswer() {
        // The "first" answer is the one findNewestAnswer returns.
        return getFirstAnswer();
    }

    @Override
    public void setAnswers(final Answer[] aValue) {
        addAnswers(aValue);
    }

    /**
     * Answers in this panel are always editable regardless of the isEditable constructor flag.
     */
    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Returns true, if the list is only visual
     *
     * @return false
     */
    public boolean isFixedLayout() {
        return false;
    }

    /**
     * Returns true, if the list is scrollable
     *
     * @return true
     */
    public boolean isScrollable() {
        return true;
    }

    /**
     * Returns true, if the list can be sorted
     *
     * @return Sort flag
     */
    public boolean isSortable2() {
        return true;
    }

    /**
     * Returns true, if the list allows multiple selection
     *
     * @return false
     */
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public void applyReply(PreparedReply aValue) {
        updateReply(aValue);
    }

    @Override
    public void linkAnswer(PreparedAnswer aAnswer, PreparedReply aValue) {
        applyReply(aAnswer, aValue);
    }

    /**
     * Returns true, if the cycle is fullscreen
     *
     * @return Fullscreen flag
     */
    public boolean isCompact() {
        return false;
    }
}
