/*
 * Adapts AnswerManager to a view that is read-only but scrollable: almost every override passes
 * its arguments straight to an inherited helper. onInit, setToggled and removeAnswer all end with
 * selectFirstAvailable, so a selection is restored after setup, after a visibility change and
 * after a removal. The enter and exit hooks do nothing.
 */
package app.overlay;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.survey.ui.AnswerManager;
import lorvemex.Probe;
import java.util.Enumeration;
import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

public class MapOverlayView extends AnswerManager implements Probe {

    public MapOverlayView(int index, boolean flag, ServiceManager serviceManager, AppConfig config, CycleState cycleState, Question question, DataAccessManager dataAccessManager, SynevelQuestionState questionState) {
        super(index, flag, serviceManager, config, cycleState, question, dataAccessManager, questionState);
    }

    @Override
    public void onInit() {
        // A pending selection is applied once and then cleared, so a later onInit does not apply
        // it again. selectFirstAvailable runs in both cases.
        if(this.selection != null) {
            this.refreshAnswer(this.selection.answer, true);
            this.selection = null;
        }

        this.selectFirstAvailable();
    }

    @Override
    public PreparedReply createReply(Answer answer) {
        return this.toReplyOrNull(answer);
    }

    @Override
    public void setToggled(boolean visible) {
        // The visible argument is ignored; both showing and hiding simply reselect the first
        // available entry.
        this.selectFirstAvailable();
    }

    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration enumeration) {
        // Passes null as the second argument to partitionAnswers.
        return this.partitionAnswers(enumeration, null);
    }

    @Override
    public void removeAnswer(short code, String message) throws Exception {
        // The answer is removed first so that the reselection that follows cannot pick it.
        this.removeAnswer2(code, message);
        this.selectFirstAvailable();
    }

    /**
     * These flags are fixed: never clickable or editable, always visible and scrollable.
     */
    public boolean isClickable() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isVisible() {
        return true;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onExit() {
    }

    public boolean isScrollable() {
        return true;
    }

    @Override
    public PreparedReply[] getReplies() {
        return this.getSelectionArray();
    }

    @Override
    public PreparedAnswer findNewestAnswer() {
        return this.getSelectedAnswer();
    }

    public boolean isReady2() {
        return this.hasTimeRemaining();
    }

    public boolean isLoaded() {
        return this.hasAssignment();
    }

    @Override
    public void setAnswers(Answer[] answers) {
        this.addAnswers(answers);
    }

    @Override
    public void applyReply(PreparedReply reply) {
        this.applyAnswerState(reply);
    }

    @Override
    public void linkAnswer(PreparedAnswer answer, PreparedReply reply) {
        // The answer argument is ignored; only the reply's state is applied, the same as in
        // applyReply.
        this.applyAnswerState(reply);
    }
}
