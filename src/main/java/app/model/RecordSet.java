/*
 * Answer handler for a single free-text field, built on BaseChannelHandler. Most overrides forward
 * to an inherited helper of the same role. The getters the text field reads (text, hint, tooltip,
 * key, anchor, padding) all address the answer at index 0. getReplies filters the held answers and
 * falls back to one blank reply, so a handler with answers never reports an empty reply list.
 */
package app.model;

import app.access.DataAccessManager;
import app.style.Point2;
import app.style.EdgeInsets;
import app.dispatch.AppConfig;
import app.data.ChangeEvent;
import app.manager.ServiceManager;
import app.menu.SynevelQuestionState;
import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;
import screen.ScreenSearchHelper;
import app.survey.ui.BaseChannelHandler;
import app.util3.StringUtils2;

import lorvemex.Option;

import java.util.Enumeration;
import java.util.Vector;

import app.masterdata.Answer;
import app.masterdata.Question;

public class RecordSet extends BaseChannelHandler implements Option
{
    public RecordSet(int renderEnv, boolean flag, ServiceManager activity, AppConfig princ, CycleState modl, Question quiz, DataAccessManager repo, SynevelQuestionState questState)
    {
        super(renderEnv, flag, activity, princ, modl, quiz, repo, questState);
    }

    @Override
    public void onInit()
    {
        // Both flags are passed as true, so each init starts from a fully cleared answer set.
        clearAnswers(true, true);
    }

    @Override
    public PreparedReply createReply(Answer answer)
    {
        return toReply(answer);
    }

    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration enumeration)
    {
        return partitionAnswers(enumeration, null);
    }

    @Override
    public void removeAnswer(short key, String value) throws Exception
    {
        removeAnswer2(key, value);
    }

    @Override
    public byte getTypeCode()
    {
        // The type code comes from the first answer only; any later answers have no effect on it.
        return ScreenSearchHelper.getOptionalMode(answers.getAnswer(0));
    }

    @Override
    public PreparedReply[] getReplies()
    {
        // An answer is kept when its value is non-empty, or when it is blank but dirty or locked,
        // so a cleared or locked field still reports its empty value.
        Vector result = new Vector();
        for (Enumeration e = answers.elements(); e.hasMoreElements();) {
            PreparedAnswer repo = (PreparedAnswer) e.nextElement();
            if (! StringUtils2.isEmpty(repo.getValue())) {
                result.addElement(repo);
            }
            else if (repo.isDirty || repo.isLocked) {
                result.addElement(repo);
            }
        }
        // If nothing was kept but answers exist, the first reply is returned with empty text. For
        // example, three blank, clean answers yield one entry with replyText "".
        if (result.size() == 0 && answers.items.length > 0) {
            PreparedReply repo = answers.getReplies()[0];
            repo.replyText = "";
            result.addElement(repo);
        }
        PreparedReply[] arr = new PreparedReply[result.size()];
        result.copyInto(arr);
        return arr;
    }

    public int computeKey()
    {
        // Scales the answer count by 1023. Two answers give 2046 and zero answers give 0. getColor
        // returns this number.
        return getCount() * 1023;
    }

    @Override
    public Object getValue()
    {
        // The client key of the answer that the field edits (FullTextScreenView's change events).
        return getAnswerKey(0);
    }

    @Override
    public boolean hasItems()
    {
        return getCount() > 0;
    }

    @Override
    public PreparedAnswer findNewestAnswer()
    {
        return getFirstAnswer();
    }

    @Override
    public void setAnswers(Answer[] data)
    {
        addAnswers(data);
    }

    @Override
    public boolean acceptsChange(ChangeEvent change, PreparedAnswer entry)
    {
        // The entry argument is ignored; only the change event's type decides acceptance.
        return isNotSameType(change);
    }

    @Override
    public void applyReply(PreparedReply repo)
    {
        updateReply(repo);
    }

    @Override
    public void linkAnswer(PreparedAnswer answer, PreparedReply item)
    {
        applyReply(answer, item);
    }

    @Override
    public boolean isReadOnly()
    {
        // The field is always writable, and the flags below are fixed in the same way: supported,
        // never hidden, locked, selectable or default.
        return false;
    }

    public boolean isSupported()
    {
        return true;
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

    public boolean isLocked()
    {
        return false;
    }

    @Override
    public boolean isSelectable()
    {
        return false;
    }

    @Override
    public void onEnter()
    {
    }

    @Override
    public void onExit()
    {
    }

    // The text field of the full-text screen (app.screen2.FullTextScreenView): the question's one
    // listed answer.

    @Override
    public String getText()
    {
        return getAnswerValueText(0);
    }

    @Override
    public String getHint()
    {
        return getCaptionHint(0);
    }

    @Override
    public String getTooltip()
    {
        return getHelpText(0);
    }

    @Override
    public short getKey()
    {
        return getAnswerId(0);
    }

    @Override
    public Point2 getAnchor()
    {
        return getValueFont(0);
    }

    @Override
    public EdgeInsets getPadding()
    {
        return getAnswerPadding(0);
    }

    @Override
    public byte getType()
    {
        // The int screen type is cast to byte, keeping only its low 8 bits.
        return (byte) getScreenType();
    }

    @Override
    public byte getMode()
    {
        return this.question.mode;
    }

    @Override
    public int getColor()
    {
        // The field's maximum length (ViewFactory reads it as getMaxLength()).
        return computeKey();
    }

    @Override
    public boolean isSelected()
    {
        // Selected as soon as at least one answer is counted, the same test hasItems uses.
        return getCount() > 0;
    }

    @Override
    public boolean isChecked()
    {
        return isEnabled();
    }

    @Override
    public boolean isDefault()
    {
        return false;
    }

    @Override
    public boolean isReady()
    {
        return isValid();
    }
}
