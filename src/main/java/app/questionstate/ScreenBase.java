package app.questionstate;

import app.access.DataAccessManager;
import app.barcode2.BarcodeItem;
import app.device.DeviceState;
import app.device2.DeviceAnswerManager;
import app.dispatch.AppConfig;
import app.manager.ServiceManager;
import app.mapscreen.MapScreen;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.model.RecordSet;
import app.model3.TableScreen;
import app.net.AnswerTileModel;
import app.net.CookieRequest;
import app.query2.ReportExtractor;
import app.screen3.DefaultScreen;
import app.survey.SurveyItemList;
import app.survey2.QuestionnaireController;
import app.view.LocalView;
import app.view.RemoteView;
import navigation.CycleState;
import navigation.EntryTable;
import navigation.NavigationAnswer;
import navigation.PreparedAnswer;
import screens2.CompactScreen;
import survey.view.SurveyItem;
import ui.LabelledItem;

import java.util.Hashtable;

/**
 * The state of one question on the screen: its answers and replies, the selection and focus,
 * and the phase it is in. Each kind of question has its own subclass; create chooses it by the
 * question's type, which is also the type of the screen that shows it (ScreenViewFactory), so
 * that each view gets the model it reads.
 */
public abstract class ScreenBase {

    /** The position of the question on its screen. */
    public final int index;
    /** Whether the screen shows more than one question. */
    public final boolean multiple;
    public final ServiceManager services;
    public final AppConfig config;
    public final CycleState cycleState;
    public final Question question;
    public final DataAccessManager dataAccessManager;
    /** The controller state that shows the question; set again when the state is re-entered. */
    public SynevelQuestionState controllerState;
    public final byte questionType;

    /** The prepared answers by their key. */
    public final Hashtable answersByKey = new Hashtable();
    /** The prepared answers, by key, id and slot; the same table under both names. */
    public final EntryTable answerTable;
    public final EntryTable answers;
    /** The phase of the question: entering, showing, handling an event, leaving. */
    public final QuestionState phase = new QuestionState();
    /** The selected answer, if any. */
    public NavigationAnswer selection;
    /** The answer that has the focus, if any. */
    public PreparedAnswer focusedAnswer;
    public String title;
    /** The key of the answer whose name the screen asked for, cleared when the state is re-entered. */
    public String nameKey;
    public boolean enabled = true;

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
        this.questionType = question.getType();
        this.answerTable = new EntryTable(this, this.answersByKey);
        this.answers = this.answerTable;
    }

    /**
     * The state of the question with the given id, of the subclass that its type asks for;
     * answer list questions of every other type get a SurveyItemList.
     */
    public static ScreenBase create(int index, boolean multiple, ServiceManager services, AppConfig config,
                                    CycleState cycleState, short questionId, DataAccessManager dataAccessManager,
                                    SynevelQuestionState controllerState) {
        Question question = dataAccessManager.getSynevelById(questionId);
        switch (question.getType()) {
            case 3:
                return new RecordSet(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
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
            case 12:
                return new CookieRequest(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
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
            case 36:
            case 37:
                return new CompactScreen(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 40:
                return new ReportExtractor(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            case 45:
            case 46:
                return new AnswerTileModel(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
            default:
                return new SurveyItemList(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
        }
    }

    /** The type of the screen that shows this question: the question's own type. */
    public int getScreenType() {
        return this.questionType;
    }

    /** Whether the question is on the screen now, so that its views follow its changes. */
    public boolean isActive() {
        return this.phase.isNotifying();
    }

    /** A prepared answer was added; split tells whether it opens a group of its own. */
    public abstract void onAnswerAdded(PreparedAnswer answer, boolean split);

    /** Drops the selection, as a new round of the question starts without one. */
    public void resetSelection() {
        this.selection = null;
    }
}
