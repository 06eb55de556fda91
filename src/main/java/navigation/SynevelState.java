package navigation;

import app.dispatch.ControllerState;
import app.dispatch.AppConfig;
import app.dispatch.StartupDelegate;

import app.manager.ServiceManager;
import app.access.DataAccessManager;
import app.masterdata.Synevel;
import app.masterdata.ReplySet;
import app.list.ListManager;
import app.error.AppException;
import app.util3.StringUtils2;

import cipher.ActionResolver;
import app.result.ResultSettings;
import app.dataaccess.MainMenuMelRunner;

import java.util.Enumeration;
import java.util.Hashtable;

public class SynevelState {
	
	public short questionNum;
	
	public short prevQuestionNum;
	
	public short qCountNorm;
	
	public short qCountAbs;

	public final ControllerState startState;
	
	public final ControllerState prevState;
	
	public final ControllerState nextState;
	
	public CycleState cycleState = null;
	
	public final Hashtable childStates = new Hashtable();
	
	public final boolean shouldUpdate;

	public final ServiceManager loader;
	
	public final AppConfig answerContext;
	
	public AnswerMask pendingAnswer = null;
	
	public final DataAccessManager store;
	
	public final StartupDelegate handler;

	public final ResultSettings parserSettings;

	public final byte intermoveletType;
	
	/**
	 * If this is a sub synevel, then this gives the parent.
	 */
	public final SynevelState parentState;

	public ControllerState pendingDescriptor = null;
	
	public boolean enabled = true;

	public boolean finalized = false;
	
	/**
	 * When no question is set after parsing, the state starts from the stored request. Without a
	 * request it starts from the synevel's seq, with counters 1 and pnum -2, under a root
	 * CycleState with mask 0.
	 */
	public SynevelState(ServiceManager starter, ControllerState startState,
	        ControllerState prevState, ControllerState nextState, 
	        AppConfig context, 
	        DataAccessManager store, StartupDelegate handler, ResultSettings parserSettings, 
			byte intermoveletType, SynevelState parentState) {
		this.loader = starter;
		this.answerContext = context;
		this.store = store;
		this.handler = handler;
		this.parserSettings = parserSettings;
		this.startState = startState;
		this.prevState = prevState;
		this.nextState = nextState;
		this.intermoveletType = intermoveletType;
		this.parentState = parentState;
		final Synevel thisSynevel = store.getSynevel();
		// Only a top-level synevel that is not read-only writes back its state.
		if (isTopLevel()) {
			this.shouldUpdate = !thisSynevel.compressed;
		} else {
			this.shouldUpdate = false;
		}
		try {
			parseContent();
			if (this.questionNum == 0) {
				store.ensureLoaded(false);
				final ReplySet payload = store.request;
				short qnum;
				short qcta;
				short qctn;
				short pnum;
				if (payload == null) {
					qnum = thisSynevel.seq;
					qctn = 1;
					qcta = 1;
					pnum = -2;
				} else {
					qnum = payload.qnum;
					qcta = payload.qcta;
					qctn = payload.qctn;
					pnum = payload.pnum;
				}
				setState(qnum, pnum, qctn, qcta, new CycleState(store,
						(short) -2, pnum, qctn, null, null, 0, context));
			}
		} catch (Exception exc) {
			throw new AppException((short) 600, this, exc);
		}
	}
	
	/**
	 * Parses the synevel's padding when present. Failures are reported to the handler and not
	 * thrown, so construction still succeeds.
	 */
	public final void parseContent() {
		final Synevel thisSynevel = store.getSynevel();
		final byte[] content = thisSynevel.padding;
		try {
			if (StringUtils2.hasData(content)) {
				final byte[] dSrc = content;
				final ActionResolver dec = ServiceManager.resolveCipher(thisSynevel, null, this.loader.keys);
				final MainMenuMelRunner relay = new MainMenuMelRunner(this.loader, dec, thisSynevel, true);
				try {
					relay.parse(dSrc);
				} finally {
					relay.close();
				}
			}
		} catch (Exception exc) {
			this.handler.reportException(new AppException((short) 352, thisSynevel, exc, (byte) 2));
		}
	}
	
	public boolean isTopLevel() {
		if (this.parentState == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes and closes this synevel when it is updatable or a cycle is finishing. Returns the
	 * merged pending masks of this synevel and its children, or null while disabled.
	 */
	public AnswerMask takeAnswer(boolean finishCycle) {
		try {
			if (this.enabled) {
				AnswerMask finalMask = null;
				AnswerMask subResult = null;
				// Once finalized, the synevel is never submitted or disposed again.
				if (!this.finalized && (this.shouldUpdate || finishCycle)) {
					this.cycleState.finishIfRoot();
					this.store.submitCommand(this.questionNum, this.qCountNorm, this.qCountAbs, this.prevQuestionNum, finishCycle);
					this.store.dispose();
					// Children are finished only when the cycle ends, and their masks are merged
					// into one.
					if (finishCycle) {
						final ListManager manager = this.loader.synevelService;
						final Synevel thisSynevel = this.store.getSynevel();
						final Enumeration elems = this.childStates.elements();
						while (elems.hasMoreElements()) {
							final SynevelState thisElem = (SynevelState) elems.nextElement();
							final AnswerMask nextMask = thisElem.takeAnswer(finishCycle);
							if (subResult == null) {
								subResult = nextMask;
							} else {
								if (nextMask != null) {
									subResult = new AnswerMask(subResult, nextMask.mask, nextMask.maxLevel, nextMask.maxDepth);
								}
							}
						}
						this.childStates.clear();
						// A synevel that is no longer enabled is unloaded from the list manager
						// after its cycle is finished.
						if (!thisSynevel.enabled) {
							final int id = thisSynevel.muid;
							try {
								final Synevel toBeUnloaded = (Synevel) manager.itemsById
										.get(new Integer(id));
								if (toBeUnloaded != null) {
									manager.unloadItem(toBeUnloaded);
								}
							} catch (Exception exc) {
								throw new AppException((short) 57, id, exc, (byte) 3);
							}
						}
						this.finalized = true;
					}
				}
				// The own pending mask is handed out and cleared only when finalized or not
				// finishing. Otherwise only the children's result is returned.
				if (this.finalized || !finishCycle) {
					finalMask = this.pendingAnswer;
					this.pendingAnswer = null;
					if (subResult != null) {
						if (finalMask != null) {
							finalMask = new AnswerMask(subResult, finalMask.mask, finalMask.maxLevel, finalMask.maxDepth);
						} else {
							finalMask = subResult;
						}
					}
				} else {
					finalMask = subResult;
				}
				return finalMask;
			}
			return null;
		} catch (Exception exc) {
			final Synevel thisSynevel = this.store.getSynevel();
			final String additionalInfo = toString();
			throw new AppException((short) 208, additionalInfo, exc, (byte) 3, new Integer(thisSynevel.muid));
		}
	}

	/**
	 * Merges an answer's sync action, with its two limits, into the pending mask that the end of
	 * the synevel hands to SynevelStateSync.
	 */
	public void putAnswer(int action, int maxLevel, int maxDepth) {
		this.pendingAnswer = new AnswerMask(this.pendingAnswer, (byte) action, maxLevel, maxDepth);
	}

	public void setState(short qnum, short pnum, short qctn, short qcta, CycleState subStates) {
		this.questionNum = qnum;
		this.prevQuestionNum = pnum;
		this.qCountNorm = qctn;
		this.qCountAbs = qcta;
		this.cycleState = subStates;
	}
	
	/**
	 * Example: question 7 with two parameter values gives "7_a_b", where each part comes from
	 * toKeyPart.
	 */
	public final String buildParamKey() {
		final byte[][] pidValues = this.cycleState.paramValues;
		final StringBuffer kw = new StringBuffer();
		kw.append(this.questionNum);
		for (int i = 0; i < pidValues.length; i++) {
			kw.append("_");
			kw.append(StringUtils2.toKeyPart(pidValues[i]));
		}
		return kw.toString();
	}
	
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("SynevelState [");
		sb.append("_cycleState=").append(this.cycleState).append(", ");
		sb.append("_intermoveletChildStates=").append(this.childStates).append(", ");
		sb.append("_intermoveletType=").append(this.intermoveletType).append(", ");
		sb.append("_isFinalized=").append(this.finalized).append(", ");
		sb.append("_isLog=").append(false).append(", ");
		sb.append("_parentSynevelState=").append(this.parentState != null ? true : false).append(", ");
		sb.append("_parentStateNext=").append(this.nextState).append(", ");
		sb.append("_parentStatePrev=").append(this.prevState).append(", ");
		sb.append("_previousQuestionNum=").append(this.prevQuestionNum).append(", ");
		sb.append("_qCountAbs=").append(this.qCountAbs).append(", ");
		sb.append("_qCountNorm=").append(this.qCountNorm).append(", ");
		sb.append("_questionNum=").append(this.questionNum).append(", ");
		sb.append("_updateSynevel=").append(this.shouldUpdate);
		sb.append("]");
		return sb.toString();
	}
	
}
