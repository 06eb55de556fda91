package app.model;

import app.access.DataAccessManager;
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
    /**
     * Handler whose answers list backs the options and record views below. Most methods pass
     * straight to the base class.
     */
    public RecordSet(int renderEnv, boolean flag, ServiceManager activity, AppConfig princ, CycleState modl, Question quiz, DataAccessManager repo, SynevelQuestionState questState)
    {
        super(renderEnv, flag, activity, princ, modl, quiz, repo, questState);
    }

    @Override
    public void initDefault()
    {
        clearState(true, true);
    }

    @Override
    public PreparedReply getRecord(Answer answer)
    {
        return toPreparedReply(answer);
    }

    @Override
    public PreparedAnswer[][] getGrid(Enumeration enumeration)
    {
        return partitionAnswers(enumeration, null);
    }

    @Override
    public void writeEntry(short key, String value) throws Exception
    {
        // Writing an entry removes the answer that matches the key and value.
        removeAnswer(key, value);
    }

    @Override
    public byte getTypeCode()
    {
        return ScreenSearchHelper.getOptionalMode(answers.getAnswer(0));
    }

    @Override
    public PreparedReply[] getVisibleItems()
    {
        // An answer is shown if it has a value, or if it is dirty or locked even when its value is
        // empty.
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
        // If nothing qualified but answers exist, the first reply is still shown so the list is
        // never empty. Its text is cleared on the shared object itself, not on a copy.
        if (result.size() == 0 && answers.items.size() > 0) {
            PreparedReply repo = answers.getReplies()[0];
            repo.replyText = "";
            result.addElement(repo);
        }
        PreparedReply[] arr = new PreparedReply[result.size()];
        result.copyInto(arr);
        return arr;
    }

    @Override
    public int computeKey()
    {
        // A fixed multiple of the item count, e.g. 3 items give 3069.
        return countItems() * 1023;
    }

    @Override
    public Object getValue()
    {
        return joinAnswers();
    }

    @Override
    public boolean hasItems()
    {
        return countItems() > 0;
    }

    @Override
    public PreparedAnswer getEntry()
    {
        return firstAnswer();
    }

    @Override
    public void loadRecords(Answer[] data)
    {
        appendAnswers(data);
    }

    @Override
    public boolean acceptsRecord(ChangeEvent change, PreparedAnswer entry)
    {
        return acceptsEvent(change);
    }

    @Override
    public void applyStyle(PreparedReply repo)
    {
        replaceAnswer(repo);
    }

    @Override
    public void bindEntry(PreparedAnswer answer, PreparedReply item)
    {
        bindAnswer(answer, item);
    }

    /**
     * These capability flags are constants and do not depend on the stored answers.
     */
    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public boolean isSupported()
    {
        return true;
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

    @Override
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
    public void onOpen()
    {
    }

    @Override
    public void onClose()
    {
    }
}
