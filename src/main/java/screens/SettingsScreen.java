/*
 * A single-select answer screen built on AnswerManager: it turns answers into replies, partitions
 * entries for its answer table and reports which answers count as given. applyReply merges an
 * incoming reply into the matching PreparedAnswer. When that answer's value code is 10, applyReply
 * keeps its key in pendingKey, so that later replies with text to non-info answers refresh it.
 * removeAnswer drops pendingKey when that answer goes. The collectValues helper serves several
 * getters and reads either the old replies or the current answers, reusing each source table's
 * keys.
 */
package screens;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.manager.ServiceManager;
import app.survey.ui.AnswerManager;
import app.util3.StringUtils2;
import config.AnswerTypes;
import lorvemex.Holder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

public class SettingsScreen extends AnswerManager
    implements Holder
{

    /**
     * Key, in PreparedReply.makeKey form, of the last answer with value code 10 that received
     * non-blank text; null when there is none or once that answer is removed.
     */
    public String pendingKey;

    public SettingsScreen(int i, boolean flag, ServiceManager servicemanager, AppConfig appconfig, CycleState cyclestate, Question question, DataAccessManager dataaccessmanager, SynevelQuestionState movelettemplate)
    {
        super(i, flag, servicemanager, appconfig, cyclestate, question, dataaccessmanager, movelettemplate);
    }

    @Override
    public void onInit()
    {
        clearAnswers(true, false);
    }

    @Override
    public boolean isMultiSelect()
    {
        return false;
    }

    @Override
    public boolean showsHelp()
    {
        return true;
    }

    @Override
    public PreparedReply createReply(Answer answer)
    {
        return toReplyOrNull(answer);
    }

    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration enumeration)
    {
        // Passes null as the second argument; EntryTable.splitGroups reaches this method through
        // owner.partitionEntries and reads three arrays from the result.
        return partitionAnswers(enumeration, null);
    }

    @Override
    public void removeAnswer(short word0, String s)
        throws Exception
    {
        // Compares the keys with null allowed on either side, so the pending key is cleared before
        // the removal runs, even if removeAnswer2 then throws.
        if(StringUtils2.equalsNullable(PreparedReply.makeKey(word0, s), pendingKey))
            pendingKey = null;
        removeAnswer2(word0, s);
    }

    @Override
    public PreparedReply[] getReplies()
    {
        Vector vector = new Vector();
        // Walks the answers in sorted order, so the returned array keeps that order; answers that
        // fit neither rule below are left out.
        PreparedAnswer apreparedanswer[] = answerTable.sortedEntries();
        int i = 0;
        do
        {
            if(i >= apreparedanswer.length)
                break;
            PreparedAnswer preparedanswer1 = apreparedanswer[i];
            byte valueCode = preparedanswer1.valueCode;
            // Info-type answers count only when locked, all others only when they carry text
            if(AnswerTypes.isInfoType(valueCode) && preparedanswer1.isLocked)
            {
                vector.addElement(preparedanswer1);
            } else
            if(!AnswerTypes.isInfoType(valueCode) && preparedanswer1.hasText())
                vector.addElement(preparedanswer1);
            i++;
        } while(true);
        // An array sized exactly to the Vector is filled with no gaps; when nothing qualifies the
        // result is a zero-length array, not null.
        PreparedReply apreparedreply[] = new PreparedReply[vector.size()];
        vector.copyInto(apreparedreply);
        return apreparedreply;
    }

    // Collects client keys, answer ids or texts (by the first set flag) of non-blank replies or answers
    public final Hashtable collectValues(boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
        Hashtable hashtable = new Hashtable();
        // flag picks the source: true reads oldAnswers.replies and false reads the answer table's
        // plain entries.
        if(flag)
        {
            Hashtable hashtable1 = oldAnswers.replies;
            for(Enumeration enumeration1 = hashtable1.keys(); enumeration1.hasMoreElements();)
            {
                Object obj = enumeration1.nextElement();
                PreparedReply preparedreply = (PreparedReply)hashtable1.get(obj);
                // Blank replies are skipped before any other flag is checked, so no flag
                // combination returns them.
                if(StringUtils2.isBlank(preparedreply.getReplyText()))
                    continue;
                // For each entry only the first set flag among flag1, flag2 and flag3 is used;
                // with all three false the result is empty.
                if(flag1)
                {
                    String s = preparedreply.getClientKey();
                    // A null client key leaves the entry out, because Hashtable rejects null
                    // values.
                    if(s != null)
                        hashtable.put(obj, s);
                    continue;
                }
                if(flag2)
                {
                    Short short1 = preparedreply.getAnswerId();
                    hashtable.put(obj, short1);
                    continue;
                }
                if(flag3)
                {
                    String s1 = preparedreply.getReplyText();
                    hashtable.put(obj, s1);
                }
            }

        } else
        {
            Hashtable hashtable2 = answerTable.plainEntries;
            Enumeration enumeration = hashtable2.keys();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                Object obj1 = enumeration.nextElement();
                PreparedAnswer preparedanswer = (PreparedAnswer)hashtable2.get(obj1);
                // Answers with value code 9 are skipped along with blank ones, a rule the
                // old-reply branch does not apply.
                if(preparedanswer.valueCode == 9 || StringUtils2.isBlank(preparedanswer.getReplyText()))
                    continue;
                if(flag1)
                {
                    String s2 = preparedanswer.clientKey;
                    if(s2 != null)
                        hashtable.put(obj1, s2);
                    continue;
                }
                if(flag2)
                {
                    Short short2 = preparedanswer.getAnswerId();
                    hashtable.put(obj1, short2);
                    continue;
                }
                if(flag3)
                {
                    String s3 = preparedanswer.getReplyText();
                    hashtable.put(obj1, s3);
                }
            } while(true);
        }
        return hashtable;
    }

    @Override
    public Object getNewestReply()
    {
        // Client keys of the current answers; getOldestReply returns the same from the old
        // replies.
        return collectValues(false, true, false, false);
    }

    @Override
    public Object getOldestReply()
    {
        return collectValues(true, true, false, false);
    }

    @Override
    public Object getNewestValue()
    {
        // Answer ids, boxed as Short, from the current answers; getOldestValue returns the same
        // from the old replies.
        return collectValues(false, false, true, false);
    }

    @Override
    public Object getOldestValue()
    {
        return collectValues(true, false, true, false);
    }

    @Override
    public Object getAnswerTexts()
    {
        // Texts of the current answers; getLocaleData returns the texts from the old replies.
        return collectValues(false, false, false, true);
    }

    @Override
    public PreparedAnswer findNewestAnswer()
    {
        return getFirstAnswer();
    }

    @Override
    public Object getLocaleData()
    {
        return collectValues(true, false, false, true);
    }

    @Override
    public boolean isLastVisible()
    {
        return hasTimeRemaining();
    }

    @Override
    public void setAnswers(Answer aanswer[])
    {
        addAnswers(aanswer);
    }

    @Override
    public void linkAnswer(PreparedAnswer preparedanswer, PreparedReply preparedreply)
    {
        applyAnswerState(preparedreply);
    }

    @Override
    public void onEnter()
    {
    }

    @Override
    public void onExit()
    {
    }

    @Override
    public boolean hasAnswerLabels()
    {
        return true;
    }

    @Override
    public void applyReply(PreparedReply preparedreply)
    {
        // Reads the notifying state once before any change, and the refresh calls below receive
        // its negation.
        boolean flag = eventState.isNotifying();
        if(preparedreply != null)
        {
            boolean flag1 = !StringUtils2.isBlank(preparedreply.getReplyText());
            String s = preparedreply.getKey();
            PreparedAnswer preparedanswer = answerTable.getByName(s);
            // The reply's key must match an entry in the answer table; with no match, getByName
            // returns null and this read throws NullPointerException.
            byte byte0 = preparedanswer.valueCode;
            if(flag1)
            {
                // An answer that had no text and now receives some is marked changed, but only
                // while notifying; the check must come before copyReplyFrom overwrites the text.
                if(!preparedanswer.hasText() && eventState.isNotifying())
                    changes.markChanged(s);
                AnswerTypes.applyValue(preparedreply, preparedanswer.answerText, questionType, preparedanswer.valueCode, eventState.isNotifying());
                preparedanswer.copyReplyFrom(preparedreply);
                // Example: a reply with text to the code-10 answer refreshes the other answers and
                // stores its key; a later reply with text to an ordinary answer then refreshes the
                // code-10 answer again.
                boolean flag2 = byte0 == 10;
                if(flag2)
                {
                    refreshOtherAnswers(preparedanswer, !flag);
                    pendingKey = s;
                } else
                if(!AnswerTypes.isInfoType(byte0))
                {
                    String s1 = pendingKey;
                    if(s1 != null)
                    {
                        PreparedAnswer preparedanswer1 = answerTable.getByName(s1);
                        refreshAnswer(preparedanswer1, !flag);
                    }
                }
            } else
            {
                // A blank reply refreshes its own answer before the reply is copied in, the
                // reverse of the order used in the branch with text.
                refreshAnswer(preparedanswer, !flag);
                preparedanswer.copyReplyFrom(preparedreply);
            }
        }
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public boolean isSearchEnabled()
    {
        return true;
    }

}
