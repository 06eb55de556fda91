/*
 * Adapts a question's answers to the ItemListModel that a list screen queries by item index. The
 * per-index getters read answerTable.secondGroup and look up attributes through ScreenSearchHelper
 * with answersByKey, treating an index past the end as a missing item. Replies come in through
 * applyReply, which tracks changes, handles radio selections and checks numeric types before
 * passing the reply on. getReplies returns the answers to hand back. Invalid item definitions are
 * reported as AppException code 283 with severity 2 but stay in the list.
 */
package app.survey;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.error.AppException;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import app.survey.ui.AnswerManager;
import app.util3.StringUtils2;

import app.choice.ChoiceList;
import options.OptionItem;

import config.AnswerTypes;


import itemlist.ItemListModel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import app.screens.ScreenTypes;

import screen.ScreenSearchHelper;

import survey.validation.AnswerValidator;

/**
 * Survey screen item list backed by the answers of a question.
 */
public class SurveyItemList extends AnswerManager implements ItemListModel {

    public SurveyItemList(int questionIndex, boolean groupMode,
                          ServiceManager serviceMgr, AppConfig config,
                          CycleState eventState, Question question,
                          DataAccessManager networkMgr, SynevelQuestionState appState) {
        // All arguments go to AnswerManager unchanged; this class adds no state of its own.
        super(questionIndex, groupMode, serviceMgr, config,
              eventState, question, networkMgr, appState);
    }

    @Override
    public void onInit() {
        // Initialisation only clears the answers held by AnswerManager, with the flags true and
        // false.
        clearAnswers(true, false);
    }

    @Override
    public void onEnter() {
        // No special entry behavior
    }

    @Override
    public void onExit() {
        // No special exit behavior
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public boolean supportsMultiSelect() {
        return false;
    }

    @Override
    public boolean supportsReorder() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void onAnswerAdded(PreparedAnswer answer, boolean wasNew) {
        super.onAnswerAdded(answer, wasNew);
        // Every added answer is validated; only new answers can trigger automatic selection, and
        // only for question types that ScreenTypes marks as auto-selecting the first item.
        validateAnswer(answer);
        if (wasNew) {
            byte qType = questionType;
            if (ScreenTypes.autoSelectsFirst(qType)) {
                selectFirstAvailable();
            }
        }
    }

    /**
     * Reports (severity 2) a value of the answer that breaks the answer's constraint; the answer
     * stays in the list.
     */
    public void validateAnswer(PreparedAnswer answer) {
        String value = answer.getReplyText();
        // An empty reply text is not validated, so blank answers are never reported here.
        if (StringUtils2.isEmpty(value)) {
            return;
        }
        // A non-null result is the constraint message that the reply breaks; it becomes part of
        // the reported text.
        String constraint = AnswerValidator.validateAnswerConstraint(questionType, answer.valueCode, answer.answerText, value, null, false, false, true);
        if (constraint != null && errorHandler != null) {
            errorHandler.reportException(new AppException((short) 283, "The answer with answerId=" + answer.answerId
                    + ", clientKey=" + answer.clientKey + " does not define a valid item. " + constraint, null, (byte) 2));
        }
    }

    @Override
    public PreparedReply createReply(Answer answer) {
        return toReply(answer);
    }

    @Override
    public String[] getItemOptions(int index) {
        PreparedAnswer[] items = answerTable.secondGroup;
        // An index past the end gives a null item, which is passed on to splitParts along with the
        // item's column count.
        PreparedAnswer item = index >= items.length ? null : items[index];
        return ScreenSearchHelper.splitParts(item, getItemColumns(index), answersByKey);
    }

    @Override
    public PreparedAnswer[][] partitionEntries(Enumeration answerEnum) {
        // partitionAnswers returns three groups. Only the middle group is checked and sorted; the
        // first and third are returned as they came.
        PreparedAnswer[][] partitioned = partitionAnswers(answerEnum, null);
        PreparedAnswer[] items = partitioned[1];
        buildImages(items);
        for (int j = 0; j < items.length; j++) {
            PreparedAnswer answer = items[j];
            // A non-null errorDetail describes why the item is invalid. The item is reported but
            // kept.
            String errorDetail = AnswerTypes.checkItemDefinition(questionType, answer, answersByKey);
            if (errorDetail != null) {
                AppException logEntry = new AppException((short) 283, "The answer with answerId=" +
                                              answer.answerId + ", clientKey=" + answer.clientKey
                                              + " does not define a valid item. " + errorDetail,
                                              null, (byte) 2);
                errorHandler.reportException(logEntry);
            }
        }
        // Items are indexed before sorting, then indexed again afterwards, so the stored indices
        // match the sorted positions.
        indexAnswers(items);
        PreparedAnswer[] sorted = sortAnswers(items);
        indexAnswers(sorted);
        return new PreparedAnswer[][] {
            partitioned[0],
            sorted,
            partitioned[2]
        };
    }

    @Override
    public int getItemScale(int index) {
        PreparedAnswer[] items = answerTable.secondGroup;
        PreparedAnswer item = index >= items.length ? null : items[index];
        // Reads the same attribute 1 as getItemColumns but with a default of 5. A value outside 1
        // to 10 falls back to 5, so 12 gives 5 and 7 gives 7.
        int scale = ScreenSearchHelper.getIntAttribute(1, item, answersByKey, 5);
        return (scale >= 1 && scale <= 10) ? scale : 5;
    }

    @Override
    public byte getAnswerType(int index) {
        PreparedAnswer[] items = answerTable.secondGroup;
        PreparedAnswer answer = null;
        if (index < items.length) {
            answer = items[index];
        }
        if (answer == null) {
            // An index past the end reports type 0.
            return 0;
        }
        byte type = answer.valueCode;
        // Types 15 and 16 are reported as type 8
        return (type == 15 || type == 16) ? (byte) 8 : type;
    }

    @Override
    public byte getItemAlignment(int index) {
        PreparedAnswer[] items = answerTable.secondGroup;
        PreparedAnswer item = index >= items.length ? null : items[index];
        return ScreenSearchHelper.getOrientationMode(item, answersByKey);
    }

    @Override
    public String getItemText(int index) {
        PreparedAnswer[] items = answerTable.secondGroup;
        PreparedAnswer item = index >= items.length ? null : items[index];
        String text = ScreenSearchHelper.getDisplayText(item, answersByKey);
        return StringUtils2.isEmpty(text) ? "" : text;
    }

    @Override
    public void removeAnswer(short type, String name) throws Exception {
        // Only for question types that use radio groups: a type 37 answer that is the current pick
        // of its group is cleared from radioGroups before the answer is removed.
        if (ScreenTypes.usesRadioGroups(questionType)) {
            PreparedAnswer answer = answerTable.getByIdAndName(type, name);
            if (answer != null && answer.valueCode == 37 && radioGroups != null) {
                Byte radioGroupId = answer.subCodeC;
                Object current = radioGroups.get(radioGroupId);
                // The identity check keeps the group entry when another answer is now selected in
                // that group.
                if (current == answer) {
                    radioGroups.remove(radioGroupId);
                }
            }
        }
        // Removal itself always runs, whether or not a radio group entry was cleared.
        removeAnswer2(type, name);
    }

    @Override
    public PreparedReply[] getReplies() {
        Vector visible = new Vector();
        Enumeration allAnswers = answerTable.elements();
        while (allAnswers.hasMoreElements()) {
            PreparedAnswer answer = (PreparedAnswer) allAnswers.nextElement();
            byte type = answer.valueCode;
            boolean isRestricted = AnswerTypes.isRestrictedType(type);
            boolean isLocked = answer.isLocked;
            // Restricted types are returned only when locked, while every other type is always
            // returned; an unlocked restricted answer is the only case left out.
            if (isRestricted && isLocked) {
                visible.addElement(answer);
            } else if (!AnswerTypes.isRestrictedType(type)) {
                visible.addElement(answer);
            }
        }
        PreparedReply[] result;
        result = new PreparedReply[visible.size()];
        visible.copyInto(result);
        return result;
    }

    @Override
    public boolean isChoiceEnabled(byte optionValue) {
        PreparedAnswer option = findAnswer(primaryIndex, optionValue);
        // A missing option counts as enabled; a found option is enabled only when it has text.
        return option != null ? option.hasText() : true;
    }

    @Override
    public PreparedAnswer findNewestAnswer() {
        return getFirstAnswer();
    }

    @Override
    public boolean isItemHidden(int index) {
        PreparedAnswer[] items = answerTable.secondGroup;
        PreparedAnswer item = (index >= items.length) ? null : items[index];
        // An index past the end passes a null item to isNotNoFlag.
        return ScreenSearchHelper.isNotNoFlag(item, answersByKey);
    }

    @Override
    public boolean isComplete() {
        // Completion depends only on hasTimeRemaining, not on which answers are present.
        return hasTimeRemaining();
    }

    /**
     * A menu (5, 6) is left by the answer that is chosen; OK alone leaves it only as isComplete
     * allows, as it does a link or tile menu and a table that serves as a menu. The other list
     * questions may be left as they are.
     */
    @Override
    public boolean isLastVisible() {
        return !ScreenTypes.isMenuType(questionType) || isComplete();
    }

    @Override
    public int getItemColumns(int index) {
        PreparedAnswer[] items = answerTable.secondGroup;
        PreparedAnswer a = (index >= items.length) ? null : items[index];
        Hashtable table = answersByKey;
        // Defaults to one column, both for an index past the end and for an attribute outside 1 to
        // 10.
        int columns = 1;
        if (a != null) {
            int raw;
            raw = ScreenSearchHelper.getIntAttribute(1, a, table, 1);
            if (raw >= 1 && raw <= 10) {
                columns = raw;
            }
        }
        return columns;
    }

    @Override
    public ChoiceList[] getChoiceItems(int index) {
        // Only items of type 22 have choices; every other type, including an index past the end
        // (type 0), gives null.
        byte itemType = getAnswerType(index);
        if (itemType != 22) {
            return null;
        }
        PreparedAnswer[] items = answerTable.secondGroup;
        PreparedAnswer choiceSource = null;
        if (index < items.length) {
            choiceSource = items[index];
        }
        OptionItem[] options = ScreenSearchHelper.getChoices(choiceSource, answerTable.aliases);
        ChoiceList[] result = new ChoiceList[options.length];
        // A null customOptions throws a NullPointerException here instead of building items
        // without colours.
        Objects.requireNonNull(styleSource.customOptions);
        int bgColor = styleSource.customOptions.getBackgroundColor();
        int fgColor = styleSource.customOptions.getColor();
        for (int i = 0; i < options.length; i++) {
            String label = options[i].label;
            // Every choice gets the same background and text colour from the style source.
            result[i] = new ChoiceList(label, true, bgColor, fgColor);
        }
        return result;
    }

    @Override
    public boolean isItemLocked(int index) {
        PreparedAnswer[] items = answerTable.secondGroup;
        PreparedAnswer item = (index >= items.length) ? null : items[index];
        // An index past the end passes a null item to isYesFlag.
        return ScreenSearchHelper.isYesFlag(item, answersByKey);
    }

    @Override
    public void setAnswers(Answer[] answers) {
        // Answers are added to the current set rather than replacing it.
        addAnswers(answers);
    }

    @Override
    public void applyReply(PreparedReply messageBox) {
        // A null reply, or a reply whose key matches no answer, is ignored.
        if (messageBox == null) {
            return;
        }
        String itemId = messageBox.getKey();
        PreparedAnswer answer = answerTable.getByName(itemId);
        if (answer == null) {
            return;
        }
        byte itemType = answer.valueCode;
        // For change-tracked types, and only while eventState is notifying, an item is marked
        // changed when it goes from empty to filled or from filled to empty. Filled to filled, or
        // empty to empty, marks nothing.
        if (AnswerTypes.isChangeTracked(itemType) && eventState.isNotifying()) {
            boolean hasAnswerText = answer.hasText();
            boolean itemHasNoSelection = StringUtils2.isEmpty(messageBox.getReplyText());
            if (!hasAnswerText && !itemHasNoSelection) {
                changes.markChanged(itemId);
            } else if (hasAnswerText && itemHasNoSelection) {
                changes.markChanged(itemId);
            }
        }
        // Type 37 replies go to setRadioSelection and skip the general apply step.
        if (itemType == 37) {
            setRadioSelection(messageBox, answer);
            return;
        }
        // For types 18, 20 and 21 a non-empty reply must parse as an int. "12" is applied, while
        // "abc" is checked against the constraint, reported if it breaks it, and never applied.
        if (itemType == 18 || itemType == 20 || itemType == 21) {
            try {
                String replyStr = messageBox.getReplyText();
                boolean replyIsRaw = !StringUtils2.isEmpty(replyStr);
                if (replyIsRaw) {
                    // The parsed value is discarded; the parse only tests the format, and an empty
                    // reply skips it and is applied.
                    Integer.parseInt(replyStr);
                }
            } catch (NumberFormatException nfe) {
                String constraint = AnswerValidator.validateAnswerConstraint(questionType, itemType, answer.answerText, messageBox.getReplyText(), null, false, false, true);
                if (constraint != null) {
                    AppException error = new AppException((short) 283, "The answer with answerId=" +
                                                    answer.answerId + ", clientKey=" + answer.clientKey
                                                    + " does not define a valid item. " + constraint,
                                                    null, (byte) 2);
                    errorHandler.reportException(error);
                }
                return;
            }
            applyReply(answer, messageBox);
            return;
        }
        applyReply(answer, messageBox);
    }

    @Override
    public ChoiceList getTextInputItem(int index) {
        byte itemType = getAnswerType(index);
        // Only items of type 19 produce a text input; the answer name becomes its content.
        if (itemType != 19) {
            return null;
        }
        String content = getAnswerName(index);
        Objects.requireNonNull(styleSource.customOptions);
        int backgroundColor = styleSource.customOptions.getBackgroundColor();
        int foregroundColor = styleSource.customOptions.getColor();
        return new ChoiceList(content, true, backgroundColor, foregroundColor);
    }

    @Override
    public int[] getItemValues(int index) {
        PreparedAnswer[] items = answerTable.secondGroup;
        PreparedAnswer item = (index >= items.length) ? null : items[index];
        // The column count is passed to parseLevels along with the item.
        int response = getItemColumns(index);
        return ScreenSearchHelper.parseLevels(item, answersByKey, response);
    }

    @Override
    public void linkAnswer(PreparedAnswer current, PreparedReply updated) {
        // Linking applies the updated reply to the current answer through the same two-argument
        // applyReply used by the single-reply path.
        applyReply(current, updated);
    }
}
