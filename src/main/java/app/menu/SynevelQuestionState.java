/*
 * Shows one question, or a chain of linked questions, as a single screen state, turns screen
 * events into changes on those questions and chooses the state that follows. advance() loads the
 * question numbered by controllerContext.questionNum and creates one ScreenBase per shown
 * question. In a layout mode it first walks forward through later questions of the same sort to
 * group them. nextState() passes every event code to handleEvent(), which either changes the
 * questions in place and returns this state, or leaves through moveForward(), buildResultState()
 * or navigateTo(). Those wrap the outcome in a ValidationState or ExitState. The questions array
 * and the selectedIndices vector are shared by reference with every copy made by the copy
 * constructors, and the changed flag set by handleEvent() decides whether getNestedState() reports
 * anything.
 */
package app.menu;

import app.access.DataAccessManager;
import app.complex.ComplexComposite;
import app.complex.ComplexIndexEntry;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.EventMessage;
import app.dispatch.ExternalEventData;
import app.dispatch.TextBuilder;
import app.error.AppException;
import app.focus.events.AnswerData;
import app.focus.events.FocusChangeData;
import app.focus.events.IndexRange;
import app.focus.events.Option;
import app.focus.events.ScreenValueChangeData;
import app.focus.events.Sequenced;
import app.focus.events.UpdateBatch;
import app.masterdata.Answer;
import app.masterdata.Synevel;
import app.masterdata.Question;
import app.masterdata.QuestionRestriction;
import app.masterdata.ReplySet;
import app.model.key.SelectionState;
import app.query2.ReportExtractor;
import app.screen.BaseScreen;
import app.screen.ScreenManager;
import app.storage.SynevelStore;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import app.registry.NamedValue;
import app.questionstate.ScreenBase;
import events.Model;
import events.HotkeyEventData;
import events.ScreenSelectionEventData;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;
import config.AnswerTypes;
import navigation.SynevelState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;
import app.data.ChangeEvent;
import screen.ScreenSearchHelper;

/**
 * Handles presentation of a simple or multiple questions.
 */
public class SynevelQuestionState extends BaseControllerState2 {
    /**
     * Indicates whether back navigation is enabled.
     */
    public final boolean allowBack;

    /**
     * Indexes of selected questions
     */
    public final Vector selectedIndices;

    /**
     * Uniform timeout for questions
     */
    public int timeout = 0;

    /**
     * Indicates whether data changed since the last roundtrip.
     */
    public boolean changed = false;

    /**
     * Indicates whether a back has been triggered during an ongoing screen modification timeframe.
     */
    public boolean backPending = false;

    /**
     * Indicates whether an ok has been triggered during an ongoing screen modification timeframe.
     */
    public boolean okPending = false;

    /**
     * A list of questions being displayed on-screen.
     */
    public ScreenBase[] questions;

    /**
     * Loaded by advance() from controllerContext.questionNum; its type and code set the timeout,
     * and getHandler() reads its mode and hint when several questions share the screen.
     */
    public Question firstQuestion;

    /**
     * Copy that shares the source's questions array and selectedIndices vector by reference, so
     * changes made through either state are visible in both; timeout, the pending flags, changed
     * and firstQuestion start from their defaults rather than being copied.
     */
    public SynevelQuestionState(SynevelQuestionState source) {
        super(source.controllerContext);
        allowBack = source.allowBack;
        this.questions = source.questions;
        selectedIndices = source.selectedIndices;
    }

    /**
     * Same sharing as the plain copy constructor, but back navigation is taken from flag;
     * setAnswers() and moveForward() use this with true.
     */
    public SynevelQuestionState(SynevelQuestionState source, boolean flag) {
        super(source.controllerContext);
        allowBack = flag;
        this.questions = source.questions;
        selectedIndices = source.selectedIndices;
    }

    /**
     * Builds a state whose questions array is still null, so advance() must run before any method
     * that reads questions; in debug mode the parent must carry a cycle state and a non-zero
     * previous question number.
     */
    public SynevelQuestionState(SynevelState parent, boolean allowBack) {
        super(parent);
        if (debugMode) {
            Objects.requireNonNull(parent.cycleState, "CycleState is null");
            if (parent.prevQuestionNum == 0) {
                throw new IllegalArgumentException("prevQNum must not be null!");
            }
        }

        this.allowBack = allowBack;
        // One vector is created here and then passed unchanged to every copy made from this state.
        selectedIndices = new Vector();
    }

    /**
     * Applies the given data objects to the displayed questions.
     * @param obj -- a single data object or an array with one object per question
     * @return a copy of this state
     */
    public final ControllerState applyAnswers(Object obj) {
        // A null obj changes no question, but a new copy of the state is still returned.
        if (obj != null) {
            // With several questions obj must be an Object[] holding one entry per question in
            // screen order; any other type fails on the cast.
            if (questions.length > 1) {
                Object[] subObjs = (Object[]) obj;
                for (int i = 0, len = questions.length; i < len; i++) {
                    ScreenBase answer = questions[i];

                    answer.applyObject(subObjs[i]);
                    // Marks the question with event state 3, the value applySearch() and the sort
                    // event restore after a temporary 4, and the value dispatchExternalData()
                    // requires before it passes data on.
                    answer.eventState.value = 3;
                }
            } else {
                ScreenBase answer = questions[0];

                answer.applyObject(obj);
                answer.eventState.value = 3;
            }
        }

        // The copy shares questions and selectedIndices with this state, so the applied objects
        // stay visible to it.
        return new SynevelQuestionState(this);
    }

    @Override
    public Integer[] getTimeouts() {
        // Four timer slots, each null when its condition is off: the question timeout times 1000
        // (timeout -5 or 5 both give 5000), the remaining logout time only for the host synevel,
        // and 50 for a pending back or a pending ok.
        return new Integer[] {
            timeout == 0 ? null : new Integer(Math.abs(timeout)*1000),
            controller.matchesHost(dataAccessManager.getSynevel().name) ? new Integer((int) controller.timeRemaining()) : null,
            backPending ? new Integer(50) : null,
            okPending ? new Integer(50) : null
        };
    }

    public final ControllerState applySearch(AnswerData eo) {
        // The event id is used as the question index; an id past the last question leaves the
        // state as it is.
        int qIdx = eo.id;

        if (qIdx > questions.length-1) {
            return this;
        }

        ScreenBase q = questions[qIdx];
        // Event state is 4 while the search updates the question and goes back to 3 at the end of
        // the method.
        q.eventState.value = 4;
        // In multi mode all search values go to the question; the single path below uses only the
        // first value.
        if (eo.multi) {
            q.applySearchValues(eo.values);
        } else {
            String search = null;
            // A null values array leaves search null, which is handled the same way as empty
            // search text.
            if (eo.values != null) search = eo.values[0];

            q.changes.changed = true;
            PreparedAnswer[] answers = q.answerTable.secondGroup;
            if (StringUtils2.isEmpty(search)) {
                //no search text: every answer matches
                q.nameKey = "";
                // Every answer index of secondGroup is added in order, e.g. three answers add 0, 1
                // and 2.
                for (int i = 0; i < answers.length; i++) {
                    q.changes.results.addElement(new Integer(i));
                }
            } else {
                q.nameKey = search;
                Question question = q.question;
                // Matching depends on the question's scaling, time code, select mode and type, not
                // only on the search text.
                Integer[] matches = ScreenSearchHelper.searchElementIndices(answers, q.answerLookup, search, question.scaled, question.timeCode, question.selectMode, question.getType());
                SelectionState selection = q.changes;
                // Only indices returned by the helper are added; an empty result adds nothing to
                // the selection results.
                if (matches.length > 0) {
                    for (int i = 0; i < matches.length; i++) {
                        selection.results.addElement(matches[i]);
                    }
                }
            }
        }
        q.eventState.value = 3;

       // Unlike applyAnswers(), the search result is kept in this same instance rather than a
       // copy.
       return this;
    }

    public final boolean allAnswered() {
        // True only when every question reports isLastVisible(); an empty array also gives true.
        for (int qn = 0; qn < questions.length; qn++) {
            ScreenBase q = questions[qn];
            if (!q.isLastVisible()) return false;
        }
        return true;
    }

    /**
     * Navigates from the current synevel question state to the same synevel control state provided by the state target param.
     * This implies that the data object is not used to calculate the next state. This has to be done by the synevel control state.
     *
     * @param obj -- data to be set before leaving
     * @param target -- the next state
     * @return next state of the menu navigation
     * @throws AppException
     */
    public final ControllerState navigateTo(Object obj, ControllerState target) {
        try {
            // In debug mode an empty questions array is rejected before any data is written.
            if (debugMode && questions.length <= 0) throw new IllegalStateException();

            ControllerState nextState;

            // obj is written to the questions only when the context asks for updates and the cycle
            // state has changes; otherwise it is ignored.
            if (controllerContext.shouldUpdate && controllerContext.cycleState.hasChanges()) setAnswers(obj, false);

            // The exit state receives the shared questions and the target, which can be null when
            // handleEvent() navigates without a chosen target.
            nextState = new ExitState(controllerContext, questions, target);

            return nextState;
        } catch (Exception ex) {
            // Any failure is rethrown as AppException 601 with this state attached.
            throw new AppException((short) 601, this, ex);
        }
    }

    /**
     * Applies the answer data and wraps the resulting state in a validation state.
     * @param answer -- the data objects to be applied
     * @param showReplies -- passed on when applying the replies and to the back operation state
     * @return the validation state
     * @throws AppException
     */
    public final ControllerState buildResultState(Object answer, boolean showReplies) {
        try {
            if (debugMode && questions.length <= 0) throw new IllegalStateException();

            ControllerState nextState = null;

            // setAnswers() both writes the replies and chooses the state the validation moves to,
            // either a copy of this state or a delegating state.
            nextState = setAnswers(answer, showReplies);
            // The back operation state is built over the same questions and takes the showReplies
            // flag.
            BackOperationState backState = new BackOperationState(controllerContext, questions, showReplies);
            // The validation state reads selectedIndices as setAnswers() just refilled them, along
            // with the default object of the first question.
            return new ValidationState(controllerContext, selectedIndices, nextState, backState, timeout,  questions[0].getDefaultObject());
        } catch (Exception ex) {
            throw new AppException((short) 601, this, ex);
        }
    }

    /**
     *
     * @param param -- the prepared objects that structure the resulting data representing the new question states.
     */
    public final ControllerState moveForward(Object param, boolean setCurrent) {
        try {
            // Event-driven calls pass true; while the current page exists but is not ready, this
            // state is returned unchanged and nothing is applied. advance() passes false to skip
            // the check.
            if (setCurrent) {
                BaseScreen currentPage = ((ScreenManager) controller.screenManager).currentPage;
                if (currentPage != null) {
                    if (!currentPage.isReady()) return this;
                }
            }

            int qLen = questions.length;
            // The shared index vector is emptied before applyAll() refills it for the validation
            // state.
            selectedIndices.clear();

            if (debugMode && qLen <= 0) throw new IllegalStateException();

            ControllerState nextState;
            if (qLen > 1) {
                // With several questions param must be null or an Object[]; any other object
                // raises AppException 202 with the count and object, which the catch below wraps
                // as 204.
                if (param != null && !(param instanceof Object[])) {
                    throw new AppException((short) 202, "num="+qLen+" obj="+param);
                }

                Object[] values = (Object[]) param;

                for (int q = 0 ; q < qLen; q++) {
                    ScreenBase answer = questions[q];

                    if (debugMode && answer == null) throw new IllegalStateException();
                    // A null param gives every question a null value, so each applyAll() runs
                    // without data.
                    answer.applyAll(values != null ? values[q] : null, selectedIndices);

                }

                // With several questions the validation continues in this same instance rather
                // than a copy.
                nextState = this;
            } else {
                if (debugMode && questions[0] == null) throw new IllegalStateException();

                ScreenBase answer = questions[0];

                answer.applyAll(param, selectedIndices);

                // A single question of event type 41 leads to a delegating state with code 241;
                // any other type leads to a copy with back navigation allowed.
                if (answer.getEventType() == 41) {
                    nextState = new DelegatingState(this, 241, null);
                } else {
                    nextState = new SynevelQuestionState(this, true);
                }
            }

            // The setup state over the same questions is the validation's fallback, where
            // buildResultState() uses a back operation state.
            SetupState setupState = new SetupState(controllerContext, questions);

            return new ValidationState(controllerContext, selectedIndices, nextState, setupState, timeout, questions[0].getDefaultObject());
        } catch (Exception ex) {
            // Failures, including AppException 202 from above, are wrapped as 204 with a
            // description of param.
            throw new AppException((short) 204, "" + StringUtils2.describe(param), ex, (byte) 3);
        }
    }

    @Override
    public Sequenced getNestedState() {
        // Nothing is reported unless the last handled event set changed; handleEvent() resets the
        // flag at its start.
        if (!changed) return null;
        int qLen = questions.length;
        SelectionState[] states = new SelectionState[qLen];

        // A single question needs no grouping: its plan is sent only when dirty, otherwise an
        // empty batch is returned.
        if (qLen == 1) {
            ScreenBase q = questions[0];
            SelectionState plan = q.buildPlan();
            if (plan.isDirty()) {
                states[0] = plan;
                return new UpdateBatch(states);
            } else {
                return new UpdateBatch(new SelectionState[0]);
            }
        }

        // Each entry pairs a question index with its complex info, so sorting can reorder
        // questions while keeping their original index.
        ComplexIndexEntry[] cellIndex = new ComplexIndexEntry[qLen];

        //builds an index of areas and their questions
        for (int c = 0; c < qLen; c++) {
            ScreenBase q = questions[c];
            cellIndex[c] = new ComplexIndexEntry(c,  q.complexInfo);
        }

        // Sorts the full range 0..qLen-1; every later loop walks questions in this sorted order.
        ValueUtils.sortArray(cellIndex, 0, qLen-1, null);

        ComplexIndexEntry cell;
        Hashtable screenIndex = new Hashtable();
        Byte code;
        Integer qIndex;
        Vector areaEntry, ai;

        // The first question's main-scrollbar setting decides whether focus is exclusive across
        // the whole screen or per screen area.
        boolean singleFocus = questions[0].complexInfo.isMainScrollbar;

        //builds an index of screen areas. Each area is represented as a list of question data objects.
        Integer focused = null;
        Integer selected = null;

        // Groups question indices by screenDataGroupId in sorted order and records the first
        // focused and the first selected question over all areas.
        for (int ce = 0; ce < cellIndex.length; ce++) {
            cell = cellIndex[ce];
            qIndex = new Integer(cell.index);
            ScreenBase answer = questions[qIndex.intValue()];

            code = new Byte(answer.complexInfo.screenDataGroupId);

            if (screenIndex.containsKey(code)) {
                areaEntry = (Vector) screenIndex.get(code);
            } else {
                areaEntry = new Vector();
                screenIndex.put(code, areaEntry);
            }

            areaEntry.add(qIndex);

            if (focused == null && answer.hasFocus()) focused = qIndex;
            if (selected == null && answer.hasSelectedKey()) selected = qIndex;
        }

        for (int ce = 0; ce < cellIndex.length; ce++) {
            cell = cellIndex[ce];
            qIndex = new Integer(cell.index);
            ScreenBase q = questions[qIndex.intValue()];

            // Every question other than the focused one loses its selection: a full reset with
            // single focus, otherwise only the selected answer and the dirty mark are cleared.
            if (focused != null && focused.intValue() != qIndex.intValue()) {
                if (singleFocus) {
                    q.resetSelection();
                } else {
                    q.selectedAnswer = null;
                    q.clearDirty();
                }
            }

            // With single focus only the selected question keeps its focused answer.
            if (selected != null && singleFocus) {
                if (selected.intValue() != qIndex.intValue()) q.focusedAnswer = null;
            }
        }

        //checks each grouped series of data object and sets focus and selection

        if (!singleFocus && selected != null) {
            // Each area is handled on its own, so the unspecified Hashtable order does not change
            // the result. Within an area the first focused question wins and the others are reset;
            // without focus, the first selected one alone keeps its focused answer. E.g. area [2,
            // 5] with focus on 5 resets 2.
            for (Enumeration en = screenIndex.elements(); en.hasMoreElements();) {
                ai = (Vector) en.nextElement();

                int areaSize = ai.size();
                Integer areaFocus = null;
                Integer areaSelected = null;

                for (int q = 0; q < areaSize; q++) {
                    qIndex = (Integer) ai.get(q);
                    ScreenBase qa = questions[qIndex.intValue()];

                    if (areaFocus == null && qa.hasFocus()) areaFocus = qIndex;
                    if (areaSelected == null && qa.hasSelectedKey()) areaSelected = qIndex;
                }

                for (int q = 0; q < areaSize; q++) {
                    qIndex = (Integer) ai.get(q);
                    ScreenBase answer = questions[qIndex.intValue()];

                    if (areaFocus != null && areaFocus.intValue() != qIndex.intValue()) answer.resetSelection();
                    else if (areaSelected != null && areaSelected.intValue() != qIndex.intValue()) answer.focusedAnswer = null;
                }
            }
        }

        // Set once any plan is dirty, so all plans are sent even if only one changed.
        boolean dirtyPlan = false;

        // The plan of the entry at sorted position ce is stored at states[ce], so the batch
        // follows sorted order, not question index; if sorting puts question 3 first, states[0]
        // holds its plan.
        for (int ce = cellIndex.length-1; ce >= 0; --ce) {
            cell = cellIndex[ce];
            qIndex = new Integer(cell.index);
            ScreenBase answer = questions[qIndex.intValue()];

            SelectionState plan = answer.buildPlan();
            states[ce] = plan;
            if (!dirtyPlan && plan.isDirty()) dirtyPlan = true;
        }

        // With no dirty plan an empty batch is returned, the same as in the single-question case.
        if (dirtyPlan) {
            return new UpdateBatch(states);
        } else {
            return new UpdateBatch(new SelectionState[0]);
        }
    }

    @Override
    public Boolean isVisible() {
        return Boolean.TRUE;
    }

    /**
     * Passes the data of an external event to the questions that listen to its key.
     * @param data -- the external event
     */
    public final void dispatchExternalData(ExternalEventData data) {
        // The event key selects the listening questions and is later passed on as a decimal
        // string.
        long eKey = data.eventKey;
        Object data1 = null;

        Vector qIndexes = new Vector();
        int len = questions.length;

        for (int qIndex = 0; qIndex < len; qIndex++) {
            // The scan stops at the first question whose event state is not 3, so later questions
            // are skipped even if they listen to the key.
            if (questions[qIndex].eventState.value != 3) break;
            // A question takes part only when it is enabled and its answer index map contains the
            // key.
            if (questions[qIndex].answerIndexes.containsKey(new Long(eKey)) && questions[qIndex].enabled) {
                qIndexes.add(new Integer(qIndex));
            }
        }

        // Without listeners the JSON text is not parsed at all.
        if (qIndexes.size() == 0) {
            return;
        }

        // Empty JSON text leaves the data null, and the listeners still receive the key with a
        // null value.
        if (!StringUtils2.isEmpty(data.jsonData)) {
            try {
                data1 = AnswerTypes.parseJson(data.jsonData);
            } catch (Exception ex) {
                // A parse failure is reported as AppException 212 with severity 2, and no question
                // receives anything.
                errorHandler.reportException(new AppException((short) 212, "Error on parsing JSONString from: "+data, ex, (byte) 2));
                return;
            }
        }

        for (int qIndex = 0, size = qIndexes.size(); qIndex < size; qIndex++) {
            Integer qi = (Integer) qIndexes.get(qIndex);
            // Each listening question gets a named value holding the key and the parsed data.
            questions[qi.intValue()].onBeforeLeave(new NamedValue(Long.toString(eKey), data1));
        }

        // Every question refreshes its indexes, including those that received nothing, since a
        // value change may affect them.
        for (int qIndex = 0; qIndex < len;  qIndex++) {
            questions[qIndex].refreshIndexes();
        }
    }

    @Override
    public int getPriority() {
        // Multi-question screens get priority 10 and single ones 9; an empty array is an error.
        if (questions.length <= 0) throw new IllegalStateException("No Screendata!");
       return questions.length > 1 ? 10 : 9;
    }

    @Override
    public Boolean getLockRequest() {
        // Every question state asks for the lock.
        return Boolean.TRUE;
    }

    @Override
    public ControllerState advance() {
        try {
            // loopState walks the question numbers of this screen, starting at the context's
            // current question.
            short loopState = controllerContext.questionNum;
            firstQuestion = dataAccessManager.getSynevelById(loopState);
            // Questions of type 20 get no timeout; otherwise the code becomes the timeout that
            // getTimeouts() multiplies by 1000.
            timeout = (firstQuestion.getType() == 20) ? 0 : (int) firstQuestion.code;

            // On first entry qLen starts at 1 and grows with the chain found below; on re-entry
            // the existing length is kept.
            int qLen = questions ==  null ? 1 : questions.length;

            if (questions == null) {
                int mode = firstQuestion.getSort();
                // Grouping is tried only for a non-zero sort mode while the screen manager has a
                // layout mode above 0.
                if ((mode != 0) && (((ScreenManager) controller.screenManager).layoutMode > 0)) {
                    Question prevQ = dataAccessManager.getSynevelById(controllerContext.prevQuestionNum);
                    // If the previous question has the same sort and the first one is navigable, a
                    // one-question screen is built and the validation state returned at once,
                    // skipping the per-question loop below.
                    if (prevQ != null && prevQ.getSort() == mode && firstQuestion.isNavigable()) {
                        questions = new ScreenBase[1];
                        questions[0] = ScreenBase.create(0, false, controller, cacheManager , controllerContext.cycleState, loopState, dataAccessManager, this);
                        questions[0].rebuildIndexes(false);
                        return buildResultState(null, false);
                    } else {
                        //find next question for layouting.
                        Question candidate = firstQuestion;
                        while (true) {
                            //the next question id shared by all answers and restrictions, -2 if they differ
                            short nextId = -2;
                            short commonId = -2;
                            boolean same = true;

                            Answer[] answers = candidate.getAnswers();
                            // The first answer sets commonId and any differing one stops the
                            // check. Answers to 12, 12 and a restriction to 12 give nextId 12;
                            // answers to 12 and 13 give -2.
                            for (int a = 0; a < answers.length; a++) {
                                short id = answers[a].nextQuestionNo;
                                if (commonId == -2) {
                                    commonId = id;
                                } else if (commonId != id) {
                                    same = false;
                                    break;
                                }
                            }

                            if (same) {
                                QuestionRestriction[] restrictions = candidate.getRestrictions();
                                for (int r = 0; r < restrictions.length; r++) {
                                    short id = restrictions[r].nqid;
                                    if (commonId == -2) {
                                        commonId = id;
                                    } else if (commonId != id) {
                                        same = false;
                                        break;
                                    }
                                }
                                if (same) nextId = commonId;
                            }

                            // The chain grows while the shared next question exists with the same
                            // sort; each step adds a slot and takes that question's timeout, so
                            // the last grouped question's timeout wins.
                            Question probe = dataAccessManager.getSynevelById(nextId);
                            if (probe != null && probe.getSort() == mode) {
                                candidate = probe;
                                timeout = (candidate.getType() == 20) ? 0 : (int) candidate.code;
                                qLen++;
                            } else {
                                break;
                            }
                        }
                    }
                }

                // A fresh array has only null slots, so the loop below creates each question
                // screen.
                questions = new ScreenBase[qLen];
            }

            for (int q = 0; q < qLen; q++) {
                // The question is reloaded for each loopState, which moves to the first answer's
                // next question at the end of each pass.
                Question question = dataAccessManager.getSynevelById(loopState);
                //restore data
                if (questions[q] == null) {
                    //creates a new cycle state for each linear question
                    questions[q] = ScreenBase.create(q, qLen > 1, controller, cacheManager, controllerContext.cycleState, loopState, dataAccessManager, this);
                    questions[q].submitReplies();
                    questions[q].rebuildIndexes(false);
                } else {
                    // On re-entry the earlier selection is restored only if applying answers left
                    // selected indices.
                    if (selectedIndices.size() > 0) questions[q].restoreSelection();

                    // Clearing nameKey drops the search text set by applySearch() before the
                    // indexes are rebuilt.
                    questions[q].nameKey = null;
                    questions[q].rebuildIndexes(true);
                    questions[q].controllerState = this; //state has already been created, thus it might be necessary to be reset
                }

                int qType = question.getType();

                // Type 41 ends the loop: with back allowed and a navigable question the result
                // state is built with replies shown, otherwise the state moves forward without
                // waiting for the page.
                if (qType == 41) {
                    if (allowBack && question.isNavigable()) {
                        return buildResultState(null, true);
                    } else {
                        return moveForward(null, false);
                    }

                } else if (qType == 40) {
                	int mid = 0;
                	// Type 40 requires the question screen to be a ReportExtractor; any other type
                	// fails the cast and is wrapped as AppException 200.
                	ReportExtractor repRunner = (ReportExtractor) questions[q];
                	PreparedReply me = repRunner.answerTable.findBySlot((byte) 31);
                	if (me != null) {
                		try {
                			// The target id comes from the reply text in slot 31; missing or
                			// non-numeric text gives 0, which falls back to the question's image
                			// id.
                			mid = Integer.parseInt(me.getReplyText());
                		} catch (NumberFormatException nfe) {
                			mid = 0;
                		}
                	}

                	//id is not set with the answer external - use the standard one
                	if (mid == 0) mid = question.imageId;
                    
                    //start a new synevel
                    if (mid != 0) {
                        // If the target is already in the selection history, the state syncs with
                        // the history and no new synevel is opened.
                        if (controller.synevelService.isInHistory(mid)) {
                            return new SynevelStateSync(controllerContext, (byte) 17, this, -1, -1);
                        } else {
                            Synevel currentSynevel = dataAccessManager.getSynevel();
                            // A transition to the synevel that is already running is skipped, and
                            // the loop moves on to the next question.
                            if (currentSynevel == null || currentSynevel.muid != mid) {

                                if (controller.synevelService.isInHistory(mid)) {
                                    // Reported as AppException 650 with severity 2, after which
                                    // the loop continues instead of starting the transition.
                                    errorHandler.reportException(new AppException((short) 650,"Try to make transition to synevel id " + mid + " in quesiton "+loopState+" but the synevel is already in the intermovelet open stack.", null, (byte) 2));
                                } else {
                                    DataAccessManager dae2 = dataAccessManager;
                                    dae2.ensureLoaded(false);

                                    ReplySet request = dae2.request;
                                    // With no request loaded, the counter is the current synevel's
                                    // mcnt plus one. For example, mcnt 4 gives 5.
                                    int prevSynevel = request != null ? request.mcnt : (short) (dae2.synevel.count+1);
                                    // prevSynevel must be read before dispose(), because the
                                    // counter is taken from the data of the current synevel.
                                    dataAccessManager.dispose();

                                    // A missing store entry, a missing target or a target with
                                    // non-zero flags starts nothing, and the loop moves on to the
                                    // next question.
                                    SynevelStore store = dataAccessManager.store.findSynevel(mid);
                                    if (store != null) {
                                        Synevel target = store.fileIo;
                                        if (target != null && target.flags == 0) {
                                            try {
                                                ControllerState startState = controllerContext.startState;

                                                // For image type 3 the start is only recorded as
                                                // pending in the context and the state moves
                                                // forward; with back allowed, event 241 is handled
                                                // instead.
                                                if (question.imageType == 3) {
                                                    if (allowBack) {
                                                        return handleEvent(241, null);
                                                    }

                                                    controllerContext.pendingDescriptor = new MenuStartSynevelState(controller, startState, mid);

                                                    return moveForward(null, false);
                                                }

                                                // The data access manager is released before any
                                                // child state is looked up or created.
                                                dataAccessManager.release();
                                                SynevelState synevel = null;
                                                String movParamKey = controllerContext.buildParamKey();
                                                synevel = (SynevelState) controllerContext.childStates.get(movParamKey);

                                                // A stored child state under the same param key is
                                                // reused. A new SynevelState is built only when
                                                // there is none and back is not allowed.
                                                if (synevel == null && !allowBack) {
                                                    // The child's abort and forward states delegate
                                                    // codes 241 and 240 back to this state.
                                                    DelegatingState abortState = new DelegatingState(this, 241, new EventMessage(null));
                                                    DelegatingState forwardState = new DelegatingState(this, 240, new EventMessage(null));

                                                    //no stored state in the hash table - try to load the synevel from store
                                                    DataAccessManager dataAccessManagerEx = new DataAccessManager(controller, mid, currentSynevel != null ? currentSynevel.muid : 0, prevSynevel, controllerContext.cycleState.paramValues);

                                                    // Without a localCipher the new data access manager
                                                    // is disposed and no synevel is started.
                                                    if (dataAccessManagerEx.localCipher != null) {
                                                        synevel = new SynevelState(controller, startState, abortState, forwardState, cacheManager, dataAccessManagerEx, errorHandler, clock, question.imageType, controllerContext);
                                                    } else {
                                                        dataAccessManagerEx.dispose();
                                                    }

                                                }

                                                // A found or new child synevel is started from the
                                                // menu; without one and with back allowed event 241
                                                // is handled, otherwise the loop continues.
                                                if (synevel != null) {
                                                    return new MenuStartSynevelState(controller, synevel);
                                                } else {
                                                    if (allowBack) {
                                                        return handleEvent(241, null);
                                                    }
                                                }

                                            } catch (Exception ex) {
                                                // Any failure while starting the child is wrapped as
                                                // AppException 207 with the target.
                                                throw new AppException((short) 207, ""+target, ex, (byte) 3);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                //continues with the question following the first answer
                loopState = question.getAnswers()[0].nextQuestionNo;
            }

            // When the logout timer has nearly run out for the host synevel, the answers are saved
            // and the synevel is finalized.
            if (controller.timeRemaining() <= 1 && controller.matchesHost(dataAccessManager.getSynevel().name)) {
                // The finalized state is reached through navigateTo(), so pending changes are
                // written before leaving.
                return navigateTo(null, new SynevelStateFinalized(this.controllerContext, false));
            }
        } catch (Exception ex) {
            // Every failure in advance() is wrapped as AppException 200 with the context
            // description.
            throw new AppException((short) 200, controllerContext+"", ex, (byte) 3);
        }

        // Returned when every grouped question was set up without a transition.
        return this;
    }

    @Override
    public ControllerState nextState(int code, ControllerEvent evt) {
        // Code 255 and the timeout codes 230 to 233 leave the expiry as it is; any other code,
        // while the controller is active, restarts the logout interval from now.
        if (code != 255) {
            switch (code) {
            case 230:
            case 231:
            case 232:
            case 233:
                break; //these events leave the logout timer untouched
            default:
                if (controller.isActive()) {
                    // The expiry is extended only for the host synevel and only while a logout
                    // timer runs, meaning an expiry above 0.
                    if (controller.matchesHost(dataAccessManager.getSynevel().name) && controller.expiryTime > 0L) {
                        controller.expiryTime = System.currentTimeMillis() + controller.logoutInterval;
                    }
                }
                break;
            }
        }
        // Every code, including 255, is then handled by handleEvent().
        return handleEvent(code, evt);
    }

    @Override
    public String toString() {
        // Output has the form MSQ=[back=..,firstQuestion=..,q0,q1] with one entry per shown
        // question.
        StringBuffer result = new StringBuffer("MSQ=[");
        result.append("back="+allowBack).append(",firstQuestion="+firstQuestion);
        if (questions != null) {
            for (int i = 0;  i < questions.length; i++) {
                result.append(",").append(questions[i]);
            }
        }

        result.append("]");
        return result.toString();
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public void release() {
    }

    public final void checkNavigationTriggers() {
        // The non-short-circuit & calls allowsBack() on every question; if any refuses, the
        // pending back is dropped and reported as AppException 450 naming the first question.
        if (backPending) {
            boolean result = true;
            for (int q = 0; q < questions.length; q++) result = result & questions[q].allowsBack();

            if (!result) {
                backPending = false;
                errorHandler.reportException(new AppException((short) 450, TextBuilder.appendQuestion(questions[0].question, new StringBuilder("triggerBackEvent() can not be executed as the current question does not allow back navigation. ")), null, (byte) 2));
                return;
            }
        }

        // A pending ok is dropped when some question is not yet answered and reported as 451
        // naming the last question. While a flag stays set, getTimeouts() keeps a 50 timer for it.
        if (okPending && !allAnswered()) {
            okPending = false;
            errorHandler.reportException(new AppException((short) 451, TextBuilder.appendQuestion(questions[questions.length-1].question, new StringBuilder("triggerOkEvent() can not be executed as the current question does not allow forward navigation based on an ok event. ")), null, (byte) 2));
        }
    }

    public final ControllerState handleEvent(int code, ControllerEvent evt) {
        try {
            // Cleared on every event; only branches that change question data set it again, which
            // getNestedState() relies on.
            changed = false;

            // Before any code is handled, every question gets sound level -1, a reset selection
            // and flushed pending work; a recursive handleEvent() call repeats this.
            for (int m = 0; m < questions.length; m++) {
                questions[m].soundLevel.level = -1;
                questions[m].resetSelection();
                questions[m].flushPending();
            }

            switch (code) {
                case 230: {
                    //question timeout
                    if (timeout > 0) {
                        if (allAnswered()) return handleEvent(240, evt);
                        return this;
                    }
                    return handleEvent(241, evt);
                }
                case 231: {
                    //logout timeout
                    if (!controller.matchesHost(dataAccessManager.getSynevel().name)) {
                        if (debugMode) throw new IllegalStateException("Logout timer was triggered for incorrect namespace");
                        return this;
                    }
                    if (debugMode) controller.timeRemaining();
                    // Zeroing the expiry stops nextState() from extending it again, since
                    // extension needs an expiry above 0.
                    controller.expiryTime = 0L;
                }
                // falls through
                case 242: {
                    // Logout timeout falls through to here, so both finalize the synevel after
                    // writing the event's data.
                    ControllerState finalizedState = new SynevelStateFinalized(controllerContext, false);
                    return navigateTo(evt.getData(), finalizedState);
                }
                case 244: {
                    Object data = evt.getData();

                    // A change event without data is rejected and wrapped as AppException 201.
                    if (data == null) throw new IllegalStateException("EVT_CHANGE in ControllerStateSynevelQuestion requires EventData object of type ScreenValueChangeData or ToggleViewEventData: "+code+" "+evt);

                    if (data instanceof ScreenValueChangeData) {
                        ScreenValueChangeData valueData = (ScreenValueChangeData) data;
                        changed = true;
                        // A complexIndex past the last question changes nothing, but the
                        // navigation triggers are still checked.
                        int qIndex = valueData.complexIndex;

                        if (qIndex <= questions.length-1) {
                            ScreenBase answer = questions[qIndex];
                            byte trigger = valueData.onScreenValueChangeEventTrigger;
                            // Only triggers 1, 2 and 3 are passed on; any other value becomes 0,
                            // e.g. 7 gives 0.
                            answer.applyAnswer((trigger == 1 || trigger == 2 || trigger == 3 ? trigger : (byte) 0), valueData);

                            // The other enabled questions refresh their indexes, since a value in
                            // one question can affect them.
                            for (int a = 0; a < questions.length; a++) {
                                if (a != qIndex) {
                                    ScreenBase refreshQ = questions[a];
                                    if (refreshQ.enabled) refreshQ.refreshIndexes();
                                }
                            }
                        }

                        checkNavigationTriggers();

                    } else if (data instanceof Option) {
                        Option data0 = (Option) data;
                        changed = true;

                        // The option's value is used as the question index, and values past the
                        // last question are ignored.
                        int answerId = data0.value;

                        if (answerId <= questions.length-1) questions[answerId].setToggled(data0.checked);

                    } else if (data instanceof FocusChangeData) {
                        FocusChangeData data1 =  (FocusChangeData) data;
                        changed = true;

                        int qIndex = data1.complexIndex;

                        if (qIndex <= questions.length-1) {
                            ScreenBase q = questions[qIndex];
                            // The answer is found by id and client key, and every other question
                            // loses its last answer, so at most one question holds one.
                            PreparedAnswer a = q.answerTable.getByIdAndName(data1.answerId, data1.clientKey);
                            q.lastAnswer = a == null ? null : a;

                            for (int i = 0; i < questions.length; i++) {
                                q = questions[i];
                                if (i != qIndex) q.lastAnswer = null;
                            }
                        }
                    }

                    // Data of any other type is accepted without effect.
                    return this;
                }
                case 100: {
                    Object param = evt.getData();

                    if (param instanceof ScreenSelectionEventData) {
                        ScreenSelectionEventData moveEventData =  (ScreenSelectionEventData) param;
                        // The next state is chosen from the sidebar event and the answer data is
                        // written on the way out.
                        ControllerState nextState = chooseNextState(moveEventData.sidebarEvent);
                        return navigateTo(moveEventData.answerData, nextState);
                    } else {
                        // Outside debug mode other data falls through to code 252 and leaves with
                        // no target.
                        if (debugMode) throw new IllegalStateException(""+param);
                    }
                }
                // falls through
                case 252:
                    // A null event breaks to the shared back handling at the end of the method.
                    if (evt != null) return navigateTo(evt.getData(), null);
                    break;

                case 232:
                // Codes 232 and 241 go to the shared back handling after the switch.
                case 241:
                    break;

                case 233:
                case 240: {
                    // Both pending flags are cleared before forward navigation is tried.
                    backPending = false;
                    okPending = false;

                    // Moves forward when all questions are answered or the event brings data;
                    // moveForward() may still return this while the page is not ready.
                    if (allAnswered() || ((evt != null) && (evt.getData() != null))) {
                        return moveForward((evt == null ?  null : evt.getData()), true);
                    } else return this;
                }
                case 236: {
                    Object param = evt.getData();

                    // start selects the question and end is passed to sortBy(); an out-of-range
                    // start leaves the questions unchanged.
                    if (param != null && param instanceof IndexRange) {
                        changed = true;

                        IndexRange tEvt = (IndexRange) param;
                        if (tEvt.start <= questions.length-1) {
                            ScreenBase question = questions[tEvt.start];
                            question.eventState.value = 4;
                            question.sortBy(tEvt.end);
                            question.eventState.value = 3;
                        }
                        return this;
                    } else {
                        throw new IllegalStateException("EVT_SORT only processes TableSortEventData objects: "+code+" "+evt);
                    }
                }
                case 235: {
                    Object param = evt.getData();

                    if (param != null && param instanceof AnswerData) {
                        changed = true;
                        // The search result is kept in this state, which applySearch() returns.
                        return applySearch((AnswerData) param);
                    } else {
                        throw new IllegalStateException("EVT_SEARCH only processes SearchEvent objects: "+code+" "+evt);
                    }
                }
                case 243: {
                    Object data2 = evt.getData();

                    if (data2 != null && data2 instanceof HotkeyEventData) {
                        HotkeyEventData hotkeyEventData = (HotkeyEventData) data2;
                        // The hot key is upper-cased before it is matched against the replies.
                        String key = hotkeyEventData.hotKey.toUpperCase();

                        // The lowest-index question with a matching reply wins; its reply is put
                        // into its slot of the event's own Object[], which must hold one slot per
                        // question.
                        if (questions.length > 1) {
                            for (int q = 0, num = questions.length; q < num; q++) {
                                ScreenBase question = questions[q];
                                ChangeEvent evt2 = question.findReply(key);
                                if (evt2 != null) {
                                    Object[] values = (Object[]) hotkeyEventData.eventData;
                                    values[q] = evt2;
                                    return moveForward(values, true);
                                }
                            }
                        } else {
                            ChangeEvent evt2 = questions[0].findReply(key);
                            if (evt2 != null) {
                                return moveForward(evt2, true);
                            }
                        }

                        // An unmatched hot key leaves the state unchanged.
                        return this;
                    } else {
                        throw new IllegalStateException("EVT_HOTKEY only processes HotkeyEventData objects: "+code+" "+evt);
                    }
                }
                case 249: {
                    Object data3 = evt.getData();

                    if (data3 == null) throw new IllegalStateException("EVT_EXTERNAL in ControllerStateSynevelQuestion requires EventData object of type ExternalEventData: "+code+" "+evt);

                    // Non-null data of another type is ignored and the state stays.
                    if (data3 instanceof ExternalEventData) {
                        ExternalEventData ex = (ExternalEventData) data3;
                        changed = true;

                        dispatchExternalData(ex);

                        checkNavigationTriggers();
                    }

                    return this;
                }
                case 247:
                    // Applied answers come back as a new copy of this state.
                    return applyAnswers((evt == null ? null :evt.getData()));

                case 255: {
                    // On a tick the synevel is finalized once at most 1 of logout time is left on
                    // the host synevel.
                    if (controller.timeRemaining() <= 1L && controller.matchesHost(dataAccessManager.getSynevel().name)) {
                        return navigateTo(null, new SynevelStateFinalized(controllerContext, false));
                    }
                    return this;
                }
                default:
                    // Unknown codes have no effect beyond the reset done at the start.
                    return this;
            }

            // Back handling clears both pending flags; only when the first question allows back is
            // the result built with replies shown.
            backPending = false;
            okPending = false;

            ScreenBase question = questions[0];

            if (question.allowsBack()) {
                return buildResultState((evt == null ? null : evt.getData()), true);
            }

            return this;
        } catch (Exception ex) {
            // Every failure in event handling is wrapped as AppException 201 with the code and
            // event.
            throw new AppException((short) 201, code+"/"+evt, ex, (byte) 4);
        }
    }

    /**
     * Applies the given data objects to the questions and returns the state that follows.
     * @param obj -- a single data object or an array with one object per question
     * @param flag -- passed on when applying the replies
     * @return the next state
     */
    public final ControllerState setAnswers(Object obj, boolean flag) {
        int qLen = questions.length;

        //check the incoming data objects whether they represent a single question or an array with multiple data objects
        selectedIndices.clear();
        // With several questions the replies are applied from the last question to the first; a
        // null obj gives each question null.
        if (qLen > 1) {
            Object[] subObjs = obj == null ? null : (Object[]) obj;

            for (int q = questions.length-1; q >= 0; --q) {
                ScreenBase question = questions[q];

                if (subObjs != null) {
                    question.applyReplies(subObjs[q], selectedIndices, flag);
                } else {
                    question.applyReplies(null, selectedIndices, flag);
                }
            }

            //returns itself to receive the next events
            return new SynevelQuestionState(this, true);
        } else {
            // A single question takes obj as it is, and event type 41 leads to a delegating state
            // with code 241.
            questions[0].applyReplies(obj, selectedIndices, flag);

            if (questions[0].getEventType() == 41) {
                return new DelegatingState(this, 241, null);
            } else {
                //returns itself to receive the next events
                return new SynevelQuestionState(this, true);
            }
        }
    }

    @Override
    public Model getHandler() {
        if (questions.length <= 0) throw new IllegalStateException("No Screendata!");

        // Several questions are shown through a composite built from the first question's mode
        // sign, its hint and the current layout mode.
        if (questions.length > 1) {
            return new ComplexComposite(controller, questions, firstQuestion.mode < 0, firstQuestion.hint, ((ScreenManager) controller.screenManager).layoutMode);
        }
        // A single question serves as the model itself.
        return  questions[0];
    }
}
