/*
 * Adapts the base answer manager to the Binding, Resolver, Rule and Node interfaces, mostly by
 * forwarding each interface method to an existing base helper. Question type 17 takes its own path
 * for answer codes, points and targets, where per-answer scores override layout defaults. Entry
 * partitioning splits answers into three groups and reorders the middle one when hasSpecialType is
 * set.
 */
package app.device2;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.style.EdgeInsets;
import app.style.Point2;
import app.survey.ui.AnswerManager;
import lorvemex.Binding;
import lorvemex.Node;
import lorvemex.Resolver;
import lorvemex.Rule;
import java.util.Enumeration;
import navigation.CycleState;
import navigation.NavigationAnswer;
import navigation.PreparedAnswer;
import navigation.PreparedReply;
import screen.ScreenSearchHelper;

public class DeviceAnswerManager extends AnswerManager
        implements Binding, Resolver, Rule, Node {

    public DeviceAnswerManager(int sessionId, boolean useCache,
            ServiceManager serviceCtx, AppConfig config,
            CycleState survey, Question question,
            DataAccessManager survHdlr, SynevelQuestionState ancestor) {
        super(sessionId, useCache, serviceCtx, config, survey,
                question, survHdlr, ancestor);
    }

    @Override public void    resetSelection()                { super.resetSelection(); }
    @Override public PreparedReply createReply(Answer ans)       { return toReplyOrNull(ans); }
    /**
     * When d is false, the current selection is copied into selectionCopy with a false flag, or
     * selectionCopy becomes null if nothing is selected; when d is true, the copy is left alone.
     */
    @Override public void    refreshState(boolean d)  {
        if (!d) {
            NavigationAnswer act = selection;
            selectionCopy = (act != null)
                          ? new NavigationAnswer(act.answer, false) : null;
        }
    }
    @Override public PreparedAnswer[][] partitionEntries(
            Enumeration r) {
        // partitionAnswers receives these bounds and returns three groups; only the middle group
        // is ever reordered.
        short[] typeBounds = {68, 72};
        PreparedAnswer[][] groups =
                partitionAnswers(r, typeBounds);
        PreparedAnswer[] ordinary = groups[1];
        if (!hasSpecialType) return new PreparedAnswer[][] {
            groups[0], ordinary, groups[2]
        };
        // Answers are indexed before sorting and again after it, so their stored indexes end up
        // matching their sorted order.
        indexAnswers(ordinary);
        PreparedAnswer[] sorted = sortAnswers(ordinary);
        indexAnswers(sorted);
        return new PreparedAnswer[][] {
            groups[0], sorted, groups[2]
        };
    }

    /**
     * Type 17 answers report their bounds colour as their code; all other types use the base code.
     */
    @Override public int     getCodeInt(int anum) {
        return questionType == 17
             ? getAnswerBoundsC(anum).color
             : super.getCodeInt(anum);
    }
    @Override public void    removeAnswer(short qnum, String akey) throws Exception {
        removeAnswer2(qnum, akey);
    }
    @Override public PreparedReply[] getReplies()      { return getSelectionArray(); }
    @Override public Point2 getAnswerPoint(int anum)      {
        Point2 pt = super.getAnswerPoint(anum);
        // For type 17, an unselected answer's point takes the colour of its origin answer instead
        // of the base value.
        if (questionType == 17
                && !isAnswerSelected(anum))
            pt.color = getAnswerOrigin(anum).color;
        return pt;
    }
    @Override public boolean setAnswerEnabled(short qnum,
            String akey, boolean isNew) {
        // Returns false without any change when no answer matches the question number and key;
        // otherwise the flag is set, the answer applied and marked changed.
        PreparedAnswer ans = answerTable.find(qnum, akey);
        if (ans == null) return false;
        ans.isSimple = isNew;
        applyAnswer(ans);
        markChanged(ans);
        return true;
    }

    @Override public PreparedAnswer findNewestAnswer()  { return getSelectedAnswer(); }
    @Override public boolean isLastVisible()   { return hasTimeRemaining(); }
    @Override public boolean isApplicable(int anum) {
        // An unselected answer is always applicable; a selected one is applicable only when its
        // entry exists and has neither scoreA nor scoreD, and an index past the table counts as no
        // entry.
        PreparedAnswer     ans = (anum >= answerTable.items.length)
                                ? null : answerTable.items[anum];
        return (!isAnswerSelected(anum))
               || (ans != null
                   && ans.scoreA == null && ans.scoreD == null);
    }

    @Override public int[] getTargets(int anum) {
        if (questionType != 17)
            return super.getIntArray(anum);
        PreparedAnswer     ans = (anum >= answerTable.items.length)
                                   ? null : answerTable.items[anum];
        int                xorg, xbnds;
        int                ybnds;
        xorg    = styleSource.defaults.getDefaultStart();
        xbnds   = styleSource.defaults.getDefaultSize();
        ybnds   = styleSource.defaults.getDefaultSize();
        // The origin prefers scoreA, then scoreD, then the default start; width and height come
        // from scoreB and scoreC when an entry exists, each falling back to the default size.
        xorg    = (ans != null && ans.scoreA != null)
                ? ScreenSearchHelper.resolveIntOrDefault(
                        ans.scoreA, rightToLeft, xorg)
                : (ans != null && ans.scoreD != null)
                ? ScreenSearchHelper.resolveIntOrDefault(
                        ans.scoreD, rightToLeft, xorg)
                : xorg;
        xbnds   = (ans != null) ? ScreenSearchHelper.resolveIntOrDefault(
                ans.scoreB, rightToLeft, xbnds) : xbnds;
        ybnds   = (ans != null) ? ScreenSearchHelper.resolveIntOrDefault(
                ans.scoreC, rightToLeft, ybnds) : ybnds;
        // The order is origin, height, width; for example, with no entry the result is default
        // start, default size, default size.
        return new int[] { xorg, ybnds, xbnds };
    }
    /** The colours of an icon button (ViewFactory.bindIconButton) are the Rule's targets. */
    @Override public int[] getColors(int anum) { return getTargets(anum); }
    // Binding, Rule and Node read the items alike; one answer for all three.
    @Override public int getItemCount() { return Rule.super.getItemCount(); }
    @Override public short getItemKey(int anum) { return Rule.super.getItemKey(anum); }
    @Override public String getItemLabel(int anum) { return Rule.super.getItemLabel(anum); }
    @Override public String getItemValue(int anum) { return Rule.super.getItemValue(anum); }
    @Override public EdgeInsets getItemMargins(int anum) { return Rule.super.getItemMargins(anum); }
    @Override public EdgeInsets getItemPadding(int anum) { return Rule.super.getItemPadding(anum); }
    @Override public int getScrollIndex() { return Rule.super.getScrollIndex(); }
    @Override public String getSearchQuery() { return Rule.super.getSearchQuery(); }
    @Override public boolean hasSearch() { return Rule.super.hasSearch(); }
    /**
     * Hidden-item checks alone use Binding's default instead of Rule's.
     */
    @Override public boolean isHiddenItem(int anum) { return Binding.super.isHiddenItem(anum); }
    @Override public boolean isEnabled(int anum) { return Rule.super.isEnabled(anum); }

    public boolean  hasActiveAssignment()               { return hasAssignment(); }
    @Override public void          setAnswers(Answer[] answers)    { addAnswers(answers); }
    @Override public void       applyReply(PreparedReply reply)         { applyAnswer(reply); }
    /**
     * The old answer is ignored; only the new reply is applied.
     */
    @Override public void       linkAnswer(PreparedAnswer oldAns, PreparedReply newAns) {
        applyAnswer(newAns);
    }

    /**
     * Entry and exit need no work here; going back is always allowed, skipping never is, and the
     * header and footer are always shown.
     */
    @Override public void    onInit()        { }
    @Override public void    onExit()     { }
    @Override public boolean allowsBack()     { return true; }
    public boolean allowSkip()     { return false; }
    public boolean showHeader()    { return true; }
    public boolean showFooter()    { return true; }
}
