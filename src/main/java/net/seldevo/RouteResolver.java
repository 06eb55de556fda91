/*
 * Runs a question screen whose chosen answers are tracked in the candidates vector. applyText
 * splits incoming text into chunks and copies them, in order, into the screen's answers, recording
 * each one. applyReply records an answer only while events are notifying. getReplies merges the
 * recorded answers with every dirty or locked answer, one per key, and puts the newest answer
 * first. findNextQuestion follows the newest answer to its question answer, or falls back to the
 * first one. Many hooks are empty or return fixed values.
 */
package net.seldevo;

import accessor.BooleanIndexReader;
import accessor.BooleanIntReader;
import accessor.BooleanQueryReader;
import accessor.ByteIndexReader;
import accessor.ByteReader;
import accessor.ByteStringValueReader;
import accessor.CountBooleanReader;
import accessor.FlagReader;
import accessor.IntReader;
import accessor.ObjectReader;
import accessor.ShortStringReader;
import accessor.StringArrayReader;
import accessor.ValueReader;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.questionstate.ScreenBase;
import app.util3.StringUtils2;

import lorvemex.Base;

import app.data.ChangeEvent;
import formdata.MapDataSource;

import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RouteResolver extends ScreenBase implements MapDataSource, Base, ShortStringReader, CountBooleanReader,
	StringArrayReader, IntReader, ByteIndexReader, BooleanIntReader, ObjectReader, ValueReader, ByteStringValueReader, ByteReader, BooleanQueryReader, FlagReader, BooleanIndexReader
{
	/**
	 * Answers collected for this screen; the first one is taken as the newest.
	 */
	public final Vector candidates = new Vector();

	public RouteResolver(int references, boolean isolated, ServiceManager services, AppConfig screenSettings, CycleState controller, Question question, DataAccessManager dataAccessManager, SynevelQuestionState documentContext)
	{
		super(references, isolated, services, screenSettings, controller, question, dataAccessManager, documentContext);
	}

	@Override
	public void onInit()
	{
		clearAnswers(true, true);
	}

	@Override
	public PreparedReply createReply(Answer answer)
	{
		return toReply(answer);
	}

	@Override
	public void onAnswerAdded(PreparedAnswer connection, boolean write)
	{
	}

	@Override
	public void onEnter()
	{
	}

	@Override
	public PreparedAnswer[][] partitionEntries(Enumeration nodes)
	{
		PreparedAnswer[][] result = partitionAnswers(nodes, null);

		return result;
	}

	@Override
	public void applyObject(Object data)
	{
		// Cleared before the base applies the data, so answers recorded for earlier data are not
		// kept.
		candidates.clear();

		super.applyObject(data);
	}

	@Override
	public void applyText(String data)
	{
		PreparedAnswer[] orderedCache = answerTable.toArray();

		int baseIndex = orderedCache.length;

		String[] parts = StringUtils2.splitIntoChunks(data);

		// Only as many chunks as there are answers are used; with 3 answers and 5 chunks, chunks 0
		// to 2 go to answers 0 to 2 and the rest are ignored.
		for (int i = 0, size = Math.min(baseIndex, parts.length); i < size; ++i)
		{
			orderedCache[i].replyText = parts[i];

			PreparedAnswer answer = orderedCache[i];

			if (answer != null)
			{
				candidates.add(answer);
			}
		}
	}

	@Override
	public Answer findNextQuestion()
	{
		Answer instance = null;

		PreparedReply result = findNewestAnswer();

		// Without a newest answer, the question's first answer is used.
		instance = result != null ? question.getAnswer(result.answerId) : question.getAnswers()[0];

		return instance;
	}

	@Override
	public PreparedReply[] getReplies()
	{
		// Keyed by getKey, so an answer from answerTable replaces a candidate with the same key
		// and each key appears once.
		Hashtable common = new Hashtable();

		for(int i = 0, size = candidates.size(); i < size; i++)
		{
			PreparedReply reply = (PreparedReply) candidates.elementAt(i);

			common.put(reply.getKey(), reply);
		}

		Enumeration answers = answerTable.elements();

		while(answers.hasMoreElements())
		{
			PreparedAnswer pc = (PreparedAnswer) answers.nextElement();

			// Answers that are neither dirty nor locked have no pending change and are left out.
			if(pc.isDirty == false && pc.isLocked == false)
			{
				continue;
			}

			common.put(pc.getKey(), pc);
		}

		PreparedReply[] result = new PreparedReply[common.size()];

		PreparedAnswer ptr = findNewestAnswer();

		// The newest answer is put first only if it is one of the collected values; otherwise the
		// order is left to the enumeration.
		if(ptr != null && common.containsValue(ptr) == false)
		{
			ptr = null;
		}

		Enumeration elems = StringUtils2.copyEnumeration(common.elements());

		int i = 0;

		// the newest answer goes first, the others follow without it
		while(elems.hasMoreElements())
		{
			// With values A, B, C and newest B, B is written at index 0, A and C follow, and B is
			// skipped when enumerated, giving [B, A, C] of length 3.
			if(i == 0 && ptr != null)
			{
				result[i++] = ptr;
			}

			PreparedReply dc = (PreparedReply) elems.nextElement();

			if(ptr == null || ptr.equals(dc) == false)
			{
				result[i++] = dc;
			}
		}

		return result;
	}

	@Override
	public void setAnswers(Answer[] data)
	{
		addAnswers(data);
	}

	@Override
	public void applyReply(PreparedReply reply)
	{
		updateReply(reply);

		// Answers are recorded only while change notification is active, so silent updates leave
		// candidates as they are.
		if(eventState.isNotifying())
		{
			PreparedAnswer match = answerTable.getByName(reply.getKey());

			if(match != null)
			{
				candidates.add(match);
			}
		}
	}

	@Override
	public boolean isHidden()
	{
		return false;
	}

	@Override
	public boolean allowsBack()
	{
		return true;
	}

	@Override
	public void linkAnswer(PreparedAnswer answer, PreparedReply reply)
	{
		applyReply(answer, reply);
	}

	@Override
	public boolean isLastVisible()
	{
		if(question.isSearchable() == false)
		{
			return false;
		}

		// A minimum of 0 makes the last item visible at once; otherwise it appears only after the
		// elapsed time reaches that minimum.
		if(services.syncHelper.getMinSearchItems() == 0L)
		{
			return true;
		}

		return getElapsedTime() >= services.syncHelper.getMinSearchItems();
	}

	@Override
	public PreparedAnswer findNewestAnswer()
	{
		// Candidates hold the newest entry at index 0, which is looked up again by key; it can be
		// null if answerTable has no answer under that key.
		return candidates.size() > 0 ? answerTable.getByName(((PreparedReply) candidates.elementAt(0)).getKey())
			: getFirstAnswer();
	}

	@Override
	public void removeAnswer(short index, String name) throws Exception
	{
		removeAnswer2(index, name);
	}

	@Override
	public Object getDefaultObject()
	{
		return getAnswerValue();
	}

	@Override
	public void applySearchValues(String[] flag)
	{

	}

	@Override
	public void sortBy(int vis)
	{

	}

	@Override
	public void setToggled(boolean now)
	{

	}

	@Override
	public boolean acceptsChange(ChangeEvent event, PreparedAnswer last)
	{
		return true;
	}

	public boolean isConnected()
	{
		return true;
	}

	public boolean isStale()
	{
		return true;
	}

	@Override
	public void onExit()
	{

	}
}
