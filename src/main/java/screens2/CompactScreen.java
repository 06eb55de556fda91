/*
 * Drives one question's answers as an image menu: AnswerManager supplies the answer handling, and
 * the Token getters hand its settings, a style option and per-answer attributes to the view.
 * compactMode, true when questionType is 13, decides whether replies and answers go through
 * applyAnswer or applyAnswerState. It also decides whether the first available answer is
 * reselected after init, removal and refresh, and which value codes partitionEntries sets apart.
 * Selection state lives in the inherited selection and selectionCopy.
 */
package screens2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.survey.ui.AnswerManager;

import lorvemex.Token;

import java.util.Enumeration;

import navigation.CycleState;
import navigation.NavigationAnswer;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import screen.ScreenSearchHelper;

public class CompactScreen extends AnswerManager implements Token {
    /**
     * Set only in onEnter, so every branch on it sees false until onEnter has run; a later change
     * of questionType counts only at the next entry.
     */
    public boolean compactMode;

    public CompactScreen(int id, boolean flag, ServiceManager manager, AppConfig config, CycleState cycleState, Question question, DataAccessManager dataAccess, SynevelQuestionState questionState) {
        super(id, flag, manager, config, cycleState, question, dataAccess, questionState);
    }

    public boolean isScrollable() {
        return false;
    }

    public byte getTextSize() {
        return this.settings.labelFontSize;
    }

    @Override
    public PreparedAnswer findNewestAnswer() {
        return this.getSelectedAnswer();
    }

    @Override
    public void onEnter() {
        this.compactMode = this.questionType == 13;
    }

    /**
     * Outside compact mode, applies a pending selection once through refreshAnswer, clears it,
     * then selects the first available answer; compact mode does nothing here.
     */
    @Override
    public void onInit() {
        if (!this.compactMode) {
            NavigationAnswer assignment;
            if ((assignment = this.selection) != null) {
                this.refreshAnswer(assignment.answer, true);
                this.selection = null;
            }

            this.selectFirstAvailable();
        }

    }

    /**
     * Only compact mode resets the selection on leaving.
     */
    @Override
    public void onExit() {
        if (this.compactMode) {
            this.resetSelection();
        }

    }

    @Override
    public PreparedReply[] getReplies() {
        return this.getSelectionArray();
    }

    @Override
    public PreparedReply createReply(Answer answer) {
        return this.toReplyOrNull(answer);
    }

    @Override
    public void applyReply(PreparedReply reply) {
        if (this.compactMode) {
            this.applyAnswer(reply);
        } else {
            this.applyAnswerState(reply);
        }

    }

    /**
     * Ignores answer and applies reply exactly as applyReply does.
     */
    @Override
    public void linkAnswer(PreparedAnswer answer, PreparedReply reply) {
        if (this.compactMode) {
            this.applyAnswer(reply);
        } else {
            this.applyAnswerState(reply);
        }

    }

    /**
     * Returns false with no change when no answer matches number and key; otherwise sets isSimple,
     * reapplies the answer by the mode's rule and marks it changed.
     */
    @Override
    public boolean setAnswerEnabled(short number, String key, boolean simple) {
        PreparedAnswer answer;
        if ((answer = this.answerTable.findAnswer(number, key)) == null) {
            return false;
        } else {
            answer.isSimple = simple;
            if (this.compactMode) {
                this.applyAnswer(answer);
            } else {
                this.applyAnswerState(answer);
            }

            this.markChanged(answer);
            return true;
        }
    }

    /**
     * If removeAnswer2 throws, no reselection happens.
     */
    @Override
    public void removeAnswer(short number, String key) throws Exception {
        this.removeAnswer2(number, key);
        if (!this.compactMode) {
            this.selectFirstAvailable();
        }

    }

    public byte getIconSize() {
        return this.settings.headerDirectButtonsSize;
    }

    @Override
    public int getOverlayColor() {
        return this.styleSource.customOptions.getValue(26);
    }

    /**
     * A header shows only for questionType 7, and then only when titleVisible is set.
     */
    public boolean isShowingHeader() {
        return this.questionType == 7 ? this.settings.titleVisible : false;
    }

    /**
     * Compact mode sets apart answers with value codes 68 and 72, otherwise only 68; getMenuImage
     * looks up 68 afterwards.
     */
    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration answers) {
        return this.partitionAnswers(answers, this.compactMode ? new short[]{68, 72} : new short[]{68});
    }

    /**
     * An index past the end passes a null answer with 9999 as the last argument; attribute 1 is
     * read here and attribute 0 in getItemX, and a negative index throws.
     */
    @Override
    public int getItemY(int index) {
        PreparedAnswer answer = index < this.answerTable.items.length ? this.answerTable.items[index] : null;
        return ScreenSearchHelper.getIntAttribute(1, answer, this.answersByKey, 9999);
    }

    @Override
    public int getItemX(int index) {
        PreparedAnswer answer = index < this.answerTable.items.length ? this.answerTable.items[index] : null;
        return ScreenSearchHelper.getIntAttribute(0, answer, this.answersByKey, 9999);
    }

    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isFocusable() {
        return false;
    }

    public boolean hasSelection2() {
        return this.hasAssignment();
    }

    public boolean isTouchEnabled() {
        return true;
    }

    @Override
    public void setAnswers(Answer[] answers) {
        this.addAnswers(answers);
    }

    public boolean isCompact() {
        return this.compactMode;
    }

    /**
     * In compact mode without keepSelection, snapshots the selection into selectionCopy as a new
     * NavigationAnswer marked false, or clears the copy when nothing is selected; outside compact
     * mode it only reselects the first available answer.
     */
    @Override
    public void refreshState(boolean keepSelection) {
        if (this.compactMode && !keepSelection) {
            if (this.selection == null) {
                this.selectionCopy = null;
            } else {
                this.selectionCopy = new NavigationAnswer(this.selection.answer, false);
            }
        }

        if (!this.compactMode) {
            this.selectFirstAvailable();
        }

    }

    // Token, as the image menu (ImageMenuScreenView) reads it.

    /** The menu image: the data of the answer with value code 68, the one partitionEntries sets apart. */
    @Override
    public Bitmap getMenuImage() {
        PreparedAnswer image = this.answerTable.findBySlot((byte) 68);
        // No answer or no data gives null, and so does data that BitmapFactory cannot decode.
        return image == null || image.data == null ? null : BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
    }

    @Override public byte getOverlayStyle() { return this.settings.itemStyle; }
    @Override public int getOverlayWidth() { return this.settings.outlineWidth; }
    @Override public boolean isWrapContent() { return this.settings.wrapping; }
    @Override public boolean isShowSelectedText() { return this.settings.titleVisible; }
    @Override public byte getItemGravity(int index) { return getItemAlignment(index); }
    /** A timed change goes to the question, as the other views send it. */
    @Override public int getChangeTarget() { return getId(); }
    @Override public byte getCategory() { return this.questionType; }
    @Override public byte getLevel() { return this.question.level; }
    @Override public boolean isTerminal() { return isLastVisible(); }
    @Override public Object getValueObject() { return getDefaultObject(); }
    /**
     * The answer bounds are cast to int, so values beyond the int range do not keep their value.
     */
    @Override public int getLowerBound(int depth) { return (int) getAnswerMinimum(depth); }
    @Override public int getUpperBound(int depth) { return (int) getAnswerMaximum(depth); }
    /** The kind of the menu's pictures, their answers' value code: marks make a menu that keeps the chosen picture. */
    @Override public byte getAnswerType() { return getAnswerTypeOf(0); }
    /** A picture's text, which its answer gives after its place (x¤y¤text). */
    @Override public String getItemText(int index) { return ScreenSearchHelper.getFieldSegment(2, answerAt(index), this.answersByKey); }
}
