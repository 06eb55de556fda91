/*
 * Keeps a tree of answer states, one node per set of bound parameter values, each with its own
 * ReplyCache. loadAnswers reads stored replies that match this node's values from a given question
 * count on. applyAnswers spreads them over this node's cache and over child nodes it finds or
 * creates, and propagateState then marks cached replies from that count on as invalidated.
 * collectAnswers searches the pending workingChild, the committed children and the node's own
 * cache before it asks the store. commitPendingChild moves the pending child into childStates, and
 * releaseReplies hands deletions and cached replies to the store's reply batch and then removes
 * the committed children.
 */
package navigation;

import app.storage.ReplyDataAccessDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import app.masterdata.Question;
import app.masterdata.Reply;

import app.codec.ReplyQuestion;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.error.AppException;
import app.util3.StringUtils2;

public class CycleState {

	public final DataAccessManager store;

	public final short initQNum;

	public final short prevQNum;

	public final short curQNum;

	public final CycleState parent;
	
	/**
	 * Mask of the parameters this state is bound to.
	 */
	public final long paramMask; 
	
	public final byte[][] paramValues;

	public final ReplyCache replyState;
	
	public final AppConfig context;

	public final Vector childStates = new Vector();

	public CycleState workingChild = null;

	public CycleState(DataAccessManager store, short initQNum, short prevQNum,
			short curQNum, CycleState parent, byte[][] paramValues,
			long paramMask, AppConfig context) {
		this.store = store;
		this.initQNum = initQNum;
		this.prevQNum = prevQNum;
		this.curQNum = curQNum;
		this.parent = parent;
		this.paramMask = paramMask;
		if (paramValues == null) {
			this.paramValues = new byte[64][];
		} else {
			this.paramValues = paramValues;
		}
		this.context = context;
		replyState = new ReplyCache(store, context);
	}

	/**
	 * Copies a subtree under a new parent. The store, counters, mask and paramValues array are
	 * shared with other, while each committed child and the reply cache are copied recursively
	 * with this node as their parent. workingChild is not copied and stays null.
	 */
	public CycleState(CycleState other, CycleState parent, AppConfig context) {
	    // shallow copies
	    this.context = context;
	    this.store = other.store;
	    this.initQNum = other.initQNum;
	    this.prevQNum = other.prevQNum;
	    this.curQNum = other.curQNum;
	    this.parent = parent;
	    this.paramMask = other.paramMask;
	    this.paramValues = other.paramValues;
	    // deep copy
	    int len = other.childStates.size();
	    for (int i = 0; i < len; ++i) {
	        final CycleState thisState = (CycleState) other.childStates.elementAt(i);
	        this.childStates.addElement(new CycleState(thisState, this, context));
	    }
	    // deep copy
	    this.replyState = new ReplyCache(store, context, other.replyState);
	}
	
	public boolean isRoot() {
		if (this.parent == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the first committed child whose paramValues match the given values under paramMask,
	 * as Reply.matchPids decides, or null; workingChild is not searched.
	 */
	public final CycleState findChild(long paramMask, byte[][] paramValues) {
		final Enumeration elems = this.childStates.elements();
		while (elems.hasMoreElements()) {
			final CycleState thisElem = (CycleState) elems.nextElement();
			if (Reply.matchPids(paramMask, paramValues, thisElem.paramValues)) {
				return thisElem;
			}
		}
		return null;
	}
	
	public void commitPendingChild() {
		if (this.workingChild != null) {
			// A committed child bound to the same values is removed, and the pending child is
			// appended at the end of the vector in its place.
			final CycleState subResult = findChild(this.workingChild.paramMask, this.workingChild.paramValues);
			if (subResult != null) {
				this.childStates.removeElement(subResult);
			}
			this.workingChild.commitPendingChild();
			this.childStates.addElement(this.workingChild);
			this.workingChild = null;
		}
	}
	
	public int getDepth() {
		if (isRoot()) {
			return 0;
		}
		return this.parent.getDepth() + 1;
	}

	/**
	 * Gets the newest stored answer for question qnum in the context of this state.
	 * 
	 * @param qnum The question answered.
	 * @param cascadeUp Whether the store is asked when no cached answer exists.
	 * @return The newest answer for question qnum, or null.
	 */
	public Reply collectAnswers(short qnum, boolean cascadeUp) {
	    if (qnum <= 0) {
	        return null;
	    }
		try {
			Reply result = null;
			// Descendants are asked with cascadeUp false, so only the caches of this subtree are
			// searched and the store is reached only from the outermost call.
			final CycleState ws = this.workingChild;
			if (ws != null) {
				result = ws.collectAnswers(qnum, false);
			}
			final Enumeration elems = this.childStates.elements();
			while (elems.hasMoreElements()) {
				final CycleState thisElem = (CycleState) elems.nextElement();
				result = pickNewerAnswer(result, thisElem.collectAnswers(qnum, false));
			}
			result = pickNewerAnswer(result, this.replyState.getReply(qnum, this.paramValues, false));
			// The store is asked only when no cache in the subtree held an answer; all its replies
			// for this node's mask and values are then reduced to the newest one.
			if ((result == null) && cascadeUp) {
				final Reply[] replies = this.store.getReplies(qnum, this.paramMask, this.paramValues);
				if ((replies != null) && (replies.length > 0)) {
					final int replyCount = replies.length;
					for (int j = 0; j < replyCount; ++j) {
						final Reply thisReply = replies[j];
						result = pickNewerAnswer(result, thisReply);
					}
				}
			}
			return result;
		} catch (Exception exc) {
			final Integer muid = new Integer(this.store.getSynevel().muid);
			final String additionalInfo = toString() + "/" + qnum;
			throw new AppException((short) 231, additionalInfo, exc, (byte) 3, muid);
		}
	}
	
	/**
	 * Finds the newest answer through the caches and, failing those, the store, unpacks it and
	 * returns its pnum if it is valid; otherwise -2.
	 */
	public short resolveAnswer(short qnum) {
		try {
			final Reply reply = collectAnswers(qnum, true);
			if (reply != null) {
				reply.unpack(this.store.context);
				if (reply.isValid()) {
					return reply.pnum;
				}
			}
			// -2: no valid answer stored
			return -2;
		} catch (Exception exc) {
			final Integer muid = new Integer(this.store.getSynevel().muid);
			final String additionalInfo = toString() + "/" + qnum;
			throw new AppException((short) 232, additionalInfo, exc, (byte) 3, muid);
		}
	}
	
	/**
	 * Without a reply batch an empty set is applied, so applyAnswers and propagateState still run;
	 * only the loading and filtering below are wrapped into AppException.
	 */
	public void loadAnswers(short currentQNum) throws Exception {
		final DataAccessManager ds = this.store;
		final long paramMask = this.paramMask;
		final byte[][] paramValues = this.paramValues;
		Reply[] replies;
		try {
			ds.ensureLoaded(false);
			if (ds.replyBatch == null) {
				replies = new Reply[0];
			} else {
				final Reply[] fullReplySet = ds.replyBatch.loadAllQuestions();
				final ArrayList candidates = new ArrayList();
				for (int i = 0, len = fullReplySet.length; i < len; i++) {
					final Reply candidate = (ReplyQuestion) fullReplySet[i];
					// Keeps replies bound to this node's values and counted at or after
					// currentQNum; with currentQNum 5, replies with qctn 5 or 6 are kept and one
					// with qctn 4 is dropped.
					if ((Reply.matchPids(paramMask, paramValues, candidate.pidValues)) && 
					        (candidate.qctn >= currentQNum)) {
						candidates.add(candidate);
					}
				}
				replies = (Reply[]) candidates.toArray(new ReplyQuestion[0]);
				for (int i = replies.length; --i >= 0;) {
					final Reply reply = replies[i];
				}
			}
		} catch (Exception exc) {
			throw new AppException((short) 248, ds.request, exc);
		}
		applyAnswers(replies);
		propagateState(currentQNum, this.paramMask);
	}
	
	/**
	 * Walks the replies from last to first. A reply that matches this node's values under mask -1
	 * goes to this node's cache. Otherwise, when its question has a bit mask, the question's used
	 * bits equal this node's mask and the reply matches under them, the child for the widened mask
	 * is found or created. That child is then given the whole reply array, not just this reply.
	 */
	public final void applyAnswers(Reply[] replies) throws Exception {
		for (int i = replies.length; --i >= 0;) {
			final Reply reply = replies[i];
			reply.unpack(this.store.context);
			final short qnum = reply.qnum;
			final Question thisQuestion = this.store.getSynevelById(qnum);
			final long qbitMask = thisQuestion.getBitMask();
			final long resultMask = thisQuestion.getUsedBits();
			if (reply.matches(-1, this.paramValues)) {
				this.replyState.getReply(qnum, this.paramValues, true);
			} else if (qbitMask != 0) {
				if (resultMask == this.paramMask) {
					if (reply.matches(resultMask, this.paramValues)) {
						final short pnum = reply.pnum;
						final byte[][] pidValues = reply.pidValues;
						final short qctn = reply.qctn;
						// The child's mask adds the question's bits to this node's: a node mask of
						// 0b01 with question bits of 0b10 gives 0b11.
						final long mask1 = this.paramMask | qbitMask;
						CycleState childLevel = findChild(mask1, pidValues);
						if (childLevel == null) {
							childLevel = new CycleState(this.store, qnum, pnum,
									qctn, this, pidValues, mask1, this.context);
							this.childStates.addElement(childLevel);
						}
						childLevel.applyAnswers(replies);
					}
				}
			}
		}
	}

	/**
	 * Walks up to the first node whose mask is a subset of paramMask. With paramMask 0b01, a node
	 * with mask 0b11 is passed over, because 0b01 & 0b11 is 0b01, and a parent with mask 0b01 is
	 * returned. Some ancestor must pass the test; a root with mask 0 passes for any argument.
	 */
	public CycleState findStateFor(long paramMask) {
		CycleState nextState = this;
		while ((paramMask & nextState.paramMask) != nextState.paramMask) {
			nextState = nextState.parent;
		}
		return nextState;
	}

	/**
	 * Replaces each cached reply counted at or after currentQNum that is not yet invalidated with
	 * a copy whose invalidated field holds paramMask. The keys are copied first because entries
	 * change during iteration. It then recurses into children that hold such a reply for a
	 * question whose bits, added to this node's mask, give the child's mask.
	 */
	public final void propagateState(short currentQNum, long paramMask) {
		final ReplyCache ts = this.replyState;
		final Enumeration inv = StringUtils2.copyEnumeration(ts.repliesById.keys());
		while (inv.hasMoreElements()) {
			final Object key = inv.nextElement();
			final Reply refReply = (Reply) ts.repliesById.get(key);
			if (refReply.qctn >= currentQNum) {
				Reply derivedReply = null;
				if (refReply.invalidated == null) {
					derivedReply = new Reply(refReply, false);
					derivedReply.invalidated = new Long(paramMask);				
				}
				if (derivedReply != null) {
					ts.discard(refReply);
					ts.repliesById.put(key, derivedReply);
				}
			}
		}
		final Enumeration ko1 = this.childStates.elements();
		while (ko1.hasMoreElements()) {
			final CycleState currentChild = (CycleState) ko1.nextElement();
			final Enumeration assosc = StringUtils2.copyEnumeration(currentChild.replyState.repliesById.keys());
			while (assosc.hasMoreElements()) {
				final Short qid = (Short) assosc.nextElement();
				final Reply result = currentChild.replyState.getReply(qid, null, false);
				if (result.qctn >= currentQNum) {
					final Question question = this.store.getSynevelById(result.qnum);
					if ((this.paramMask | question.getBitMask()) == currentChild.paramMask) {
						// A child can be visited once per matching reply; later visits find its
						// entries already invalidated and leave them as they are.
						currentChild.propagateState(currentQNum, paramMask);
					}
				}
			}
		}
	}

	/**
	 * Unpacks both replies and returns the one with the higher qcta. If one side is null, the
	 * other is returned, and on equal qcta the first argument wins; with qcta 3 and 5, the second
	 * is returned.
	 */
	public final Reply pickNewerAnswer(Reply reply, Reply answer)
			throws IOException {
		if (reply == null) {
			return answer;
		} else if (answer == null) {
			return reply;
		}
		reply.unpack(this.store.context);
		answer.unpack(this.store.context);
		if (reply.qcta >= answer.qcta) {
			return reply;
		}
		return answer;
	}

	/** Whether this state caches replies or deletions that releaseReplies has not written yet. */
	public boolean hasChanges() {
		return !this.replyState.repliesById.isEmpty() || !this.replyState.deletedReplies.isEmpty();
	}

	public boolean finishIfRoot() {
		if (isRoot()) {
			releaseReplies();
			return true;
		}
		return false;
	}

	/**
	 * Deletions reach the batch only when it is a ReplyDataAccessDB and the reply is a
	 * ReplyQuestion. Afterwards the committed children are released recursively and removed, while
	 * workingChild is left untouched.
	 */
	public final void releaseReplies() {
		final ReplyCache replies = this.replyState;
		final DataAccessManager ds = replies.client;
		final Vector nosync = replies.deletedReplies;
		if (nosync != null) {
			try {
				ds.ensureLoaded(false);
				if (ds.replyBatch != null) {
					for (int i = 0, len = nosync.size(); i < len; i++) {
						final Reply thisElem = (Reply) nosync.elementAt(i);
						try {
							if (ds.replyBatch instanceof ReplyDataAccessDB) {
								if (thisElem instanceof ReplyQuestion) {
									ds.replyBatch.deleteQuestion(thisElem);
								}
							}
						} catch (Exception exc) {
							throw new AppException(
									(short) 245, thisElem,
									exc);
						}
					}
				}
			} catch (Exception exc) {
				throw new AppException((short) 245, nosync,
						exc, (byte) 3, new Integer(ds.muid));
			}
		}
		replies.deletedReplies.removeAllElements();
		final Enumeration sync = replies.repliesById.elements();
		while (sync.hasMoreElements()) {
			final Reply thisElem = (Reply) sync.nextElement();
			final DataAccessManager ds1 = replies.client;
			try {
				ds1.ensureLoaded(true);
				final int requestMode = ds1.request.mode;
				if (thisElem instanceof ReplyQuestion) {
					continue;
				}
				ds1.replyBatch.insertQuestion(thisElem);
			} catch (Exception exc) {
				throw new AppException((short) 242, thisElem,
						exc, (byte) 3, new Integer(ds1.muid));
			}
		}
		// The cache is cleared only after every reply was handed over, so a failure thrown above
		// leaves it filled.
		replies.repliesById.clear();
		final Enumeration ko = this.childStates.elements();
		while (ko.hasMoreElements()) {
			final CycleState currentChild = (CycleState) ko.nextElement();
			currentChild.releaseReplies();
		}
		this.childStates.removeAllElements();
	}
	
	/**
	 * Prints the pending child only as a flag and the committed children only as a count, for use
	 * in error messages.
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("CycleState=[");
		sb.append("_paramMask=").append(this.paramMask).append(", ");
		sb.append("_initQNum=").append(this.initQNum).append(", ");
		sb.append("_prevQNum=").append(this.prevQNum).append(", ");
		sb.append("_paramValues=").append(StringUtils2.formatValues(this.paramValues, false)).append(", ");
		sb.append("_childStateWorkingCopy=").append(this.workingChild != null ? true : false).append(", ");
		sb.append("_childStatesFinalized=").append(this.childStates.size()).append(", ");
		sb.append("replyState=").append(this.replyState);
		sb.append("]");
		return sb.toString();
	}
	
}
