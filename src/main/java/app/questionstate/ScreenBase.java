/*
 * Holds the whole model of one question on screen. create picks a subclass by the question's type
 * and calls onEnter; submitReplies then runs onInit, setAnswers and the script's on-enter part;
 * rebuildIndexes groups the answers in answerTable and snapshots the old replies. While the
 * question is shown, replies and removals update answerTable, answersByKey and answerLookup and,
 * when eventState notifies, record keys in changes, which buildPlan turns into list positions. The
 * by-position readers take the answer from the listed group and fall back to the settings or the
 * customization when an answer or a style is missing.
 */
package app.questionstate;

import app.access.DataAccessManager;
import app.barcode2.BarcodeItem;
import app.chart.ChartQuestionModel;
import app.complex.ComplexComposite;
import app.complex.ComplexInfo;
import form.ActionMenuItem;
import app.choice.ChoiceList;
import app.customization.CustomizationManager;
import app.data.ChangeEvent;
import app.dataaccess.SynevelMelRunner;
import app.device.DeviceState;
import app.device2.DeviceAnswerManager;
import app.dispatch.AppConfig;
import app.dispatch.Level;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.focus.events.ScreenValueChangeData;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.mapscreen.MapScreen;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.model.RecordSet;
import app.model.key.ItemPosition;
import app.model.key.SelectionState;
import app.model3.TableScreen;
import app.net.AnswerTileModel;
import app.overlay.MapOverlayView;
import app.query2.ReportExtractor;
import app.registry.NamedValue;
import app.screen3.DefaultScreen;
import app.style.EdgeInsets;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.survey.SurveyItemList;
import app.table.Descriptor;
import app.survey2.QuestionnaireController;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import app.view.BaseView;
import app.view.LocalView;
import app.view.RemoteView;
import config.AnswerTypes;
import formdata.MapDataSource;
import navigation.CycleState;
import navigation.EntryTable;
import navigation.NavigationAnswer;
import navigation.PreparedAnswer;
import navigation.PreparedReply;
import navigation.PreparedReplyTable;
import options.OptionItem;
import screen.ScreenSearchHelper;
import screens2.CompactScreen;
import survey.view.SurveyItem;
import survey.view2.AnswerPanel;
import app.velrora.VelroraScreen;
import ui.LabelledItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The state of one question on the screen: its answers and replies, the selection and focus,
 * and the phase it is in. Each kind of question has its own subclass; create chooses it by the
 * question's type, which is also the type of the screen that shows it (ScreenViewFactory), so
 * that each view gets the model it reads.
 * <p>
 * A subclass fills in the hooks of the question's life: onInit when the question is first set
 * up, setAnswers with the question's answers, createReply for the reply an answer starts with,
 * partitionEntries for the groups the screen shows, applyReply and linkAnswer when a reply
 * arrives, removeAnswer, getReplies and findNewestAnswer when the question is left. The helpers
 * below do the common work that most hooks hand on to.
 */
public abstract class ScreenBase implements MapDataSource {

    /** The position of the question on its screen. */
    public final int index;
    /** Whether the screen shows more than one question. */
    public final boolean multiple;
    /**
     * The source of errorHandler, styleSource, settings and the script runner. The constructor
     * accepts null, but settings() and every reader built on it then fail.
     */
    public final ServiceManager services;
    public final AppConfig config;
    /**
     * Handed to the script runner at construction.
     */
    public final CycleState cycleState;
    /**
     * The masterdata question: the source of the answers, the texts and the type.
     */
    public final Question question;
    public final DataAccessManager dataAccessManager;
    /** The controller state that shows the question; set again when the state is re-entered. */
    public SynevelQuestionState controllerState;
    /**
     * Read once from question.getType() when the state is built; getScreenType reads the type
     * again on each call.
     */
    public final byte questionType;

    /** The values of the answers by their key, for the texts that name them. */
    public final Hashtable answersByKey = new Hashtable();
    /** The prepared answers, by key, id and slot; the same table under both names. */
    public final EntryTable answerTable;
    public final EntryTable answers;
    /** The phase of the question: entering, showing, handling an event, leaving. */
    public final QuestionState eventState = new QuestionState();
    /** What changed since the screen last showed the question. */
    public final QuestionChanges changes;
    /** The sound the screen plays for the question; -1 for none. */
    public final Level soundLevel = new Level((byte) -1);
    /** The replies the question had when it was entered (the old values of the script). */
    public PreparedReplyTable oldAnswers = new PreparedReplyTable(new Hashtable());
    /** The values that the texts of the answers refer to. */
    public final Hashtable replacements = new Hashtable();
    /** The texts of the answers by key, as the search compares them. */
    public final Hashtable answerLookup = new Hashtable();
    /** The texts that the question's cells show, by key. */
    public final Hashtable textValues = new Hashtable();
    /** The screen events that the script registered, by id. */
    public final Hashtable registeredEvents = new Hashtable();
    /** The positions of the answers on the screen, by event key. */
    public final Hashtable answerIndexes = new Hashtable();
    /** How the search compares texts (ScreenSearchHelper.searchElementIndices). */
    public byte searchFields;
    /** The script of the question, once it has one. */
    public SynevelMelRunner scriptRunner;
    /**
     * Taken from services.errorDelegate, or null without services.
     */
    public final StartupDelegate errorHandler;
    /** The icons, colours and styles of the customization. */
    public final CustomizationManager styleSource;
    /** The settings of the client (services.syncHelper): the default styles of the answers and tables. */
    public final AppSettings settings;
    /** The composite that shows the question as one of its cells, if any. */
    public ComplexComposite parentScreen;
    /** Where the question stands in that composite's grid; null outside one. */
    public ComplexInfo complexInfo;

    /** The selected answer, if any. */
    public NavigationAnswer selection;
    /** The answer that has the focus, if any. */
    public PreparedAnswer focusedAnswer;
    /** The answer the user last moved to. */
    public PreparedAnswer lastAnswer;
    /** The answer that the screen shows as selected, cleared once the screen took it. */
    public PreparedAnswer selectedAnswer;
    /** The reply that the script works on. */
    public PreparedReply selectedReply;
    /** The event that the script handles, if any. */
    public NamedValue currentEvent;
    /**
     * When set, getTitle returns it instead of the question's own title.
     */
    public String title;
    public String version;
    public String sourceText;
    /** The key of the answer whose name the screen asked for, cleared when the state is re-entered. */
    public String nameKey;
    /**
     * Read by isFocusable, isSelectable and isEnabled.
     */
    public boolean enabled = true;
    public boolean disposed;
    /** Whether the question is laid out for a phone. */
    public boolean mobileLayout;
    /**
     * The trigger of the last value change; applyAnswer stores it and nothing here clears it.
     */
    public byte eventMode;
    /** When the question was entered, for the time it must be shown. */
    public long enteredAt = System.currentTimeMillis();
    /**
     * Whether the colours that the answers give (stored as 0xRRGGBB) are taken, made opaque
     * (ScreenSearchHelper.resolveIntOrDefault, ValueUtils.resolveOrientation); as AnswerValidator does.
     */
    public boolean rightToLeft = true;
    /** Whether the user changed a value since the screen last took the question's changes. */
    public boolean dirty;
    /** Whether the selection that the screen reports resets the question's own (the rows of a table). */
    public boolean resetPending;
    /**
     * The cell of each answer by key (a table's CellRef), as the question is grouped now and as the
     * screen showed it before; the question fills them in rebuildMapAll.
     */
    public Hashtable cellPositions = new Hashtable();
    public Hashtable previousCellPositions = new Hashtable();

    // The styles that the question's script set; null keeps the customization's.
    public Byte questionTextFontStyle;
    public Byte questionTextFontSize;
    public Integer questionTextFontColor;
    /**
     * A non-null colour makes hasTextBackground true.
     */
    public Integer questionTextBgColor;
    public Byte questionTextAlignment;
    public Byte questionTextMarginTop;
    public Byte questionTextMarginRight;
    public Byte questionTextMarginBottom;
    public Byte questionTextMarginLeft;
    public Byte questionTextPaddingTop;
    public Byte questionTextPaddingRight;
    public Byte questionTextPaddingBottom;
    public Byte questionTextPaddingLeft;
    public Byte okTextFontStyle;
    public Byte okTextFontSize;
    public Integer okTextFontColor;
    public Byte backTextFontStyle;
    public Byte backTextFontSize;
    public Integer backTextFontColor;
    public Byte answerTextFontStyle;
    public Byte answerTextFontSize;
    public Byte answerTextAlignment;
    public Byte iconButtonStyle;
    /**
     * A non-null colour makes isFilled true; getBackgroundColor returns 0 while it is null.
     */
    public Integer backgroundColor;
    /**
     * Returned as it is by getBackgroundType.
     */
    public byte backgroundStyle;
    public Byte marginTop;
    public Byte marginRight;
    public Byte marginBottom;
    public Byte marginLeft;
    public Byte appliedMarginTop;
    public Byte appliedMarginRight;
    public Byte appliedMarginBottom;
    public Byte appliedMarginLeft;
    public Byte paddingTop;
    public Byte paddingRight;
    public Byte paddingBottom;
    public Byte paddingLeft;

    /**
     * Stores the given parts, builds the answer table and the change record, and takes the error
     * handler, customization, settings and script runner from services.
     */
    public ScreenBase(int index, boolean multiple, ServiceManager services, AppConfig config, CycleState cycleState,
                      Question question, DataAccessManager dataAccessManager, SynevelQuestionState controllerState) {
        this.index = index;
        this.multiple = multiple;
        this.services = services;
        this.config = config;
        this.cycleState = cycleState;
        this.question = question;
        this.dataAccessManager = dataAccessManager;
        this.controllerState = controllerState;
        // index and questionType are set before createCache runs, because the default createCache
        // passes both on.
        this.questionType = question.getType();
        // The table is given this state and answersByKey. answers below is the same object, not a
        // copy.
        this.answerTable = new EntryTable(this, this.answersByKey);
        this.answers = this.answerTable;
        // createCache is called from the constructor, so an override runs before the subclass's
        // own fields are initialised and must not depend on them.
        this.changes = createCache();
        this.errorHandler = services == null ? null : services.errorDelegate;
        this.styleSource = services == null ? null : services.synevelManager;
        this.settings = services == null ? null : services.syncHelper;
        // The runner gets this state before the subclass constructor has run. Without services
        // there is no runner, and the script steps of submitReplies, applyReplies and
        // onBeforeLeave are skipped.
        this.scriptRunner = services == null ? null : new SynevelMelRunner(services, dataAccessManager, this, question, cycleState);
    }

    /**
     * The state of the question with the given id, of the subclass that its type asks for
     * (answer list questions of every other type get a SurveyItemList), entered: onEnter has made
     * what its answers go into.
     */
    public static ScreenBase create(int index, boolean multiple, ServiceManager services, AppConfig config,
                                    CycleState cycleState, short questionId, DataAccessManager dataAccessManager,
                                    SynevelQuestionState controllerState) {
        // construct only builds the object; onEnter then runs on it once, before any answer is
        // added.
        ScreenBase screen = construct(index, multiple, services, config, cycleState, questionId, dataAccessManager, controllerState);
        screen.onEnter();
        return screen;
    }

    private static ScreenBase construct(int index, boolean multiple, ServiceManager services, AppConfig config,
                                        CycleState cycleState, short questionId, DataAccessManager dataAccessManager,
                                        SynevelQuestionState controllerState) {
        // The question is looked up by id; a lookup that returns null fails on getType below.
        Question question = dataAccessManager.getSynevelById(questionId);
        // Several types share a class: 21 to 25 all give a BarcodeItem, and 7, 8 and 13 give a
        // TableScreen. A type not listed, such as 14, falls to the default.
        switch (question.getType()) {
            case 1:
                return new AnswerPanel(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 3:
                return new RecordSet(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 4:
                return new MapOverlayView(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 7:
            case 8:
            case 13:
                return new TableScreen(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 9:
            case 16:
                return new QuestionnaireController(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 10:
            case 33:
                return new DefaultScreen(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 11: return new app.calendar.CalendarQuestion(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 12:
                return new BaseView(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 15:
                return new MapScreen(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 17:
            case 19:
                return new DeviceAnswerManager(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 20:
                return new LabelledItem(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return new BarcodeItem(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 30:
                return new DeviceState(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 31:
                return new SurveyItem(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 32:
                return new LocalView(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 34:
                return new RemoteView(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 35:
                return new VelroraScreen(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 36:
            case 37:
                return new CompactScreen(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 38:
                return new ChartQuestionModel(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 40:
                return new ReportExtractor(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 45:
            case 46:
                return new AnswerTileModel(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            default:
                return new SurveyItemList(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
        }
    }

    // ---- the hooks of the subclasses ----

    /** Sets the question up, before its answers are added. */
    public abstract void onInit();

    /** The reply an answer starts with, or null for none. */
    public abstract PreparedReply createReply(Answer answer) throws Exception;

    /**
     * Splits the answers into the three groups of EntryTable: those of the special kinds, those
     * the screen lists, in their order, and the hidden ones.
     */
    public abstract PreparedAnswer[][] partitionEntries(Enumeration answers);

    /** Removes the answer with the given id and key. */
    public abstract void removeAnswer(short answerId, String clientKey) throws Exception;

    /** The replies of the question that are sent when it is left. */
    public abstract PreparedReply[] getReplies();

    /** The answer that decides where the question leads, or null. */
    public abstract PreparedAnswer findNewestAnswer();

    /** Adds the answers of the question. */
    public abstract void setAnswers(Answer[] answers);

    /** A reply for one of the answers arrived. */
    public abstract void applyReply(PreparedReply reply);

    /** The reply of the given answer is the given one. */
    public abstract void linkAnswer(PreparedAnswer answer, PreparedReply reply);

    /** Whether the question takes the change that the screen reports for the given answer. */
    public abstract boolean acceptsChange(ChangeEvent change, PreparedAnswer answer);

    /** The value of the question that the validation of the screen gets: its answer's value. */
    public Object getDefaultObject() {
        // Goes through findNewestAnswer, so the result is that answer's replyText, or null when
        // there is none.
        return getAnswerValue();
    }

    /** A prepared answer was added; split tells whether it opens a group of its own. */
    public abstract void onAnswerAdded(PreparedAnswer answer, boolean split);

    /**
     * The question is entered, once, as it is made (create) and before its answers are added:
     * a subclass makes here what its answers go into (a table's rows, a map's route settings).
     */
    public void onEnter() {
    }

    /** The plan of the screen's changes, which the screen plays (buildPlan); a table has its own. */
    public QuestionChanges createCache() {
        // Uses only index and questionType, the fields that are set before the constructor calls
        // this.
        return new QuestionChanges(this.index, this.questionType);
    }

    /**
     * The question is shown with its answers grouped (rebuildIndexes); keepSelection tells that it
     * is shown again with the selection it had, else the selection is copied anew.
     */
    public void refreshState(boolean keepSelection) {
    }

    /** Puts the cell of each answer (by key) into the given table, as the answers are grouped now. */
    public void rebuildMapAll(Hashtable positions) {
    }

    /** The question is left. */
    public void onExit() {
    }

    /** The screen has taken the changes: the answers are no longer dirty. */
    public void clearDirty() {
        // Every entry of the table is cleared, hidden ones too, not only the listed group.
        Enumeration entries = this.answerTable.elements();
        while (entries.hasMoreElements()) {
            ((PreparedAnswer) entries.nextElement()).isDirty = false;
        }
    }

    /** The screen has played the events of the question: the plan starts anew. */
    public void flushPending() {
        // Clears the keys and flags recorded so far. It belongs after the screen has played
        // buildPlan's result; without it, the next plan repeats them.
        this.changes.reset();
    }

    /** The user toggled the view of the question (a table's detail view, say). */
    public void setToggled(boolean toggled) {
    }

    /** The values the user searches for, one per field. */
    public void applySearchValues(String[] values) {
    }

    /** The user sorted the question's list by the given column. */
    public void sortBy(int column) {
    }

    /** Brings back the selection that a temporary selection replaced. */
    public void restoreSelection() {
    }

    /** Whether the question lets the user go back. */
    public boolean allowsBack() {
        return true;
    }

    /** Whether the question may be left as it is (all answered); kinds with a condition override it. */
    public boolean isLastVisible() {
        return true;
    }

    public boolean isFocusable() {
        // Disabling the question turns off focus and selection together.
        return this.enabled;
    }

    public boolean isSelectable() {
        return this.enabled;
    }

    /**
     * The buttons that the question puts into the header (1) or footer (2) bar when it is a cell
     * of a composite (ComplexComposite.collectAreas). A question of the plain kinds has none.
     */
    public ActionMenuItem[] buildAnswerArray(byte align) {
        // Returns an empty array, never null, so callers can loop over the result directly.
        return new ActionMenuItem[0];
    }

    /** Whether the question lists any answers. */
    public boolean hasItems() {
        // Counts only the listed group, so a question with only hidden or special answers has no
        // items.
        return getCount() > 0;
    }

    /** Whether the question is left off the screen. */
    public boolean isHidden() {
        return false;
    }

    /** Whether all answers that need a value have one. */
    public boolean isValid() {
        // Walks every entry of the table, in whatever order elements() gives.
        Enumeration entries = this.answerTable.elements();
        while (entries.hasMoreElements()) {
            PreparedAnswer answer = (PreparedAnswer) entries.nextElement();
            // Hidden answers are exempt even when required. The reply text is what must be
            // non-empty, so a required answer that has only data attached still fails.
            if (answer.isRequired && !answer.isHidden && StringUtils2.isEmpty(answer.replyText)) {
                return false;
            }
        }
        // An empty table is valid.
        return true;
    }

    /**
     * Whether the screen of this question alone shows and takes OK (SynevelLinearScreen): as the
     * composite of a shared page does for its questions, while every answer that needs a value has one.
     */
    @Override
    public boolean isOkButtonEnabled() {
        // A subclass that changes isValid changes this too.
        return isValid();
    }

    // ---- the common work of the hooks ----

    /**
     * Starts the question without answers: the table and its values, and with resetSelection the
     * selection and focus too.
     */
    public void clearAnswers(boolean clearTable, boolean resetSelection) {
        // Clears the table's three collections and both text tables. The choices in aliases, the
        // replacements, textValues and the groups already split are left alone, so the groups
        // should be split again before anything is read by position.
        if (clearTable) {
            this.answerTable.plainEntries.clear();
            this.answerTable.keyedEntries.clear();
            this.answerTable.entriesBySlot.clear();
            this.answersByKey.clear();
            this.answerLookup.clear();
        }
        if (resetSelection) {
            // Resetting also forgets lastAnswer, which getCurrentAnswerId reads.
            this.selection = null;
            this.focusedAnswer = null;
            this.selectedAnswer = null;
            this.lastAnswer = null;
        }
    }

    /** The reply of an answer: its predefined value. */
    public PreparedReply toReply(Answer answer) {
        // Takes the answer's id, client key and predefined value, with a null origin.
        return new PreparedReply(answer.answerID, answer.clientKey, answer.predefinedValue, null);
    }

    /** The reply of an answer that has a predefined value, else null. */
    public PreparedReply toReplyOrNull(Answer answer) {
        // Lets createReply skip answers without a predefined value, so addAnswers links nothing
        // for them.
        return answer.predefinedValue == null ? null : toReply(answer);
    }

    /**
     * The three groups of partitionEntries: the answers whose value code is one of specialCodes,
     * the visible others in their sort order, and the hidden ones.
     */
    public PreparedAnswer[][] partitionAnswers(Enumeration entries, short[] specialCodes) {
        Vector special = new Vector();
        Vector listed = new Vector();
        Vector hidden = new Vector();
        while (entries.hasMoreElements()) {
            PreparedAnswer answer = (PreparedAnswer) entries.nextElement();
            // The special code is checked first, so a hidden answer with a special code goes to
            // the special group, not the hidden one.
            if (isOneOf(answer.valueCode, specialCodes)) {
                special.addElement(answer);
            } else if (answer.isHidden) {
                hidden.addElement(answer);
            } else {
                listed.addElement(answer);
            }
        }
        // Only the listed group is sorted; the special and hidden groups keep the order of the
        // enumeration.
        PreparedAnswer[] sorted = PreparedAnswer.toArray(listed);
        // Sorted in place, from index 0 to the last, with no comparator.
        ValueUtils.sortArray(sorted, 0, sorted.length - 1, null);
        // Index 0 holds the special answers, 1 the listed ones and 2 the hidden ones: the shape
        // partitionEntries returns.
        return new PreparedAnswer[][] { PreparedAnswer.toArray(special), sorted, PreparedAnswer.toArray(hidden) };
    }

    private static boolean isOneOf(byte code, short[] codes) {
        // A null code list matches nothing.
        if (codes != null) {
            for (short c : codes) {
                // The byte widens to short for the comparison, so a code of -1 matches an entry of
                // -1.
                if (c == code) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Prepares the given answers and adds them, each with the reply it starts with. */
    public void addAnswers(Answer[] list) {
        for (Answer answer : list) {
            // Each answer is prepared with the question's type and added, opening a group of its
            // own, before its reply is made.
            PreparedAnswer prepared = new PreparedAnswer(this.questionType, answer, false);
            // Adding first lets linkAnswer find the answer in the table.
            addAnswer(prepared, true);
            PreparedReply reply;
            try {
                reply = createReply(answer);
            } catch (Exception e) {
                // A failing createReply stops the loop with code 601 and the answer. Answers added
                // before it stay in the table.
                throw new AppException((short) 601, answer, e);
            }
            // A null reply leaves the answer as it was prepared.
            if (reply != null) {
                linkAnswer(prepared, reply);
            }
        }
    }

    /** Adds answers that the script made. */
    public void addAnswers(PreparedAnswer[] list) {
        for (PreparedAnswer answer : list) {
            // No replies are made here; the answers arrive as the script built them.
            addAnswer(answer, true);
        }
    }

    /** Adds one answer; split tells whether it opens a group of its own. */
    public void addAnswer(PreparedAnswer answer, boolean split) {
        String key = answer.getKey();
        this.answerTable.addEntry(answer);
        updateAnswer(answer);
        // An addition is recorded only while the question notifies; in other phases nothing goes
        // into changes.
        if (this.eventState.isNotifying()) {
            this.changes.markAdded(key);
        }
        // The subclass hook runs last, once the answer is in the table and its texts are set.
        onAnswerAdded(answer, split);
    }

    /** The texts of an answer that was added or changed, as its question refers to them. */
    public void updateAnswer(PreparedAnswer answer) {
        String key = answer.getKey();
        // answersByKey takes the text from getAnswerText, which the texts that refer to this
        // answer use. answerLookup takes the answer's own answerText, which the search compares.
        this.answersByKey.put(key, StringUtils2.toStringOrEmpty(answer.getAnswerText()));
        this.answerLookup.put(key, StringUtils2.toStringOrEmpty(answer.answerText));
    }

    /** A reply for the answer of its key: handed on to linkAnswer; a reply without answer is dropped. */
    public void updateReply(PreparedReply reply) {
        if (reply != null) {
            // The answer is found by the reply's key; a reply for an unknown key is dropped
            // without error.
            PreparedAnswer answer = this.answerTable.getByName(reply.getKey());
            if (answer != null) {
                linkAnswer(answer, reply);
            }
        }
    }

    /**
     * Takes the reply's value into the answer; without a reply the answer stays as it is. Bytes
     * that came with the value (an image, a signature) are sent with the answer's reply (hidden).
     */
    public void applyReply(PreparedAnswer answer, PreparedReply reply) {
        if (reply == null) {
            return;
        }
        // The reply's values are copied into the answer with copyReplyFrom.
        answer.copyReplyFrom(reply);
        // Any non-empty data, such as an image, sets hidden. That is a separate flag from
        // isHidden, which the grouping uses.
        if (!StringUtils2.isEmptyData(reply.data)) {
            answer.hidden = true;
        }
        // The text tables are refreshed before the change is recorded, so later text lookups see
        // the new value.
        updateAnswer(answer);
        markChanged(answer);
    }

    /** The answer changed: it is dirty, and while the screen shows it, the screen redraws it. */
    public void markChanged(PreparedAnswer answer) {
        // isDirty is set in every phase, so clearDirty always has something to clear; only the key
        // record depends on notifying.
        answer.isDirty = true;
        if (this.eventState.isNotifying()) {
            this.changes.markChanged(answer.getKey());
        }
    }

    /** Removes the answer with the given id and key, if there is one. */
    public void removeAnswer2(short answerId, String clientKey) {
        // Goes to removeAnswer(String), not to the abstract removeAnswer(short, String) hook with
        // the same parameters.
        removeAnswer(PreparedReply.makeKey(answerId, clientKey));
    }

    /** Removes the answer with the given key, if there is one. */
    public void removeAnswer(String key) {
        PreparedAnswer answer = this.answerTable.getByName(key);
        if (answer == null) {
            return;
        }
        // The removal is recorded before the entry goes, while the key still names a shown answer.
        if (this.eventState.isNotifying()) {
            this.changes.markRemoved(key);
        }
        this.answerTable.removeByName(key);
        this.answersByKey.remove(key);
        this.answerLookup.remove(key);
        // The selection is matched by key and the focus by identity; each is dropped when it
        // points at the removed answer.
        if (this.selection != null && key.equals(this.selection.answerKey)) {
            this.selection = null;
        }
        if (answer == this.focusedAnswer) {
            this.focusedAnswer = null;
        }
    }

    /** The replies of the answers that have a value. */
    public PreparedReply[] collectAnswers() {
        Vector replies = new Vector();
        // Runs over answerTable.sortedEntries, so the replies come out in that order.
        PreparedAnswer[] sorted = this.answerTable.sortedEntries();
        for (PreparedAnswer answer : sorted) {
            // An answer counts if it has text or non-empty data; one with neither is left out.
            if (answer.hasText() || !StringUtils2.isEmptyData(answer.data)) {
                // The answer itself is collected. PreparedAnswer is a PreparedReply
                // (findNextQuestion assigns one to the other), so copyInto accepts it.
                replies.addElement(answer);
            }
        }
        PreparedReply[] result = new PreparedReply[replies.size()];
        replies.copyInto(result);
        return result;
    }

    /**
     * Keeps the choices of each of the given answers that has items (answerTable.aliases, by key),
     * sorted, with their texts translated.
     */
    public void buildImages(PreparedAnswer[] items) {
        for (PreparedAnswer item : items) {
            // Answers without items keep whatever aliases entry they already had.
            if (item.answerItems != null && item.answerItems.length > 0) {
                // The choices are built from the value code, the items and the current reply text,
                // with answersByKey passed along.
                OptionItem[] choices = AnswerTypes.createChoices(item.valueCode, item, item.answerItems,
                        item.getReplyText(), this.answersByKey, true, item.isRequired);
                ValueUtils.sortArray(choices, 0, choices.length - 1, null);
                // Stored under the answer's key, where getOptionItems finds them.
                this.answerTable.aliases.put(item.getKey(), choices);
            }
        }
    }

    /** The choices of the answer at the given position on the screen; none when it has no items. */
    public OptionItem[] getOptionItems(int position) {
        // A position outside the listed group gives getChoices a null answer.
        return ScreenSearchHelper.getChoices(answerAt(position), this.answerTable.aliases);
    }

    /** The first answer, in sort order, that has a value; null when none has. */
    public PreparedAnswer getFirstAnswer() {
        PreparedAnswer[] sorted = this.answerTable.sortedEntries();
        for (PreparedAnswer answer : sorted) {
            // Only text counts here; unlike collectAnswers, data alone is not enough.
            if (answer.hasText()) {
                return answer;
            }
        }
        return null;
    }

    /** The selected answer, if any. */
    public PreparedAnswer getSelectedAnswer() {
        return this.selection == null ? null : this.selection.answer;
    }

    /** The value of the question: the value of the answer that decides where it leads. */
    public Object getAnswerValue() {
        PreparedAnswer answer = findNewestAnswer();
        // The replyText of the hook's answer, or null when findNewestAnswer returns null.
        return answer == null ? null : answer.replyText;
    }

    /** The milliseconds since the question was entered. */
    public long getElapsedTime() {
        // rebuildIndexes resets enteredAt when the question is shown fresh, but not when it is
        // restored.
        return System.currentTimeMillis() - this.enteredAt;
    }

    /** The number of answers the screen lists. */
    public int getCount() {
        PreparedAnswer[] listed = this.answerTable.secondGroup;
        // secondGroup is null until the groups are first split, and that gives 0.
        return listed == null ? 0 : listed.length;
    }

    /** The position of the answer among those the screen lists, or -1. */
    public int positionOf(PreparedAnswer answer) {
        PreparedAnswer[] listed = this.answerTable.secondGroup;
        if (listed != null) {
            for (int i = 0; i < listed.length; i++) {
                // Matched by identity, so a different object with the same key is not found.
                if (listed[i] == answer) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The id of the answer at the given position on the screen, or -1. */
    public short getAnswerId(int position) {
        // Negative positions are caught here; any other out-of-range position is left to
        // answerTable.getAt.
        PreparedAnswer answer = position < 0 ? null : this.answerTable.getAt(position);
        return answer == null ? (short) -1 : answer.answerId;
    }

    /** The client key of the answer at the given position on the screen, or null. */
    public String getAnswerKey(int position) {
        PreparedAnswer answer = position < 0 ? null : this.answerTable.getAt(position);
        return answer == null ? null : answer.clientKey;
    }

    /** The value code (kind) of the answer at the given position, or -1; getAnswerTypeOf under its callers' name. */
    public byte getAnswerType(int position) {
        return getAnswerTypeOf(position);
    }

    // ---- the accessor readers (package accessor) over the accessors by position ----

    public short getShort(int position) {
        // Each reader down to getObject only renames one of the position readers below, for the
        // accessor package.
        return getAnswerId(position);
    }

    public String getShortText(int position) {
        return getAnswerKey(position);
    }

    public byte getKeyByte(int position) {
        return getAnswerTypeOf(position);
    }

    public boolean hasFlag(int position) {
        // Inverted: true for an answer that is not locked, and also for a position with no answer.
        return !isAnswerLocked(position);
    }

    public boolean getPairFlag(int position) {
        return hasAnswer(position);
    }

    public String getPairText(int position) {
        return getAnswerCaption(position);
    }

    public String getValueString(int position) {
        return getAnswerText(position);
    }

    public Point2 getValuePoint(int position) {
        return getValueFont(position);
    }

    public byte getValueByte(int position) {
        return getAnswerStyle(position);
    }

    public int getValueInt(int position) {
        return getAnswerSize(position);
    }

    public byte getValueFlags(int position) {
        return getAnswerFlag(position);
    }

    public EdgeInsets getInsets(int position) {
        return getAnswerBox(position);
    }

    public EdgeInsets getSecondInsets(int position) {
        return getAnswerPadding(position);
    }

    public Object getObject(int position) {
        return getAnswerImage(position);
    }

    // The list item readers (the views read them under the descriptive names of accessor): the
    // caption is the answer's label, the title its text, the subtitle its sub text, the value its
    // reply, the range its lower and upper bound.

    private byte code(Byte value) {
        // A missing byte reads as 0.
        return value == null ? 0 : value.byteValue();
    }

    private int count(Integer value) {
        // A missing int reads as 0.
        return value == null ? 0 : value.intValue();
    }

    public String getTypedText(int position) {
        return getAnswerCaption(position);
    }

    public int getTypedInt(int position) {
        PreparedAnswer answer = answerAt(position);
        // Never below 1: a missing answer, a null lineCount and a lineCount of 0 all give 1, while
        // 3 gives 3.
        return answer == null ? 1 : Math.max(1, count(answer.lineCount));
    }

    public Point2 getTypedPoint(int position) {
        return getCaptionFont(position);
    }

    public byte getTypedByte(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : code(answer.colorCode);
    }

    public boolean getTypedFlag(int position) {
        return !StringUtils2.isEmpty(getAnswerCaption(position));
    }

    public String getSourceText(int position) {
        return getAnswerTextByIndex(position);
    }

    public Point2 getSourcePoint(int position) {
        return getValueFont(position);
    }

    public byte getSourceByte(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : code(answer.iconCode);
    }

    public boolean getSourceFlag(int position) {
        return !StringUtils2.isEmpty(getAnswerTextByIndex(position));
    }

    public String getTargetText(int position) {
        return getCaptionHint(position);
    }

    public Point2 getTargetPoint(int position) {
        return getCaptionHintFont(position);
    }

    public byte getTargetByte(int position) {
        return getAnswerStyle(position);
    }

    public boolean getTargetFlag(int position) {
        return !StringUtils2.isEmpty(getCaptionHint(position));
    }

    /** Whether the answer takes a click: it is not locked. */
    public boolean getPrimitiveFlag(int position) {
        // Needs an answer at the position, unlike hasFlag, which is true at an empty position.
        return answerAt(position) != null && !isAnswerLocked(position);
    }

    /** The background colour of the answer's item. */
    public int getPrimitiveInt(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : count(answer.displayCount);
    }

    /** The width type of the answer's item: its column size type. */
    public byte getPrimitiveByte(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : code(answer.altColorCode);
    }

    /** The height type of the answer's item: it wraps its content. */
    public byte getPrimitiveKind(int position) {
        return 0;
    }

    public boolean getPrimitiveState(int position) {
        return hasAnswer(position);
    }

    public byte getMultiByte(int position) {
        return getSourceByte(position);
    }

    /** Whether the answer's value stands below its caption. */
    public boolean getMultiFlag(int position) {
        PreparedAnswer answer = answerAt(position);
        // Only a weightA of exactly 1 counts.
        return answer != null && answer.weightA == 1;
    }

    /** The answer's value as a number; 0 when it has none. */
    public float getMultiFloat(int position) {
        try {
            // The value text is trimmed and parsed, so " 12.5 " gives 12.5. An empty value or
            // "abc" throws NumberFormatException and gives 0.
            return Float.parseFloat(getAnswerValueText(position).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getMultiText(int position) {
        return getAnswerValueText(position);
    }

    /** The unit of the value: the answer's value info. */
    public String getMultiLabel(int position) {
        return getAnswerNote(position);
    }

    public boolean getMultiState(int position) {
        // Tests the bit of value 2 in the value font's x. getValueFont always returns a Point2,
        // falling back to getOrigin when there is no answer.
        return (getValueFont(position).x & 2) != 0;
    }

    public Point2 getMultiPoint(int position) {
        return getValueFont(position);
    }

    public byte getExtraByte(int position) {
        PreparedAnswer answer = answerAt(position);
        // Without an answer, the settings' label font size is used; with one, a null groupCode
        // gives 0, not that size.
        return answer == null ? settings().labelFontSize : code(answer.groupCode);
    }

    public int getExtraInt(int position) {
        return 0;
    }

    /** The track of a gauge: the item's background colour. */
    public int getFirstInt(int position) {
        return getPrimitiveInt(position);
    }

    /** The arc of a gauge: the colour of the value (its value font colour). */
    public int getSecondInt(int position) {
        PreparedAnswer answer = answerAt(position);
        // spanCount wins when set; without it, or without an answer, the colour of the value font
        // is used.
        return answer == null || answer.spanCount == null ? getValueFont(position).color : answer.spanCount.intValue();
    }

    public byte getTripleByte(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : answer.orderCode;
    }

    public float getFirstFloat(int position) {
        // The bound is worked out by ScreenSearchHelper, with answersByKey passed along.
        return ScreenSearchHelper.getLowerBound(answerAt(position), this.answersByKey);
    }

    public float getSecondFloat(int position) {
        return ScreenSearchHelper.getUpperBound(answerAt(position), this.answersByKey);
    }

    public String getFirstText(int position) {
        return getAnswerNote(position);
    }

    public String getSecondText(int position) {
        // The upper bound as text, formatted by StringUtils2.formatNumber.
        return StringUtils2.formatNumber(getSecondFloat(position));
    }

    public String getStringValue(int position) {
        return getAnswerNote(position);
    }

    public boolean getBooleanValue(int position) {
        return !StringUtils2.isEmpty(getAnswerNote(position));
    }

    public String getLinkText(int position) {
        return getAnswerValueText(position);
    }

    public int getLinkInt(int position) {
        return getSecondInt(position);
    }

    public Point2 getLinkPoint(int position) {
        return getValueFont(position);
    }

    public Object getObjectValue(int position) {
        return getAnswerImage(position);
    }

    /** Whether the answer shows its icon. */
    public boolean getObjectFlag(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer != null && answer.isOptional;
    }

    public byte[] getBytes(int position) {
        return getAnswerData(position);
    }

    public Object getRawObject(int position) {
        return getAnswerImage(position);
    }

    // The readers of the lists that the script fills (RouteResolver and others).

    public byte getIndexByte(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : answer.levelA;
    }

    public boolean getIndexFlag(int position) {
        return isAnswerLocked(position);
    }

    public byte getByte(int position) {
        return getAnswerTypeOf(position);
    }

    public boolean getBooleanAt(int position) {
        return hasAnswer(position);
    }

    public int getIntAt(int position) {
        return getAnswerSize(position);
    }

    public boolean getCountFlag(int position) {
        return hasAnswer(position);
    }

    public String getEntryString(int position) {
        return getAnswerText(position);
    }

    public byte getEntryByte(int position) {
        return getSourceByte(position);
    }

    public byte getEntryFlags(int position) {
        return getAnswerFlag(position);
    }

    public Point2 getEntryPoint(int position) {
        return getValueFont(position);
    }

    public OptionItem[] getOptions(int position) {
        return getOptionItems(position);
    }

    /** The label of the answer's choice whose key or value is the query; else the query. */
    public String resolveText(int position, String query) {
        // Either the choice's key or its value may match, and the first match wins; a null query
        // matches nothing.
        for (OptionItem option : getOptionItems(position)) {
            if (query != null && (query.equals(option.key) || query.equals(option.value))) {
                return option.label;
            }
        }
        // With no match, the query comes back unchanged.
        return query;
    }

    /** The position that the list scrolls to: the answer with the focus. */
    public int getInt() {
        // A focused answer outside the listed group gives -1, which is raised to 0, the same as no
        // focus.
        return this.focusedAnswer == null ? 0 : Math.max(0, positionOf(this.focusedAnswer));
    }

    /** Whether the list shows its search bar. */
    public boolean getFirstFlag() {
        return this.searchFields != 0;
    }

    /** The text that the list searches for. */
    public String getFlagText() {
        return this.nameKey;
    }

    public boolean getSecondFlag() {
        return this.mobileLayout;
    }

    // The cells of a table by answer position (TableScreen's Registry accessors hand on to these).

    /** The position of the answer's row group and of its horizontal group. */
    public int[] getAnswerIndices(int position) {
        PreparedAnswer answer = answerAt(position);
        // An empty array, not null, when there is no answer; otherwise levelCode and levelA, in
        // that order.
        return answer == null ? new int[0] : new int[] { answer.levelCode, answer.levelA };
    }

    /** The column of the answer. */
    public byte getAnswerPriority(int position) {
        PreparedAnswer answer = answerAt(position);
        // -1 when there is no answer at the position.
        return answer == null ? (byte) -1 : answer.rankKey;
    }

    /** The flags of the answer. */
    public byte getAnswerStatus(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : answer.displayCode;
    }

    public boolean isAnswerChecked(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer != null && answer.isSelected();
    }

    /** Whether the value of the answer may be changed: neither its masterdata nor the script locked it. */
    public boolean isAnswerEditable(int position) {
        PreparedAnswer answer = answerAt(position);
        // Either isLocked or isItalic blocks editing; isAnswerEnabled uses the same test.
        return answer != null && !answer.isLocked && !answer.isItalic;
    }

    public boolean isAnswerVisible(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer != null && !answer.isHidden;
    }

    /** Whether the answer takes the focus. */
    public boolean isAnswerEnabled(int position) {
        return isAnswerEditable(position);
    }

    /** The date format of the answer. */
    public byte getAnswerFormat(int position) {
        PreparedAnswer answer = answerAt(position);
        // flagCodeA also feeds getAnswerFlag; here a null code falls back to the settings' date
        // format.
        return answer == null || answer.flagCodeA == null ? settings().dateFormat : answer.flagCodeA.byteValue();
    }

    /** The value code of the answer. */
    public byte getAnswerKind(int position) {
        return getAnswerTypeOf(position);
    }

    /** The value of a choice as it is sent: the code of the answer's choice that shows the text. */
    public String getAnswerValue(int position, String text) {
        // The reverse of resolveText: the choice whose shown text equals the given text gives its
        // code, and with no match the text comes back as given.
        for (OptionItem option : getOptionItems(position)) {
            if (text != null && text.equals(option.text)) {
                return option.code;
            }
        }
        return text;
    }

    /** The background colour of the answer's cell. */
    public int getAnswerColor(int position) {
        return getPrimitiveInt(position);
    }

    /** The choices of the answer's drop-down, its reply chosen. */
    public ChoiceList[] getAnswerChoices(int position) {
        PreparedAnswer answer = answerAt(position);
        // Built fresh on each call, unlike the sorted choices buildImages keeps in aliases, and
        // with false where buildImages passes isRequired.
        return answer == null ? new ChoiceList[0] : AnswerTypes.buildChoices(answer.valueCode, answer,
                answer.answerItems, answer.getReplyText(), this.answersByKey, true, false);
    }

    /** The most characters the answer's value may have; -1 for no limit. */
    public int getAnswerLength(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? -1 : answer.maxLength;
    }

    /** The horizontal alignment of the answer's value. */
    public byte getAnswerOrientation(int position) {
        PreparedAnswer answer = answerAt(position);
        // iconCode also picks the icon in getAnswerImage and feeds getSourceByte. When it is null,
        // the settings' value alignment applies.
        return answer == null || answer.iconCode == null ? settings().valueAlignment : answer.iconCode.byteValue();
    }

    /** The vertical alignment of the answer's value. */
    public byte getAnswerVariant(int position) {
        PreparedAnswer answer = answerAt(position);
        // subCodeA when set, else the settings' vertical value alignment.
        return answer == null || answer.subCodeA == null ? settings().valueVerticalAlignment : answer.subCodeA.byteValue();
    }

    /** The sort order of the answer's column. */
    public byte getAnswerCategory(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : answer.tagKind;
    }

    /** The sort mode of the answer's column. */
    public byte getAnswerScope(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : answer.flagKind;
    }

    // ---- the answers as the screen lists them, by position ----

    /** The answer at the given position on the screen, or null. */
    public PreparedAnswer answerAt(int position) {
        PreparedAnswer[] listed = this.answerTable.secondGroup;
        // The one bounds check the position readers rely on: null before the first split, for a
        // negative position, and for one at or past the length.
        return listed == null || position < 0 || position >= listed.length ? null : listed[position];
    }

    /** The colour of a colour code of the customization, or the text colour for none. */
    private int colorOf(Byte code) {
        // No code, no customization, or a code outside 0 to 90 falls back to the text colour, so
        // code 95 gives textColor().
        if (code == null || this.styleSource == null || this.styleSource.customOptions == null
                || code.byteValue() < 0 || code.byteValue() > 90) {
            return textColor();
        }
        // Otherwise the customization's value for that code is the colour.
        return this.styleSource.customOptions.getValue(code.byteValue());
    }

    private static byte or(Byte value, byte fallback) {
        return value != null ? value.byteValue() : fallback;
    }

    /** The text of the answer: its reply, else its own text. */
    public String getAnswerText(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? null : answer.getAnswerText();
    }

    public String getAnswerTextByIndex(int position) {
        PreparedAnswer answer = answerAt(position);
        // The answer's own text, not its reply; getAnswerTitle and getAnswerCaption return the
        // same field.
        return answer == null ? null : answer.answerText;
    }

    public String getAnswerTitle(int position) {
        return getAnswerTextByIndex(position);
    }

    public String getAnswerName(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? null : answer.labelText;
    }

    /** The answer's own text, that map, chart and tile questions split and label by. */
    public String getAnswerCaption(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? null : answer.answerText;
    }

    public String getAnswerNote(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? null : answer.getTagText();
    }

    public String getHelpText(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? null : answer.getHelpText();
    }

    /** The value the answer has, as the screen shows it; "" for none. */
    public String getAnswerValueText(int position) {
        return getCellValueAt(position);
    }

    /** The answer's reply, what the user set (a table cell's value, as the rows are measured); "" for none. */
    public String getCellValueAt(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? "" : answer.getReplyText();
    }

    public String getValueText(int position) {
        return getAnswerValueText(position);
    }

    public String getCaptionHint(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? null : answer.getHintText();
    }

    public String getValueHint(int position) {
        return getCaptionHint(position);
    }

    public byte[] getAnswerData(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? null : answer.data;
    }

    /** The value code (kind) of the answer, or -1. */
    public byte getAnswerTypeOf(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? (byte) -1 : answer.valueCode;
    }

    public byte getAnswerStyle(int position) {
        PreparedAnswer answer = answerAt(position);
        // A null style code reads as 0.
        return answer == null ? 0 : or(answer.styleCode, (byte) 0);
    }

    public byte getAnswerWidth(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : or(answer.weightCode, (byte) 0);
    }

    public int getAnswerSize(int position) {
        PreparedAnswer answer = answerAt(position);
        // The byte size code is widened to int.
        return answer == null ? 0 : or(answer.sizeCode, (byte) 0);
    }

    public byte getAnswerFlag(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer == null ? 0 : or(answer.flagCodeA, (byte) 0);
    }

    /** Whether the answer is enabled: bit 7 of its value code is clear (setAnswerEnabled sets it). */
    public boolean isAnswerSelected(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer != null && answer.isSimple;
    }

    /** Whether the question's script marked the answer (markAnswer). */
    public boolean isAnswerMarked(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer != null && answer.marked;
    }

    /** Whether the answer has a value (a selected answer has the mark "X"). */
    public boolean hasAnswer(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer != null && answer.hasText();
    }

    public boolean isAnswerLocked(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer != null && answer.isLocked;
    }

    /** Whether the answer must have a value. */
    public boolean isAnswerRequired(int position) {
        PreparedAnswer answer = answerAt(position);
        return answer != null && answer.isRequired;
    }

    /** The lowest value the answer takes. */
    public float getAnswerMinimum(int position) {
        return ScreenSearchHelper.getLowerBound(answerAt(position), this.answersByKey);
    }

    /** The highest value the answer takes. */
    public float getAnswerMaximum(int position) {
        return ScreenSearchHelper.getUpperBound(answerAt(position), this.answersByKey);
    }

    /** The step between the values the answer takes. */
    public float getAnswerStep(int position) {
        PreparedAnswer answer = answerAt(position);
        // The minimum and maximum are worked out first and passed to getStepSize together with the
        // answer.
        return ScreenSearchHelper.getStepSize(answer, this.answersByKey, getAnswerMinimum(position), getAnswerMaximum(position));
    }

    /** The icon of the answer (its icon code among the custom icons from 228 on), or null. */
    public Object getAnswerImage(int position) {
        PreparedAnswer answer = answerAt(position);
        // No answer, no icon code or no customization gives null.
        if (answer == null || answer.iconCode == null || this.styleSource == null) {
            return null;
        }
        // The code is offset by 228 into the custom icons: iconCode 5 asks for icon 233, and a
        // code of -1 for 227.
        return this.styleSource.getCustomIcon((short) (answer.iconCode.byteValue() + 228));
    }

    /** The font of the answer's text. */
    public Point2 getAnswerBounds(int position) {
        PreparedAnswer answer = answerAt(position);
        AppSettings settings = settings();
        // Without an answer, the answers' font from getOrigin is returned. Otherwise the answer's
        // fontCode and sizeCode override the settings' label style and size, and its colour code
        // goes through colorOf.
        return answer == null ? getOrigin()
                : new Point2(or(answer.fontCode, settings.labelFontStyle), or(answer.sizeCode, settings.labelFontSize), colorOf(answer.colorCode));
    }

    /** The font of the answer's caption. */
    public Point2 getAnswerBoundsC(int position) {
        PreparedAnswer answer = answerAt(position);
        AppSettings settings = settings();
        // Only the colour comes from the answer, through altColorCode; the style and size always
        // come from the settings.
        return answer == null ? getOrigin()
                : new Point2(settings.captionStyle, settings.labelFontSize, colorOf(answer.altColorCode));
    }

    public Point2 getCaptionFont(int position) {
        return getAnswerBoundsC(position);
    }

    public Point2 getValueFont(int position) {
        return getAnswerBounds(position);
    }

    public Point2 getAnswerPoint(int position) {
        return getAnswerBounds(position);
    }

    public Point2 getAnswerOrigin(int position) {
        return getAnswerBoundsC(position);
    }

    /** The font of the hints. */
    public Point2 getCaptionHintFont(int position) {
        AppSettings settings = settings();
        // The same for every position; the position is not read.
        return new Point2(settings.valueHintFontStyle, settings.valueHintFontSize, textColor());
    }

    public Point2 getValueHintFont(int position) {
        return getCaptionHintFont(position);
    }

    /** The space around the answer. */
    public EdgeInsets getAnswerInsets(int position) {
        AppSettings settings = settings();
        // A new EdgeInsets built from the settings on each call, the same for every answer.
        return new EdgeInsets(settings.answerMarginTop, settings.answerMarginRight, settings.answerMarginBottom, settings.answerMarginLeft);
    }

    public EdgeInsets getAnswerMargin(int position) {
        return getAnswerInsets(position);
    }

    public EdgeInsets getAnswerBox(int position) {
        return getAnswerInsets(position);
    }

    /** The space inside the answer, around its text. */
    public EdgeInsets getAnswerPadding(int position) {
        AppSettings settings = settings();
        // Likewise the same for every position, built from the settings' padding.
        return new EdgeInsets(settings.answerPaddingTop, settings.answerPaddingRight, settings.answerPaddingBottom, settings.answerPaddingLeft);
    }

    /** The description of the question, as its header shows it. */
    public String getDescription() {
        // The same text that getQuestionText returns.
        return this.question.text;
    }

    /** The id of the answer the user last moved to (a focus change event), or null. */
    public Object getCurrentAnswerId() {
        // The id is boxed as a Short, so callers get an object or null.
        return this.lastAnswer == null ? null : new Short(this.lastAnswer.answerId);
    }

    /** The client key of the answer the user last moved to, or null. */
    public Object getCurrentClientKey() {
        return this.lastAnswer == null ? null : this.lastAnswer.clientKey;
    }

    /** Whether the question has a selected answer. */
    public boolean hasAssignment() {
        return this.selection != null;
    }

    /**
     * A parameter of the question: the given part of its first listed answer's text (part 0 is
     * the link of a web or document question), with the keys it refers to replaced.
     */
    public String getParameter(int index) {
        // Always reads the first listed answer. The index picks the part of its text, and
        // answersByKey supplies the values of the keys it names.
        return ScreenSearchHelper.getFieldSegment(index, answerAt(0), this.answersByKey);
    }

    // ---- the life of the question, as its controller state drives it ----

    /**
     * Sets the question up and adds its answers with the replies they start with, then runs its
     * MEL on-enter assignments (the question's ENA script, such as the rows of a table).
     */
    public void submitReplies() {
        // Phase 1 while the question sets itself up and takes its answers.
        this.eventState.value = 1;
        onInit();
        // The answers go in before the script runs, so the script's on-enter assignments find
        // them.
        setAnswers(this.question.getAnswers());
        if (this.scriptRunner != null) {
            // Phase 2 only when there is a script; without one, the phase stays 1 until
            // rebuildIndexes.
            this.eventState.value = 2;
            this.scriptRunner.initQuestion();
        }
    }

    /**
     * Groups the answers for the screen, as the question is shown; restored tells that the
     * question is shown again with the answers it had.
     */
    public void rebuildIndexes(boolean restored) {
        // The groups and cell positions are rebuilt first, so collectAnswers and refreshState see
        // the current list.
        splitGroups();
        if (!restored) {
            // A fresh showing snapshots the replies that have a value as the old values and
            // restarts the clock; a restored showing keeps both.
            this.oldAnswers = new PreparedReplyTable(new Hashtable(), collectAnswers());
            this.enteredAt = System.currentTimeMillis();
        }
        refreshState(restored);
        // Phase 3 is set last, after refreshState.
        this.eventState.value = 3;
    }

    /** Groups the answers anew, after another question of the screen changed. */
    public void refreshIndexes() {
        // Unlike rebuildIndexes, this keeps the phase, the old replies and enteredAt.
        splitGroups();
    }

    /** Splits the answers into their groups and places their cells anew, keeping where they were. */
    private void splitGroups() {
        this.answerTable.splitGroups();
        // The current cell table becomes the previous one without being copied, and a new table is
        // filled; the base rebuildMapAll leaves it empty.
        this.previousCellPositions = this.cellPositions;
        this.cellPositions = new Hashtable();
        rebuildMapAll(this.cellPositions);
    }

    /** Applies the data that another screen returned: a text, a reply, a value change or a list of them. */
    public void applyObject(Object data) {
        // Anything else, null included, is ignored.
        if (data instanceof String) {
            applyText((String) data);
        } else if (data instanceof ChangeEvent) {
            ChangeEvent change = (ChangeEvent) data;
            // A ChangeEvent becomes a reply with its id, key, value and origin, and goes to the
            // applyReply hook.
            applyReply(new PreparedReply(change.answerId, change.clientKey, change.getValue(), change.origin));
        } else if (data instanceof PreparedReply) {
            applyReply((PreparedReply) data);
        } else if (data instanceof Object[]) {
            for (Object part : (Object[]) data) {
                // Arrays and vectors are walked in order and may nest.
                applyObject(part);
            }
        } else if (data instanceof Vector) {
            for (Object part : (Vector) data) {
                applyObject(part);
            }
        }
    }

    /** A text for the question: the value of its first listed answer. */
    public void applyText(String text) {
        // The text becomes the reply of the answer at position 0 of the listed group; before the
        // groups are split, nothing happens.
        PreparedAnswer answer = this.answerTable.secondGroup == null ? null : this.answerTable.getAt(0);
        if (answer != null) {
            linkAnswer(answer, new PreparedReply(answer.answerId, answer.clientKey, text, null));
        }
    }

    /**
     * Applies the data of the screen as the user goes on, and lists the question's validations
     * that match (its script's conditions) for the validation to show.
     */
    public void applyAll(Object data, Vector validations) {
        applyReplies(data, validations, false);
    }

    /** Applies the data of the screen and lists its matching validations (showReplies: those of going back). */
    public void applyReplies(Object data, Vector validations, boolean showReplies) {
        // Phase 7 for going back, 12 for going on; the phase stays set after the call.
        this.eventState.value = showReplies ? (byte) 7 : (byte) 12;
        if (data != null) {
            // The data is applied before the script checks its conditions, so the conditions see
            // the new values.
            applyObject(data);
        }
        if (this.scriptRunner != null) {
            // The script adds its matching validations to the caller's vector, using the current
            // replacements.
            this.scriptRunner.collectMatchingAnswers(validations, this.replacements, showReplies);
        }
    }

    /**
     * The user changed the value of an answer on the screen. A trigger of 1 to 3 runs the
     * question's value change event with it.
     */
    public void applyAnswer(byte trigger, ScreenValueChangeData change) {
        // The answer is found by the key made from the change's id and client key.
        PreparedAnswer answer = this.answerTable.getByName(PreparedReply.makeKey(change.answerId, change.clientKey));
        // An unknown answer, or a change the subclass refuses, returns before the phase or
        // eventMode changes.
        if (answer == null || !acceptsChange(change, answer)) {
            return;
        }
        // The phase is saved and restored in finally, so even a failing reply leaves it as it was;
        // eventMode is not restored.
        byte previous = this.eventState.value;
        this.eventState.value = 4;
        this.eventMode = trigger;
        try {
            applyReply(new PreparedReply(change.answerId, change.clientKey, change.getValue(), change.origin));
        } finally {
            this.eventState.value = previous;
        }
    }

    /**
     * The plan of what the screen must redo for this question: the positions of the removed
     * answers in the list that the screen shows, from the last one back, then, in the list as it
     * is now, those of the added and of the changed answers.
     */
    public SelectionState buildPlan() {
        QuestionChanges plan = this.changes;
        // The plan's position lists are cleared, but its key tables are not; they hold everything
        // recorded since the last reset.
        plan.deletions.clear();
        plan.insertions.clear();
        plan.updates.clear();
        PreparedAnswer[] shown = this.answerTable.secondGroup;
        if (shown != null) {
            // Removed answers are found in the list as the screen last showed it, walked from the
            // end so the deletions come out highest first. With a shown list [a, b, c] and b and c
            // removed, the deletions are 2, then 1.
            for (int i = shown.length - 1; i >= 0; i--) {
                if (plan.removedKeys.containsKey(shown[i].getKey())) {
                    plan.deletions.addElement(new ItemPosition(i));
                }
            }
        }
        // Only now is the list split anew, without rebuilding the cell positions, so insertions
        // and updates are positions in the new list.
        this.answerTable.splitGroups();
        addPositions(plan.addedKeys, plan.insertions);
        addPositions(plan.changedKeys, plan.updates);
        // The sound level is copied into the plan each time.
        plan.level.level = this.soundLevel.level;
        // firstItem and selectedIndex are written only when there is a focused or a selected
        // answer; otherwise they keep their earlier values.
        if (this.focusedAnswer != null) {
            int position = positionOf(this.focusedAnswer);
            plan.firstItem = position < 0 ? null : new ItemPosition(position);
        }
        if (this.selectedAnswer != null) {
            // -1 when the selected answer is not in the listed group.
            plan.selectedIndex = positionOf(this.selectedAnswer);
        }
        // a newly chosen answer: views that are redrawn as a whole (onFinish) show it
        plan.hasSelection = this.selection != null && plan.changedKeys.containsKey(this.selection.answerKey);
        return plan;
    }

    private void addPositions(Hashtable keys, Vector positions) {
        // The tables store each key as its own value, so elements() yields the keys.
        Enumeration e = keys.elements();
        while (e.hasMoreElements()) {
            PreparedAnswer answer = this.answerTable.getByName((String) e.nextElement());
            int position = answer == null ? -1 : positionOf(answer);
            // Keys whose answer is gone, or not in the listed group, are skipped. The positions
            // follow the hashtable's order, not the list's.
            if (position >= 0) {
                positions.addElement(new ItemPosition(position));
            }
        }
    }

    /** The replies of the question as they are sent. */
    public PreparedReplyTable buildSnapshot() {
        // The replacements are copied, so later putReply calls don't change a snapshot already
        // taken.
        return new PreparedReplyTable(new Hashtable(this.replacements), getReplies());
    }

    /** The answer of the question that the answer deciding where it leads stands for. */
    public Answer findNextQuestion() {
        PreparedReply newest = findNewestAnswer();
        Answer[] all = this.question.getAnswers();
        if (newest != null) {
            // The newest answer's id is looked up in the question. If that finds nothing, or there
            // is no newest answer, the question's first answer is returned, or null when it has
            // none.
            Answer answer = this.question.getAnswer(newest.answerId);
            if (answer != null) {
                return answer;
            }
        }
        return all.length > 0 ? all[0] : null;
    }

    /** The change that the answer with the given hotkey stands for, or null. */
    public ChangeEvent findReply(String hotkey) {
        for (Answer answer : this.question.getAnswers()) {
            // Hotkeys are compared ignoring case, and the first matching answer wins; a null
            // hotkey argument matches nothing.
            if (answer.hotkey != null && answer.hotkey.equalsIgnoreCase(hotkey)) {
                return new ChangeEvent(answer.answerID, answer.clientKey,
                        answer.predefinedValue != null ? answer.predefinedValue : "X");
            }
        }
        return null;
    }

    /**
     * An external event, or one that a script triggered, reaches the question: its script's
     * onExternalEvent function runs with it (MELExternalEvent), and may consume it.
     */
    public void onBeforeLeave(NamedValue event) {
        // The event is stored even when there is no script.
        this.currentEvent = event;
        if (this.scriptRunner != null) {
            byte previous = this.eventState.value;
            // Phase 5 while the script runs; the previous phase comes back in finally, even if the
            // script throws.
            this.eventState.value = 5;
            try {
                this.scriptRunner.runExternalEvent(event);
            } finally {
                this.eventState.value = previous;
            }
        }
    }

    /** Gives the focus to the answer with the given key. */
    public void setFocus(String key) {
        PreparedAnswer answer = this.answerTable.getByName(key);
        if (answer != null) {
            // The focus also becomes the last answer moved to; an unknown key changes neither.
            this.focusedAnswer = answer;
            this.lastAnswer = answer;
        }
    }

    /** Makes the answer with the given key the one the screen shows as selected; false when there is none. */
    public boolean selectAnswer(String key) {
        PreparedAnswer answer = this.answerTable.getByName(key);
        if (answer == null) {
            return false;
        }
        this.selectedAnswer = answer;
        return true;
    }

    /** Gives the focus to the answer with the given key; false when there is none. */
    public boolean selectByKey(String key) {
        if (this.answerTable.getByName(key) == null) {
            return false;
        }
        // The answer is checked first so the result can report a missing key; setFocus then looks
        // it up again.
        setFocus(key);
        return true;
    }

    public boolean hasFocus() {
        return this.focusedAnswer != null;
    }

    public boolean hasSelectedKey() {
        return this.selectedAnswer != null;
    }

    /**
     * Drops the answers that the screen was asked to select and focus, as each event starts; the
     * chosen answer (selection) stays.
     */
    public void resetSelection() {
        // lastAnswer is kept too, so getCurrentAnswerId still reports it.
        this.selectedAnswer = null;
        this.focusedAnswer = null;
    }

    /** Whether the question is on the screen now, so that its views follow its changes. */
    public boolean isActive() {
        return this.eventState.isNotifying();
    }

    // ---- what the question's script asks of it (SynevelMelRunner); the kinds that take it override ----

    /** Sets a value that the texts of the answers refer to; null removes it. */
    public void putReply(String key, String value) {
        // A Hashtable takes no null values, so a null value removes the key instead.
        if (value == null) {
            this.replacements.remove(key);
        } else {
            this.replacements.put(key, value);
        }
    }

    /** The background colour of a table's row, by its client key; null for the default. */
    public void setTableRowBackgroundColor(String rowKey, Integer color) {
    }

    /** Sorts a table by the given column. */
    public void setTableSorting(byte column, boolean ascending) throws Exception {
    }

    /** The choices of a table's column or an answer, with their labels and colours, by key. */
    public void setAnswerOptions(String key, Hashtable selected, Hashtable labels, Hashtable colors) {
    }

    /** Takes the values of a table's search fields, by column number; whether it took them. */
    public boolean setAnswersValues(Hashtable values) {
        return false;
    }

    /** The values of a table's search fields by column number, or null. */
    public Hashtable buildValueMap() {
        return null;
    }

    /** Removes a table's row, by its client key. */
    public void removeRow(String rowKey) throws Exception {
    }

    // The script's other requests under the runner's names; a question of the plain kinds has
    // nothing to do for them.

    public void setRangeField(String key, byte first, byte second) {
    }

    public void setPartPair(String key, byte first, byte second) {
    }

    public void pushRef(boolean flag, String name) {
    }

    public void pushName(boolean flag, String name) {
    }

    public void pushFlagAlt(String key) {
    }

    public void setTextRef(String key) {
    }

    public void popFrame() {
    }

    public void pushEmpty() {
    }

    public void setFlagValue(boolean flag, boolean value) {
    }

    public void pushFlagOp(boolean flag, boolean value) {
    }

    public Object readMarkerValue() {
        return null;
    }

    public Object readUnit() {
        return null;
    }

    public Object readEmpty() {
        return null;
    }

    public Object readNothing() {
        return null;
    }

    public Object readVoid() {
        return null;
    }

    public Object readEnd() {
        return null;
    }

    // ---- what the script sets on the answers ----

    /** Sets the value of an answer; false when the question has no such answer. */
    public boolean setAnswerValue(short answerId, String clientKey, String value) {
        // The answer is found by id and client key together.
        PreparedAnswer answer = this.answerTable.getByIdAndName(answerId, clientKey);
        if (answer == null) {
            return false;
        }
        // Goes through the linkAnswer hook like any other reply, with a null origin.
        linkAnswer(answer, new PreparedReply(answerId, clientKey, value, null));
        return true;
    }

    /** Sets the data of an answer; false when the question has no such answer. */
    public boolean setAnswerData(short answerId, String clientKey, byte[] data) {
        PreparedAnswer answer = this.answerTable.getByIdAndName(answerId, clientKey);
        if (answer == null) {
            return false;
        }
        // The data is set directly and the answer marked changed; answersByKey and answerLookup
        // are not touched.
        answer.data = data;
        markChanged(answer);
        return true;
    }

    /** Enables or disables an answer; false when the question has no such answer. */
    public boolean setAnswerEnabled(short answerId, String clientKey, boolean enabled) {
        PreparedAnswer answer = this.answerTable.getByIdAndName(answerId, clientKey);
        if (answer == null) {
            return false;
        }
        // The flag is isSimple, which isAnswerSelected reads back.
        answer.isSimple = enabled;
        markChanged(answer);
        return true;
    }

    public void setAnswerFlag(short answerId, String clientKey, byte flag) {
    }

    public void setAnswerDecimals(short answerId, String clientKey, byte decimals) {
    }

    public void setAnswerBorder(short answerId, String clientKey, byte border) {
    }

    public void setAnswerFont(short answerId, String clientKey, byte font) {
    }

    public void setAnswerCaptionStyle(short answerId, String clientKey, byte style) {
    }

    public void setAnswerCaptionAlign(short answerId, String clientKey, byte align) {
    }

    public void setAnswerValueMax(short answerId, String clientKey, float value) {
    }

    public void setAnswerRatio(short answerId, String clientKey, float ratio) {
    }

    public void setAnswerRatioB(short answerId, String clientKey, float ratio) {
    }

    public void setAnswerRatioC(short answerId, String clientKey, float ratio) {
    }

    public void setAnswerText(short answerId, String clientKey, String textKey) {
    }

    public void setAnswerGroupKey(byte group, byte key) {
    }

    /** Puts an answer into a radio button group; the error, or null. */
    public String setAnswerRadioGroup(short answerId, String clientKey, byte groupId) {
        // The error text goes back to the script as the result rather than being thrown.
        return "The question has no radio button groups.";
    }

    /** The value of the answers of the given kind, for the script. */
    public Object getAnswerKeyValue(byte kind) {
        return null;
    }

    /** The ids of the answers of the given kind, for the script. */
    public Object getAnswerIdValue(byte kind) {
        return null;
    }

    // ---- the question as the views read it (events.Model) ----

    @Override
    public int getIndex() {
        // getId returns the same value.
        return this.index;
    }

    /** The question's place among the cells of a shared page (ComplexComposite orders them by it). */
    @Override
    public int getDecimals() {
        // A null tagA gives 0; otherwise its value is unboxed.
        return this.question.tagA == null ? 0 : this.question.tagA;
    }

    /** The views send it as the complexIndex of their events: the position on the screen. */
    @Override
    public int getId() {
        return this.index;
    }

    @Override
    public String getTitle() {
        return this.title != null ? this.title : this.question.title;
    }

    @Override
    public String getQuestionText() {
        return this.question.text;
    }

    @Override
    public String getCaption() {
        return this.question.hint;
    }

    @Override
    public String getLabel() {
        return this.question.label;
    }

    @Override
    public Object getItem(int row) {
        // Null before the groups are split; after that, answerTable.getAt decides what happens for
        // rows out of range.
        return this.answerTable.secondGroup == null ? null : this.answerTable.getAt(row);
    }

    private AppSettings settings() {
        // Reads through services on every call, so it needs services set even though the
        // constructor allows null.
        return this.services.syncHelper;
    }

    private int textColor() {
        // Default black when there is no customization or it has no custom options.
        return this.styleSource == null || this.styleSource.customOptions == null ? Point2.DEFAULT_BLACK.color
                : this.styleSource.customOptions.getColor();
    }

    @Override
    public Point2 getTitleFont() {
        AppSettings settings = settings();
        // Each part the script set wins over the settings, and the colour falls back to textColor.
        // A script that only set the size to 3 gives the settings' label style, size 3 and the
        // text colour.
        return new Point2(this.questionTextFontStyle != null ? this.questionTextFontStyle.byteValue() : settings.labelFontStyle,
                this.questionTextFontSize != null ? this.questionTextFontSize.byteValue() : settings.labelFontSize,
                this.questionTextFontColor != null ? this.questionTextFontColor.intValue() : textColor());
    }

    @Override
    public Point2 getOkButtonFont() {
        AppSettings settings = settings();
        // Same pattern as getTitleFont, with the OK button's script fields and settings.
        return new Point2(this.okTextFontStyle != null ? this.okTextFontStyle.byteValue() : settings.okTextFontStyle,
                this.okTextFontSize != null ? this.okTextFontSize.byteValue() : settings.okTextFontSize,
                this.okTextFontColor != null ? this.okTextFontColor.intValue() : textColor());
    }

    @Override
    public Point2 getBackButtonFont() {
        AppSettings settings = settings();
        return new Point2(this.backTextFontStyle != null ? this.backTextFontStyle.byteValue() : settings.backTextFontStyle,
                this.backTextFontSize != null ? this.backTextFontSize.byteValue() : settings.backTextFontSize,
                this.backTextFontColor != null ? this.backTextFontColor.intValue() : textColor());
    }

    /** The font of the answers' texts. */
    @Override
    public Point2 getOrigin() {
        AppSettings settings = settings();
        // The style comes from the settings' itemStyle and the size from labelFontSize unless the
        // script set either; the colour is always textColor.
        return new Point2(this.answerTextFontStyle != null ? this.answerTextFontStyle.byteValue() : settings.itemStyle,
                this.answerTextFontSize != null ? this.answerTextFontSize.byteValue() : settings.labelFontSize, textColor());
    }

    @Override
    public byte getTitleAlignment() {
        return this.questionTextAlignment != null ? this.questionTextAlignment.byteValue() : settings().labelAlignment;
    }

    @Override
    public byte getAlignment() {
        return this.answerTextAlignment != null ? this.answerTextAlignment.byteValue() : settings().alignment;
    }

    @Override
    public boolean hasTextBackground() {
        return this.questionTextBgColor != null;
    }

    @Override
    public int getTextBackgroundColor() {
        // 0 when unset; check hasTextBackground first to tell that apart from a colour of 0.
        return this.questionTextBgColor != null ? this.questionTextBgColor.intValue() : 0;
    }

    @Override
    public boolean isFilled() {
        return this.backgroundColor != null;
    }

    @Override
    public int getBackgroundColor() {
        return this.backgroundColor != null ? this.backgroundColor.intValue() : 0;
    }

    @Override
    public byte getBackgroundType() {
        return this.backgroundStyle;
    }

    @Override
    public ValueProvider getValueProvider() {
        // getImageProvider, getValues and getPaintProvider all return this same provider.
        return this.styleSource == null ? null : this.styleSource.valueProvider;
    }

    @Override
    public ValueProvider getImageProvider() {
        return getValueProvider();
    }

    @Override
    public ValueProvider getValues() {
        return getValueProvider();
    }

    @Override
    public ValueProvider getPaintProvider() {
        return getValueProvider();
    }

    @Override
    public StyleState getStyle() {
        return this.styleSource == null ? null : this.styleSource.customOptions;
    }

    @Override
    public StyleState getStyleSettings() {
        return this.styleSource == null ? null : this.styleSource.styleSheet;
    }

    @Override
    public MetricsSource getMetrics() {
        return this.styleSource == null ? null : this.styleSource.resolver;
    }

    @Override
    public byte getHeaderSeparatorStyle() {
        return settings().headerSeparatorLinestyle;
    }

    @Override
    public byte getHeaderSeparatorWeight() {
        return settings().headerSeparatorLineweight;
    }

    @Override
    public boolean isHeaderSeparatorVisible() {
        // Visible only with a positive line weight.
        return settings().headerSeparatorLineweight > 0;
    }

    @Override
    public byte getFooterSeparatorWeight() {
        return settings().footerSeparatorLineweight;
    }

    @Override
    public boolean isFooterSeparatorVisible() {
        return settings().footerSeparatorLineweight > 0;
    }

    @Override
    public int getFooterSeparatorColor() {
        StyleState style = getStyle();
        return style == null ? 0 : style.getFooterSeparatorStyle();
    }

    @Override
    public Level getSound() {
        return this.soundLevel;
    }

    @Override
    public byte getFooterSeparatorStyle() {
        return 0;
    }

    @Override
    public double getRatio() {
        // The multiplicator is a percentage, so 125 gives 1.25.
        return settings().fontSizeMultiplicator / 100D;
    }

    @Override
    public boolean isVibrate() {
        return false;
    }

    @Override
    public boolean isScrollbarVisible() {
        return settings().scrollbarPersists;
    }

    @Override
    public boolean isAntialiased() {
        return settings().antialiased;
    }

    @Override
    public boolean isDithered() {
        return settings().dithered;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public Descriptor getShadow() {
        return settings().createDialogStyleA();
    }

    @Override
    public Descriptor getTypeface() {
        return settings().createDialogStyleB();
    }

    @Override
    public Point2 getOffset() {
        return settings().dialogPopupTitleStyle;
    }

    @Override
    public Point2 getScale() {
        return settings().dialogPopupEditTextStyle;
    }

    @Override
    public Point2 getBounds() {
        return settings().dialogPopupTextStyle;
    }

    /** No platform option is set by a question. */
    @Override
    public Object getProperty(int id) {
        return null;
    }

    /** A question keeps the orientation of the screen. */
    @Override
    public Object getOrientation(int id) {
        return null;
    }

    /** The question's type, which ScreenViewFactory builds the view for. */
    @Override
    public int getScreenType() {
        // Reads the question's type again, rather than using the cached questionType.
        return this.question.getType();
    }
}
