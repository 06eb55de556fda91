/*
 * Adapts a list survey question to the calendar view's question interface: each answer with a date
 * value becomes an appointment whose id is its position, the view's change, date and action events
 * all report to the first answer, and the remaining getters either pass survey settings through or
 * return fixed values that turn off typed input, help, multi-select and view switching.
 */
package app.calendar;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.style.Point2;
import app.survey.SurveyItemList;
import calendar.Appointment;
import calendar.AppointmentList;
import navigation.CycleState;
import navigation.PreparedAnswer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The state of a calendar question (type 11, app.screen2.CalendarView): a list question whose
 * answers are its appointments, one a day, on the date of the answer's value in the calendar's
 * format (yyyy-MM-dd); the appointment's id is the answer's position, which the view hands back
 * as the entry of its events.
 */
public class CalendarQuestion extends SurveyItemList implements lorvemex.Question {

    /** The day the calendar shows; null for today. */
    public String selectedDateValue;

    public CalendarQuestion(int index, boolean multiple, ServiceManager services, AppConfig config, CycleState cycleState,
                            Question question, DataAccessManager dataAccessManager, SynevelQuestionState controllerState) {
        super(index, multiple, services, config, cycleState, question, dataAccessManager, controllerState);
    }

    @Override
    public AppointmentList getAppointments() {
        AppointmentList list = new AppointmentList();
        // A fresh format per call; its pattern must match the answers' values, and a value that
        // does not start with such a date is skipped.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < getCount(); i++) {
            // A position with no prepared answer yields a null value and parse then throws
            // NullPointerException; that and an unparsable value are both caught, so the ids can
            // have gaps, for example 0 and 2 when only answers 0 and 2 hold dates.
            try {
                // The loop index is both the appointment id and the answer position, so the view's
                // entry getters take the id directly as index.
                list.add(new Appointment(i, format.parse(getEntryValue(i)), null, true, getAnswerTextByIndex(i),
                        getBackgroundColor(i), isEnabled(), null, getAlignment(), null, null));
            } catch (ParseException | NullPointerException e) {
                // an answer without a date is no appointment
            }
        }
        return list;
    }

    @Override public String getEntryClientKey(int index) { return getAnswerKey(index); }
    @Override public short getEntryEventId(int index) { return getAnswerId(index); }
    @Override public byte getEntryEventType(int index) { return getEventType(index); }

    @Override
    public String getEntryValue(int index) {
        PreparedAnswer answer = answerAt(index);
        // The reply text is the value; a position with no prepared answer gives null.
        return answer == null ? null : answer.replyText;
    }

    /**
     * selectedDateValue is only kept here for the view; nothing in this class reads it back.
     */
    @Override public String getSelectedDateValue() { return selectedDateValue; }
    @Override public void setSelectedDateValue(String text) { selectedDateValue = text; }
    /**
     * The view mode comes from the question, and with switching off the next mode is always the
     * same one.
     */
    @Override public byte getViewMode() { return question.mode; }
    @Override public byte getNextViewMode() { return getViewMode(); }
    @Override public boolean isViewSwitchEnabled() { return false; }
    @Override public String getPeriodStart() { return null; }
    @Override public String getPeriodEnd() { return null; }
    /**
     * Style getters pass on the survey item's own values: origin as item style, title font as
     * title position and text style as text position.
     */
    @Override public Point2 getItemStyle() { return getOrigin(); }
    @Override public boolean isDesignMode() { return false; }
    @Override public boolean isScrollToCurrentTime() { return false; }
    @Override public boolean hasAdditionalNavigation() { return false; }
    @Override public String getAdditionalNavigationLabel() { return null; }
    /**
     * The day the user chose (the change event, with OK), a day outside the period (the date event)
     * and the additional navigation (the action event) give their date, in the format of the
     * answers' values, to the first answer; without answers there is none (-1).
     */
    @Override public short getActionEventId() { return getAnswerId(0); }
    @Override public String getActionClientKey() { return getAnswerKey(0); }
    /**
     * The date event is the only one checked against -1; the change and action ids are returned
     * even when they are -1.
     */
    @Override public boolean isDateEventEnabled() { return getAnswerId(0) != -1; }
    @Override public short getChangeEventId() { return getAnswerId(0); }
    @Override public String getChangeClientKey() { return getAnswerKey(0); }
    @Override public short getDateEventId() { return getAnswerId(0); }
    @Override public String getDateClientKey() { return getAnswerKey(0); }

    @Override public String getQuestionTitle() { return getTitle(); }
    @Override public byte getQuestionType() { return questionType; }
    @Override public short getQuestionNumber() { return question.number; }
    /**
     * The question's list position, narrowed to short, serves as page number.
     */
    @Override public short getPageNumber() { return (short) index; }
    @Override public byte getInputType() { return 0; }
    @Override public String getPlaceholder() { return getCaption(); }
    @Override public String getDefaultAnswer() { return null; }
    @Override public String getIconName() { return null; }
    @Override public boolean isMultiSelect() { return false; }
    @Override public boolean isSkippable() { return false; }
    @Override public boolean isReadOnly() { return false; }
    @Override public Point2 getTitlePosition() { return getTitleFont(); }
    @Override public Point2 getTextPosition() { return getTextStyle(); }
    /**
     * Typed input is ignored, matching input type 0 and the null default answer.
     */
    @Override public void setInput(String text) { }
    @Override public String getGroupName() { return null; }
    @Override public byte getLayoutType() { return 0; }
    @Override public String getHelpText() { return null; }
    @Override public boolean hasHelp() { return false; }
    @Override public short getNextQuestionNumber() { return -1; }
}
