package app.dataaccess;

import android.view.View;
import android.widget.EditText;

import app.access.DataAccessManager;
import cipher.ActionResolver;
import app.client.ClientProxy;
import app.customization.CustomizationManager;
import app.customization.ImageProvider;
import app.dispatch.StartupDelegate;
import app.dispatch.TextBuilder;
import app.error.AppException;
import app.data.ChangeEvent;
import options.OptionItem;
import app.format.ValueFormatter;
import app.imagecodec.ColorUtils;
import app.layer.LayerInfo;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.MelVar;
import app.masterdata.Question;
import app.masterdata.Validation;
import app.menu.SynevelQuestionState;
import app.model3.TableScreen;
import app.questionstate.ScreenBase;
import app.registry.NamedValue;
import app.screen.AbstractScreen;
import app.screen.BaseScreen;
import app.screen.ScreenManager;
import app.screen.ShowDialogTask;
import app.serial.SerialCodec;
import app.sizing.RelativeSizeRules;
import app.table.TableState;
import app.ui.form.CheckBoxItemView;
import app.ui.form.ChoiceField;
import app.ui.form.MultiInputField;
import app.ui.form.SliderField;
import app.ui.item.MultiTextItem;
import app.ui3.RadioChoiceGroup;
import app.util2.ValueUtils;
import app.util3.StringUtils2;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.AutoSuggestEditText;

import config.AnswerTypes;

import dialog.QuestionDialog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

/**
 * Holds the per-question collaborators set by the constructor; question, state and runtime are
 * final, answerPool is not, and the inherited errorHandler and settings fields are shared by the
 * callbacks below.
 */
public class SynevelMelRunner extends MelFunctions {
    /**
     * Screen state that almost every callback reads or writes: the answers table, oldAnswers,
     * eventState for the context checks, and the changes record that is flagged during event
     * handling.
     */
    public final ScreenBase state;
    /**
     * Shared per-Synevel data access: its visited and bindings tables hold script variables,
     * tokens maps ids to string lists, and getSynevel().muid tags the AppExceptions reported here.
     */
    public final DataAccessManager runtime;
    /**
     * Source of the parameter byte arrays read by byteToName; it is public and not final, so it
     * can be replaced after construction.
     */
    public CycleState answerPool;
    /**
     * Question definition that supplies the scripts run here (enableBytes, altBytes, spareBytes,
     * validations) and the Answer definitions looked up by answerId in popScope, removeSlot,
     * defineMethod and defineClass.
     */
    public final Question question;

    /**
     * createDataAccess runs inside the super call, before any field of this object is set, so it
     * is static and works only from the runtime argument; a null runtime fails there with a
     * NullPointerException.
     */
    public SynevelMelRunner(ServiceManager errorDelegate, DataAccessManager runtime, ScreenBase state, Question question, CycleState answerPool) {
        super(errorDelegate,
                createDataAccess(runtime),
                runtime.localCipher);
        this.state = state;
        // Sets the inherited errorHandler to the service manager's delegate; the reportException
        // calls in this class go through it.
        this.errorHandler = errorDelegate.errorDelegate;
        this.runtime = runtime;
        this.answerPool = answerPool;
        this.question = question;
    }

    /**
     * Returns the MELDataAccessManager cached on the runtime, so all runners built on the same
     * DataAccessManager share one instance.
     */
    private static MELDataAccessManager createDataAccess(DataAccessManager runtime) {
        // Checked before the try, because the catch reads runtime.synevel and runtime.muid and
        // could not build its AppException from a null runtime.
        Objects.requireNonNull(runtime);
        try {
            // created on first use and reused afterwards
            if (runtime.melDataAccess == null) {
                runtime.melDataAccess = new MELDataAccessManager(runtime.environment, runtime.synevel, true);
            }
        } catch (Exception ex) {
            // A failure while building the manager is rethrown as AppException 263 with the
            // Synevel, the cause and the muid, so construction of the runner fails.
            throw new AppException((short) 263, runtime.synevel, ex, (byte) 3, new Integer(runtime.muid));
        }
        return runtime.melDataAccess;
    }

    /**
     * Guard used before running script bytes: an array that StringUtils2.isEmptyBytes treats as
     * empty means the question defines no such script.
     */
    public static boolean isPresent(byte[] eval) {
        return !StringUtils2.isEmptyBytes(eval);
    }

    /**
     * Compares the raw margin bytes with the boxMargins result: a slot counts as missing when the
     * caller gave a real value (anything but -1) and boxMargins returned null for it. For example
     * raw {4, -1, 9, 2} with result {4, null, null, 2} gives true because of slot 2, while slot 1
     * is skipped as -1. The second array must be at least as long as the first; every caller
     * passes four.
     */
    public final boolean hasMissingValue(byte[] argsToPutTogether, Byte[] togetherExtracted) {
        for (int i = 0; i < argsToPutTogether.length; i++) {
            if (argsToPutTogether[i] != -1 && togetherExtracted[i] == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the answer up by composite key; an unknown answer is ignored without a report. The
     * group mark is set only for answers that carry a group id in levelCode (written by
     * setSlotFlag) and have valueCode 33, while markStyle and marked are set on any found answer.
     */
    @Override
    public void markAnswer(short stackCharIdPart, String stringOfAnswer, byte markStyle) {
        final String wclienkey = PreparedReply.makeKey(stackCharIdPart, stringOfAnswer);
        final PreparedAnswer answer = this.state.answers.get(wclienkey);
        if (answer != null) {
            if (answer.levelCode != -1 && answer.valueCode == 33) {
                answer.setGroupMarked(true);
            }
            answer.markStyle = markStyle;
            answer.marked = true;
            this.state.markChanged(answer);
        }
    }

    /**
     * Sets levelA on an existing answer; an out-of-range id, a missing answer, or a change outside
     * onEnterAssignment is reported with code 466 and not thrown.
     */
    @Override
    public void setTypedField(short stackCharIdPart, String stringOfAnswer, byte horGroupId) {
        String error = null;
        PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
        if (answer != null) {
            // A byte is never above 127, so only -128 to -2 fail here; for example -1 passes and
            // -5 is reported.
            boolean isValidHorGroupId = (horGroupId >= ((byte) -1) && horGroupId <= 127) ? true : false;
            if (!isValidHorGroupId) {
                error = new String("Invalid horGroupId.");
            } else if ((answer.levelA == -1 || answer.levelA == horGroupId) || this.state.eventState.isOnEnterAssignment()) {
                answer.levelA = horGroupId;
            } else {
                error = new String("The horGroupId can only be changed in the MEL onEnterAssignment (currentValue=" + answer.levelA + ", providedValue=" + horGroupId + ").");
            }
        } else {
            error = new String("Could not find answer with given answerId & clientKey.");
        }
        if (!StringUtils2.isEmpty(error)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            errorHandler.reportException(new AppException((short) 466, "Failure on setHorGroupId(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", horGroupId=" + horGroupId + "): " + error, (byte) 2, synevelId));
        }
    }

    /**
     * Moves focus to the answer's composite key only on focusable screens; on others the call is
     * dropped without a report.
     */
    @Override
    public void setFieldRef(short stackCharIdPart, String stringOfAnswer) {
        if (this.state.isFocusable()) {
            this.state.setFocus(PreparedReply.makeKey(stackCharIdPart, stringOfAnswer));
        }
    }

    /**
     * Four optional attributes: a null argument leaves that attribute untouched. Each non-null one
     * is checked on its own, so valid ones are stored even when another fails, and all failure
     * texts are joined into a single report with code 465.
     */
    @Override
    public void setFourBytes(short stackCharIdPart, String stringOfAnswer, Byte horGroupItemPos, Byte horGroupItemWidth, Byte horGroupItemAlignment, Byte horGroupItemFillViewport) {
        final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
        boolean save = false;
        String[] errors = new String[0];
        // errors stays empty when the answer is missing, so an unknown answerId/clientKey produces
        // no report from this method.
        if (answer != null) {
            Vector errV = new Vector();
            if (horGroupItemPos != null) {
                // Accepts 1 through 15: 15 is stored, while 0 and 16 are reported.
                if (horGroupItemPos.byteValue() < 16 && horGroupItemPos.byteValue() >= 1) {
                    answer.levelC = horGroupItemPos;
                    save = true;
                } else {
                    errV.addElement(new String("Failure on attribute horGroupItemPos= " + horGroupItemPos.byteValue() + ". Only HorGroupItemPos values between 1 and 16 are allowed"));
                }
            }
            if (horGroupItemWidth != null) {
                // Width checks in order: below -2 is rejected; a negative width is rejected for
                // valueCode 18 and 22; a positive width is rejected for 23 and 24; everything
                // else, including zero, is stored. For example -1 with valueCode 22 is reported,
                // while -2 with valueCode 23 is stored.
                if (horGroupItemWidth.byteValue() < -2) {
                    errV.addElement(new String("Failure on attribute horGroupItemWidth= " + horGroupItemWidth.byteValue() + ". Only horGroupItemWidth values >= -1 are allowed"));
                } else if (horGroupItemWidth.byteValue() < 0 && (answer.valueCode == 18 || answer.valueCode == 22)) {
                    errV.addElement(new String("Failure on attribute horGroupItemWidth= " + horGroupItemWidth.byteValue() + " .A horizontal group answer with contraint=" + answer.valueCode + " only supports positive values for the attribute horGroupItemWidth."));
                } else if (horGroupItemWidth.byteValue() > 0 && (answer.valueCode == 23 || answer.valueCode == 24)) {
                    errV.addElement(new String("Failure on attribute horGroupItemWidth= " + horGroupItemWidth.byteValue() + " .A horizontal group answer with contraint=" + answer.valueCode + " only supports one of the allowed negative values (-1 or -2) for the attribute horGroupItemWidth."));
                } else {
                    answer.levelD = horGroupItemWidth;
                    save = true;
                }
            }
            if (horGroupItemAlignment != null) {
                if (CustomizationManager.isValidAlignment(horGroupItemAlignment)) {
                    answer.levelE = horGroupItemAlignment;
                    save = true;
                } else {
                    errV.addElement(new String("Failure on attribute horGroupItemAlignment= " + horGroupItemAlignment.byteValue() + ". Only values between 0 and 2 are allowed."));
                }
            }
            if (horGroupItemFillViewport != null) {
                byte valueCode = answer.valueCode;
                // Value codes that may use this attribute: 21, 35, 36 and 38, plus the ranges
                // 0..8, 13..18 and 25..29.
                boolean supported = (valueCode == 21
                        || valueCode == 38
                        || valueCode == 35
                        || valueCode == 36
                        || (valueCode >= 0 && valueCode <= 8)
                        || (valueCode >= 13 && valueCode <= 18)
                        || (valueCode >= 25 && valueCode <= 29));
                // The value itself must be 0, 1 or 2; an out-of-range value is reported without
                // looking at the valueCode.
                boolean supportsValue = (horGroupItemFillViewport >= 0 && horGroupItemFillViewport <= 2);
                if (supportsValue) {
                    // A value in range is stored only when the valueCode is in the list above and
                    // ValueFormatter.disallowsStretch returns false for the answer's type and
                    // valueCode; this check runs for 0, 1 and 2 alike.
                    if (supported && !ValueFormatter.disallowsStretch(answer.type, valueCode)) {
                        answer.levelF = horGroupItemFillViewport;
                        save = true;
                    } else {
                        errV.addElement(new String("Failure on attribute horGroupItemFillViewport= " + horGroupItemFillViewport.byteValue() + ". A horizontal group answer with contraint=" + answer.valueCode + " does not support the attribute value horGroupItemFillViewport with value STRETCHITEM."));
                    }
                } else {
                    errV.addElement(new String("Failure on attribute horGroupItemFillViewport= " + horGroupItemFillViewport.byteValue() + ". Only values between 0 and 2 are allowed."));
                }
            }
            // markChanged runs once however many attributes were stored, and not at all if each
            // one failed or was null.
            if (save) {
                this.state.markChanged(answer);
            }
            errors = StringUtils2.toStringArray(errV);
        }
        if (errors.length > 0) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            // Joins the failures with " | " and no separator after the last, so two errors a and b
            // give "a | b".
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < errors.length; i++) {
                buf.append(errors[i]);
                if (i + 1 != errors.length) {
                    buf.append(" | ");
                }
            }
            this.errorHandler.reportException(new AppException((short) 465, "Failure on setHorGroupItemAttributes(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", horGroupItemPos=" + horGroupItemPos + ", horGroupItemWidth=" + horGroupItemWidth + ", horGroupItemAlignment=" + horGroupItemAlignment + ", horGroupItemFillViewport=" + horGroupItemFillViewport + "): " + buf.toString(), (byte) 2, synevelId));
        }
    }

    /**
     * Passes the value straight to ScreenBase.setAnswerCaptionAlign; no range check is made here.
     */
    @Override
    public void setFieldByte(short stackCharIdPart, String stringOfAnswer, byte hAlignment) {
        state.setAnswerCaptionAlign(stackCharIdPart, stringOfAnswer, hAlignment);
    }

    /**
     * Takes effect only during onEnterAssignment; at any other time the call is ignored without a
     * report.
     */
    @Override
    public void bitwiseOpByte(byte changeFlags, byte modifiedFlags) {
        if (state.eventState.isOnEnterAssignment() == true) {
            state.setAnswerGroupKey(changeFlags, modifiedFlags);
        }
    }

    /**
     * Requests back navigation: applyNavigationState(false) sets backPending and clears okPending.
     */
    @Override
    public void opRecordEnd() {
        this.applyNavigationState(false);
    }

    @Override
    public void setIndexedByte(short stackCharIdPart, String stringOfAnswer, byte flags) {
        state.setAnswerFlag(stackCharIdPart, stringOfAnswer, flags);
    }

    /**
     * Stores a valid icon button style on the screen; an invalid value is reported with code 458,
     * and any exception inside, including one from the report itself, is rethrown as AppException
     * 458 with the cause.
     */
    @Override
    public void pushByteFlag(byte vAlignmentValue) {
        try {
            if (CustomizationManager.isValidIconButtonStyle(vAlignmentValue)) {
                this.state.iconButtonStyle = new Byte(vAlignmentValue);
            } else {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                errorHandler.reportException(new AppException((short) 458, "setIconButtonStyle(questionNum" + this.question.number + ") failed. Invalid iconButtonStyle value.", (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 458, "setIconButtonStyle(questionNum" + this.question.number + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    /**
     * Delivers a named value to the questions of the controller: allowed only during event
     * handling and with a non-empty name, otherwise AppException 399 is thrown. The NamedValue is
     * offered to the questions in array order through onBeforeLeave; questions that are themselves
     * in a screen value change are skipped. With no controllerState the call does nothing.
     */
    @Override
    public void storeVarValue(String varName, Object varValue) {
        if (!this.state.eventState.isEventHandling()) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 399, "QuestionNum: " + this.question.number + ", QuestionTitle: " + this.question.title + ": triggerExternalEvent can only be called within onScreenValueChange or onExternalEvent expressions", (byte) 3, synevelId);
        } else if (StringUtils2.isEmpty(varName)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 399, "QuestionNum: " + this.question.number + ", QuestionTitle: " + this.question.title + ": triggerExternalEvent must be called with an evtSrc identier String not empty and != null", (byte) 2, synevelId);
        } else {
            SynevelQuestionState state = this.state.controllerState;
            if (state != null) {
                NamedValue source = new NamedValue(varName, varValue);
                for (int i = 0, n = state.questions.length; i < n; i++) {
                    // Checked before every question, so once the value is marked resolved the
                    // remaining questions are not offered it, although the loop still runs to the
                    // end.
                    if (!source.resolved) {

                        if (!state.questions[i].eventState.isScreenValueChange()) {
                            state.questions[i].onBeforeLeave(source);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setFloatField(short stackCharIdPart, String stringOfAnswer, float hMargin) {
        state.setAnswerRatio(stackCharIdPart, stringOfAnswer, hMargin);
    }

    /**
     * Checks inputType 0..7, then its support for the question type and the answer's valueCode,
     * and stores inputFieldAction only when supported; each failure is reported with code 479
     * rather than thrown.
     */
    @Override
    public void setShortField(short stackCharIdPart, String stringOfAnswer, byte inputType) {
        boolean isValidInputType = (inputType >= 0 && inputType <= 7) ? true : false;
        String error = null;
        if (!isValidInputType) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setInputFieldAction(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", inputFieldAction=").append(inputType).append(") failed. Invalid value for inputFieldAction. ");
            errorHandler.reportException(new AppException((short) 479, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
            // Returns early, so an out-of-range value is reported once and no answer is looked up.
            return;
        }

        PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
        if (answer != null) {
            boolean isInputTypeSupported = false;
            byte questionType = this.state.questionType;

            // questionType 3 accepts any valid type except 5 whatever the valueCode; with
            // inputType 5 it falls into the next branch. For example questionType 3, inputType 5
            // and valueCode 1 is supported there, while valueCode 7 is not.
            if (questionType == 3 && inputType != 5) {
                isInputTypeSupported = true;
            } else if (questionType == 3 || questionType == 5 || questionType == 9 || questionType == 36) {
                // Per valueCode: 1, 3 and 4 take any input type; 7 excludes 5 and 6; 0, 2, 5 and
                // 17 exclude 5; any other valueCode leaves the flag false and is reported.
                switch (answer.valueCode) {
                    case 1:
                    case 3:
                    case 4:
                        isInputTypeSupported = true;
                        break;
                    case 7:
                        isInputTypeSupported = inputType != 5 && inputType != 6;
                        break;
                    case 0:
                    case 2:
                    case 5:
                    case 17:
                        isInputTypeSupported = inputType != 5;
                        break;
                    default:
                        break;
                }
            }
            if (isInputTypeSupported) {
                answer.inputFieldAction = inputType;
                state.markChanged(answer);
            } else {
                error = "setInputFieldAction(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", inputFieldAction=" + inputType + ") failed. The provided inputFieldAction value is not supported in questionType=" + state.questionType + " and constraint" + answer.valueCode + ".";
            }
        } else {
            error = "setInputFieldAction(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", inputFieldAction=" + inputType + ") failed. Question does not contain an answer with given answerId and clientKey. ";
        }
        if (!StringUtils2.isEmpty(error)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(error).append(" ");
            errorHandler.reportException(new AppException((short) 479, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * Valid types are 0 to 4; anything else is reported with code 437 and leaves soundLevel
     * unchanged.
     */
    @Override
    public void pushSmallInt(byte triggerForSound) {
        if (triggerForSound < 0 || triggerForSound > 4) {
            Integer mId = new Integer(this.runtime.getSynevel().muid);
            AppException appEx = new AppException((short) 437, "triggerNotificationSound(type=" + triggerForSound + "): The given type is not supported.", (byte) 2, mId);
            this.errorHandler.reportException(appEx);
        } else {
            this.state.soundLevel.level = triggerForSound;
            // During event handling the same level is also written into state.changes, so the
            // change is recorded there as well.
            if (this.state.eventState.isEventHandling()) {
                this.state.changes.level.level = triggerForSound;
            }
        }

    }

    /**
     * Sets the answer background colour as an int in displayCount and the style 0 or 1 in
     * flagCodeB. setIndexByte also writes flagCodeB as the spacer style, so whichever of the two
     * runs later wins.
     */
    @Override
    public void setNamedPair(short stackCharIdPart, String stringOfAnswer, String colorLevel, byte hBias) {
        try {
            // Both values are checked before the answer is looked up, so an invalid colour or a
            // style such as 2 is reported with code 456 even for an unknown answer.
            if (!ColorUtils.isValidHexColor(colorLevel) || !(hBias >= 0 && hBias <= 1)) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                errorHandler.reportException(new AppException((short) 456, "setAnswerBackground(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", bgColor=" + colorLevel + ", bgStyle=" + hBias + ") failed. Invalid bgColor/bgStyle value.", (byte) 2, synevelId));
            } else {
                Integer color = this.toColorInt(colorLevel);
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                boolean done = false;
                if (answer != null) {
                    answer.displayCount = color;
                    answer.flagCodeB = hBias;
                    this.state.markChanged(answer);
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    errorHandler.reportException(new AppException((short) 456, "setAnswerBgColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", bgColor=" + colorLevel + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 456, "setAnswerBackground(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", bgColor=" + colorLevel + ", bgStyle=" + hBias + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    /**
     * Passes the composite key so ScreenBase finds the answer by answerId and clientKey together.
     */
    @Override
    public void setRangeField(short stackCharIdPart, String stringOfAnswer, byte hMargin, byte hBias) {
        state.setRangeField(PreparedReply.makeKey(stackCharIdPart, stringOfAnswer), hMargin, hBias);
    }

    /**
     * Requests forward navigation: applyNavigationState(true) sets okPending and clears
     * backPending.
     */
    @Override
    public void opFlush() {
        this.applyNavigationState(true);
    }

    @Override
    public void setCharField(short stackCharIdPart, String stringOfAnswer, byte hAlignment) {
        state.setAnswerCaptionStyle(stackCharIdPart, stringOfAnswer, hAlignment);
    }

    /**
     * Stores a valid label font colour as an int in rowCount; an invalid colour or unknown answer
     * is reported with code 445, and unexpected exceptions are rethrown with the same code.
     */
    @Override
    public void setRefField(short stackCharIdPart, String stringOfAnswer, String colorTypeQ) {
        try {
            if (!ColorUtils.isValidHexColor(colorTypeQ)) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                errorHandler.reportException(new AppException((short) 445, "setLabelFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colorTypeQ + ") failed. Invalid fontColor value.", (byte) 2, synevelId));
            } else {
                Integer color = this.toColorInt(colorTypeQ);
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                boolean done = false;
                if (answer != null) {
                    answer.rowCount = color;
                    this.state.markChanged(answer);
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    errorHandler.reportException(new AppException((short) 445, "setLabelFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colorTypeQ + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 445, "setLabelFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colorTypeQ + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    @Override
    public void opCommit() {
        this.runtime.setVersion(-1, -1);
    }

    /**
     * Reads a script variable from runtime.visited: the MelVar is decrypted with the runtime
     * context, a cipher resolver is obtained for it, and its payload is turned back into an object
     * with the variable's salt. Returns null for a null name, an unknown name, or when no resolver
     * is found (reported with code 302); any exception is rethrown as AppException 301.
     */
    @Override
    public Object loadTable(String signedTableName) {
        DataAccessManager dataAccess = this.runtime;
        Object value = null;
        if (signedTableName != null) {
            try {
                // visited is cleared by pushInt and pushIntPair, so right after those calls every
                // lookup here returns null until entries are added again.
                MelVar variable = (MelVar) dataAccess.visited.get(signedTableName);
                if (variable != null) {
                    variable.decryptValue(dataAccess.context);
                    // The resolver is looked up from the variable itself with no extra key, while
                    // storeObject passes a fresh key when it builds a variable.
                    ActionResolver resolver = ServiceManager.resolveCipher(variable, null, dataAccess.environment.keys);
                    if (resolver == null) {
                        dataAccess.environment.errorDelegate.reportException(new AppException((short) 302, variable, (byte) 3, new Integer(dataAccess.muid)));
                    } else {
                        value = SerialCodec.secureBytesToObject(variable.payload, resolver, MelVar.KEY_HELPER, variable.salt);
                    }
                }
            } catch (Exception ex) {
                throw new AppException((short) 301, signedTableName, ex, (byte) 3, new Integer(dataAccess.muid));
            }
        }
        return value;
    }

    /**
     * Sets an answer's data by answerId alone: findById only supplies the clientKey, and the data
     * is then set by answerId plus that clientKey. A missing id and a false result from
     * setAnswerData are both reported with code 401; an exception is rethrown as AppException 401
     * with the question text appended.
     */
    @Override
    public void setBytesField(short stackCharIdPart, byte[] stringOfAnswer) {
        try {
            PreparedReply temp = this.state.answers.findById(stackCharIdPart);
            if (temp == null) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                StartupDelegate errorDelegate = errorHandler;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("setAnswerData(answerId=").append(stackCharIdPart).append(", data=").append(StringUtils2.bytesToText(stringOfAnswer)).append(") failed. Question does not contain an answer with given answerId. ").append(this.question.toString());
                errorDelegate.reportException(new AppException((short) 401, stringBuilder.toString(), null, (byte) 2, synevelId));
            } else if (!this.state.setAnswerData(stackCharIdPart, temp.clientKey, stringOfAnswer)) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                StartupDelegate errorDelegate = errorHandler;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("setAnswerData(answerId=").append(stackCharIdPart).append(", data=").append(StringUtils2.bytesToText(stringOfAnswer)).append(") failed. Question does not contain an answer with given answerId. ").append(this.question.toString());
                errorDelegate.reportException(new AppException((short) 401, stringBuilder.toString(), null, (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerData(answerId=").append(stackCharIdPart).append(", data=").append(StringUtils2.bytesToText(stringOfAnswer)).append(") failed. Question does not contain an answer with given answerId. ");
            throw new AppException((short) 401, TextBuilder.appendQuestion(this.question, stringBuilder), ex, (byte) 3, synevelId);
        }
    }

    /**
     * Stores a valid vertical alignment in subCodeB, while setSlotPair does the same for subCodeA.
     * The value is checked before the lookup, and both failures report code 476.
     */
    @Override
    public void setSignedField(short stackCharIdPart, String stringOfAnswer, byte widthCode) {
        if (CustomizationManager.isValidVerticalAlignment(widthCode)) {
            PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            boolean done = false;
            if (answer != null) {
                answer.subCodeB = widthCode;
                this.state.markChanged(answer);
                done = true;
            }
            if (!done) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                StartupDelegate errorDelegate = errorHandler;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("setLabelVerticalAlignment(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", vAlign=").append(widthCode).append(") failed. Question does not contain an answer with given answerId and clientKey. ");
                errorDelegate.reportException(new AppException((short) 476, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
            }
        } else {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StartupDelegate errorDelegate = errorHandler;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setLabelVerticalAlignment(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", vAlign=").append(widthCode).append(") failed. Invalid value for parameter verticalAlignment. ");
            errorDelegate.reportException(new AppException((short) 476, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * Starts a fresh variable scope: clears visited, sets ready, and records varSize as major with
     * minor -1; pushIntPair does the same but stores a given minor value.
     */
    @Override
    public void pushInt(int varSize) {
        DataAccessManager dataAccess = this.runtime;
        dataAccess.visited.clear();
        dataAccess.ready = true;
        dataAccess.major = varSize;
        dataAccess.minor = -1;
    }

    @Override
    public void setBytesRef(short stackCharIdPart, String stringOfAnswer, byte[] dataG) {
        try {
            if (!this.state.setAnswerData(stackCharIdPart, stringOfAnswer, dataG)) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                StartupDelegate errorDelegate = errorHandler;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("setAnswerDataByClientKey(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", data=").append(StringUtils2.bytesToText(dataG)).append(") failed. Question does not contain an answer with given answerId and clientKey. ").append(this.question.toString());
                errorDelegate.reportException(new AppException((short) 401, stringBuilder.toString(), null, (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerDataByClientKey(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", data=").append(StringUtils2.bytesToText(dataG)).append(") failed. Question does not contain an answer with given answerId and clientKey. ");
            throw new AppException((short) 401, TextBuilder.appendQuestion(this.question, stringBuilder), ex, (byte) 3, synevelId);
        }
    }

    @Override
    public void pushIntPair(int counter, int timerEventId) {
        DataAccessManager dataAccess = this.runtime;
        dataAccess.visited.clear();
        dataAccess.ready = true;
        dataAccess.major = counter;
        dataAccess.minor = timerEventId;
    }

    /**
     * Marks the current event consumed when its name equals selectableType; a different or absent
     * current event is left alone without a report. Outside event handling or with an empty name
     * it throws AppException 400.
     */
    @Override
    public void releaseVar(String selectableType) {
        if (!this.state.eventState.isEventHandling()) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 400, "QuestionNum: " + this.question.number + ", QuestionTitle: " + this.question.title + ": consumeExternalEvent can only be called within onExternalEvent expressions", (byte) 2, synevelId);
        } else if (StringUtils2.isEmpty(selectableType)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 400, "QuestionNum: " + this.question.number + ", QuestionTitle: " + this.question.title + ": consumeExternalEvent must be called with an evtSrc identier String not empty and != null", (byte) 2, synevelId);
        } else {
            NamedValue var = this.state.currentEvent;
            if (var != null) {
                if (StringUtils2.isEqual(selectableType, var.name)) {
                    this.state.currentEvent.resolved = true;
                }

            }
        }
    }

    /**
     * Picks a parameter entry by the low six bits of d, so an index from 0 to 63 even for a
     * negative d, and uses bit 0x40 to choose the conversion: set means StringUtils2.decodeString,
     * clear means the runtime cipher with a key derived from runtime.key. For example 0x45 reads
     * paramValues[5] through decodeString, and 0x05 reads the same entry through the cipher.
     */
    @Override
    public String byteToName(byte d) {
        byte[] obfuscatedString = this.answerPool.paramValues[d & 0x3f];
        String plainText;
        if ((d & 0x40) != 0) {
            plainText = StringUtils2.decodeString(obfuscatedString);
        } else {
            // The derived key is rebuilt from runtime.key and the fixed byte on every call;
            // nothing is cached between calls.
            byte[] skey = StringUtils2.deriveKey(this.runtime.key, (byte) 112);
            plainText = this.runtime.cipher.transformToString(obfuscatedString, skey);
        }
        return plainText;
    }

    @Override
    public void setWideField(short stackCharIdPart, String stringOfAnswer, byte width) {
        state.setAnswerBorder(stackCharIdPart, stringOfAnswer, width);
    }

    /**
     * Reports code 459 when ScreenBase.setAnswerEnabled returns false; exceptions are rethrown
     * with the same code.
     */
    @Override
    public void setBoolField(short stackCharIdPart, String stringOfAnswer, boolean resultMelProcedure) {
        try {
            if (!this.state.setAnswerEnabled(stackCharIdPart, stringOfAnswer, resultMelProcedure)) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                errorHandler.reportException(new AppException((short) 459, "setAnswerEnabled(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", enabled=" + resultMelProcedure + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 459, "setAnswerEnabled(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", enabled=" + resultMelProcedure + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    @Override
    public Object readMarkerValue() {
        return state.readMarkerValue();
    }

    /**
     * Applies two pairs to one answer through the same composite key: the first pair through
     * setRangeField, then the second through setPartPair.
     */
    @Override
    public void setQuadField(short stackCharIdPart, String stringOfAnswer, byte ltPartPal, byte lbBand, byte ltBas, byte ltWarmProjectDir) {
        String wclienkey = PreparedReply.makeKey(stackCharIdPart, stringOfAnswer);
        this.state.setRangeField(wclienkey, ltPartPal, lbBand);
        this.state.setPartPair(wclienkey, ltBas, ltWarmProjectDir);
    }

    @Override
    public void pushRef(String varName) {
        state.pushRef(true, varName);
    }

    @Override
    public Object readUnit() {
        return this.state.readUnit();
    }

    /**
     * Resolves the clientKey from the reply found by answerId, then writes minLength and records
     * the change; an unknown id or answer is ignored without a report. setMaskedField writes the
     * same field when the clientKey is already known.
     */
    @Override
    public void setByteAt(short emailA, byte jobPositionFlag) {
        PreparedReply temp = this.state.answers.findById(emailA);
        if (temp != null) {
            String wclienkey = PreparedReply.makeKey(emailA, temp.clientKey);
            PreparedAnswer answer = this.state.answers.get(wclienkey);
            if (answer != null) {
                answer.minLength = jobPositionFlag;
                this.state.markChanged(answer);
            }
        }
    }

    /**
     * Sets the OK text font style and size, each only when valid; invalid values are dropped
     * without a report. During event handling each stored value also raises changes.okTextChanged.
     */
    @Override
    public void swapBytes(byte changeFlags, byte modifiedFlags) {
        ScreenBase state = this.state;
        if (CustomizationManager.isValidFontStyle(changeFlags)) {
            state.okTextFontStyle = new Byte(changeFlags);
            if (state.eventState.isEventHandling()) {
                state.changes.okTextChanged = true;
            }
        }
        if (CustomizationManager.isValidFontSize(modifiedFlags)) {
            state.okTextFontSize = new Byte(modifiedFlags);
            if (state.eventState.isEventHandling()) {
                state.changes.okTextChanged = true;
            }
        }
    }

    @Override
    public void opPause() {
        this.settings.paused = true;
    }

    @Override
    public Object readEmpty() {
        return this.state.readEmpty();
    }

    @Override
    public void pushLong(long dbId) {
        // The event id is kept both locally and by the event processor, which drops the answers
        // of ids that it does not track, so removeLong has to undo both.
        Long key = new Long(dbId);
        // The Long is both key and value, so answerIndexes works as a set of tracked ids and a
        // repeated id simply replaces itself.
        this.state.answerIndexes.put(key, key);
        this.state.services.propProxy.trackRequest(dbId);
    }

    /**
     * Writes minLength by composite key without a range check; an unknown answer is ignored
     * without a report.
     */
    @Override
    public void setMaskedField(short stackCharIdPart, String stringOfAnswer, byte hBias) {
        final String wclienkey = PreparedReply.makeKey(stackCharIdPart, stringOfAnswer);
        final PreparedAnswer answer = this.state.answers.get(wclienkey);
        if (answer != null) {
            answer.minLength = hBias;
            state.markChanged(answer);
        }
    }

    /**
     * Stores the OK text colour without raising changes.okTextChanged, unlike swapBytes; an
     * invalid colour is reported with code 444.
     */
    @Override
    public void pushLabel(String colors) {
        if (ColorUtils.isValidHexColor(colors)) {
            this.state.okTextFontColor = this.toColorInt(colors);
        } else {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StartupDelegate errorDelegate = errorHandler;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setOkTextFontColor(fontColor=").append(colors).append(") failed. Invalid fontColor value. ");
            errorDelegate.reportException(new AppException((short) 444, TextBuilder.appendQuestion(this.question, stringBuilder), (byte) 2, synevelId));
        }
    }

    @Override
    public void opReset() {
        this.settings.verified = true;
    }

    @Override
    public Object readNothing() {
        return this.state.readNothing();
    }

    /**
     * Applies answer margins in top, right, bottom, left order to optionCodeA..D. Valid sides are
     * stored even if others are rejected; a missing answer is ignored, but rejected values are
     * still reported with code 473 because that check does not depend on the answer.
     */
    @Override
    public void setPackedFields(short stackCharIdPart, String stringOfAnswer, byte ltUdbXdg, byte ltSdgRightB, byte ltNdgBottomC, byte leftMargin) {
        Byte[] tmp = this.boxMargins(ltUdbXdg, ltSdgRightB, ltNdgBottomC, leftMargin);
        PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
        if (answer != null) {
            boolean save = false;
            if (tmp[0] != null) {
                answer.optionCodeA = tmp[0];
                save = true;
            }
            if (tmp[1] != null) {
                answer.optionCodeB = tmp[1];
                save = true;
            }
            if (tmp[2] != null) {
                answer.optionCodeC = tmp[2];
                save = true;
            }
            if (tmp[3] != null) {
                answer.optionCodeD = tmp[3];
                save = true;
            }
            if (save) {
                this.state.markChanged(answer);
            }
        }
        if (this.hasMissingValue(new byte[]{ltUdbXdg, ltSdgRightB, ltNdgBottomC, leftMargin}, tmp)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            this.errorHandler.reportException(new AppException((short) 473, "setAnswerMargin(top=" + ltUdbXdg + ", right=" + ltSdgRightB + ", bottom=" + ltNdgBottomC + ", left=" + leftMargin + ") for answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + " failed. Invalid margin value.", (byte) 2, synevelId));
        }
    }

    /**
     * An empty key is ignored; acta is passed on as given.
     */
    @Override
    public void setPair(String theQ, String acta) {
        if (StringUtils2.isEmpty(theQ)) {
            return;
        }
        this.state.putReply(theQ, acta);
    }

    @Override
    public void opHalt() {
        this.settings.ready = true;
    }

    @Override
    public Object readVoid() {
        return this.state.readVoid();
    }

    /**
     * Removes the answer for answerId through its definition's clientKey, with failures reported
     * by setTextField; an id without a definition does nothing.
     */
    @Override
    public void popScope(short termA) {
        Answer definition = this.question.getAnswer(termA);
        if (definition != null) {
            this.setTextField(termA, definition.clientKey);
        }

    }

    @Override
    public void setFloatRef(short stackCharIdPart, String stringOfAnswer, float vMargin) {
        state.setAnswerRatioB(stackCharIdPart, stringOfAnswer, vMargin);
    }

    /**
     * Question background: the colour must be valid and the style 0 or 1, otherwise code 449 is
     * reported and nothing changes; during event handling a stored change raises
     * backgroundChanged.
     */
    @Override
    public void setByteRef(String colorTypeQ, byte hAlignment) {
        if (!ColorUtils.isValidHexColor(colorTypeQ) || !(hAlignment >= 0 && hAlignment <= 1)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            errorHandler.reportException(new AppException((short) 449, "setQuestionBackgroundColor(backgroundColor" + "=" + colorTypeQ + ", bgStyle=" + hAlignment + ") failed. Invalid backgroundColor/bgStyle value.", (byte) 2, synevelId));
        } else {
            ScreenBase state = this.state;
            state.backgroundColor = this.toColorInt(colorTypeQ);
            state.backgroundStyle = hAlignment;
            if (state.eventState.isEventHandling()) {
                state.changes.backgroundChanged = true;
            }
        }
    }

    @Override
    public void removeLong(long sourceItemCyclic) {
        ScreenBase state = this.state;
        // A new Long with the same value matches the key stored by pushLong, since Long equality
        // is by value.
        state.answerIndexes.remove(new Long(sourceItemCyclic));
        // The event is always removed from the local table, but the event processor is updated
        // only while the state is not disposed.
        if (!state.disposed) {
            state.services.propProxy.untrackRequest(sourceItemCyclic);
        }
    }

    @Override
    public Object readEnd() {
        return this.state.readEnd();
    }

    /**
     * Removal failures are reported with code 396 and the script goes on; setNamedSlot, which
     * removes by composite key, throws instead.
     */
    @Override
    public void setTextField(short sX, String aFirst) {
        try {
            this.state.removeAnswer(sX, aFirst);
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            errorHandler.reportException(new AppException((short) 396, "" + sX + "/" + aFirst, ex, (byte) 2, synevelId));
        }

    }

    @Override
    public void setFloatPair(short sX, String aFirst, float aSecond) {
        this.state.setAnswerValueMax(sX, aFirst, aSecond);
    }

    /**
     * Sets the question margin and the applied margin of each valid side to the same value;
     * rejected sides keep both old values and are reported with code 452.
     */
    @Override
    public void pushQuad(byte aFirst, byte aSecond, byte aThird, byte aFourth) {
        Byte[] tmp = this.boxMargins(aFirst, aSecond, aThird, aFourth);
        ScreenBase state = this.state;
        if (tmp[0] != null) {
            state.marginTop = tmp[0];
            state.appliedMarginTop = tmp[0];
        }
        if (tmp[1] != null) {
            state.marginRight = tmp[1];
            state.appliedMarginRight = tmp[1];
        }
        if (tmp[2] != null) {
            state.marginBottom = tmp[2];
            state.appliedMarginBottom = tmp[2];
        }
        if (tmp[3] != null) {
            state.marginLeft = tmp[3];
            state.appliedMarginLeft = tmp[3];
        }
        if (this.hasMissingValue(new byte[]{aFirst, aSecond, aThird, aFourth}, tmp)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            this.errorHandler.reportException(new AppException((short) 452, "setQuestionMargin(top=" + aFirst + ", right=" + aSecond + ", bottom=" + aThird + ", left=" + aFourth + ") failed. Invalid margin value.", (byte) 2, synevelId));
        }
    }

    @Override
    public void opRecall() {
        this.settings.dirty = true;
    }

    @Override
    public Object readAtIndex(byte ssRightB) {
        return this.state.getAnswerKeyValue(ssRightB);
    }

    /**
     * Row removal failures are reported with code 403 and not thrown.
     */
    @Override
    public void pushVarName(String selectableId) {
        try {
            this.state.removeRow(selectableId);
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            errorHandler.reportException(new AppException((short) 403, "" + selectableId, ex, (byte) 2, synevelId));
        }

    }

    /**
     * A missing answer is raised as a plain Exception inside the try so it takes the same path as
     * other failures: its message becomes the tail of the code 489 report, and nothing is
     * rethrown.
     */
    @Override
    public void setFlagField(short stackCharIdPart, String stringOfAnswer, boolean unitA) {
        try {
            final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            if (answer == null) {
                throw new Exception("Question does not contain an answer with given answerId and clientKey.");
            } else {
                answer.newTileColumn = unitA;
                this.state.markChanged(answer);
            }
        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerNewTileColumn(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", newTileColumn=").append(unitA).append(") failed. ").append(ex.getMessage());
            errorHandler.reportException(new AppException((short) 489, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * Sets question padding per valid side; unlike pushQuad there is no applied copy. Rejected
     * sides are reported with code 469.
     */
    @Override
    public void storeQuad(byte aFirst, byte aSecond, byte aThird, byte aFourth) {
        Byte[] tmp = this.boxMargins(aFirst, aSecond, aThird, aFourth);
        ScreenBase state = this.state;
        if (tmp[0] != null) {
            state.paddingTop = tmp[0];
        }
        if (tmp[1] != null) {
            state.paddingRight = tmp[1];
        }
        if (tmp[2] != null) {
            state.paddingBottom = tmp[2];
        }
        if (tmp[3] != null) {
            state.paddingLeft = tmp[3];
        }
        if (this.hasMissingValue(new byte[]{aFirst, aSecond, aThird, aFourth}, tmp)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            this.errorHandler.reportException(new AppException((short) 469, "setQuestionPadding(top=" + aFirst + ", right=" + aSecond + ", bottom=" + aThird + ", left=" + aFourth + ") failed. Invalid padding value.", (byte) 2, synevelId));
        }
    }

    @Override
    public Object readBlock(byte ssRightB) {
        return this.state.getAnswerIdValue(ssRightB);
    }

    /**
     * Keeps, per id, a list of strings without duplicates: the list is created on first use and a
     * string is added only when not already present. For example checkLong(7, "a") twice and then
     * checkLong(7, "b") leave [a, b] under 7.
     */
    @Override
    public void checkLong(long errCode, String changed) {
        DataAccessManager dataAccess = this.runtime;
        Long key = new Long(errCode);
        Vector tokens = (Vector) dataAccess.tokens.get(key);
        if (tokens == null) {
            tokens = new Vector();
            dataAccess.tokens.put(key, tokens);
        }
        if (!tokens.contains(changed)) {
            tokens.add(changed);
        }
    }

    /**
     * Same pattern as setFlagField, writing newTileRow and reporting code 488.
     */
    @Override
    public void setEnabled(short stackCharIdPart, String stringOfAnswer, boolean mandatory) {
        try {
            final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            if (answer == null) {
                throw new Exception("Question does not contain an answer with given answerId and clientKey.");
            } else {
                answer.newTileRow = mandatory;
                this.state.markChanged(answer);
            }
        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerNewTileRow(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", newTileRow=").append(mandatory).append(") failed. ").append(ex.getMessage());
            errorHandler.reportException(new AppException((short) 488, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * Question text alignment, stored only when valid and otherwise ignored without a report;
     * raises questionTextChanged during event handling.
     */
    @Override
    public void popByte(byte maxU) {
        ScreenBase state = this.state;
        if (CustomizationManager.isValidAlignment(maxU)) {
            state.questionTextAlignment = new Byte(maxU);
            if (state.eventState.isEventHandling()) {
                state.changes.questionTextChanged = true;
            }
        }
    }

    @Override
    public void resetState() {
        this.settings.enabled = true;
    }

    /**
     * Answer padding in top, right, bottom, left order into extraOptionA..D, with the same rules
     * as setPackedFields and report code 474.
     */
    @Override
    public void setQuadRef(short stackCharIdPart, String stringOfAnswer, byte ltPartPal, byte lbBand, byte ltBas, byte ltWarmProjectDir) {
        Byte[] tmp = this.boxMargins(ltPartPal, lbBand, ltBas, ltWarmProjectDir);
        PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
        if (answer != null) {
            boolean save = false;
            if (tmp[0] != null) {
                answer.extraOptionA = tmp[0];
                save = true;
            }
            if (tmp[1] != null) {
                answer.extraOptionB = tmp[1];
                save = true;
            }
            if (tmp[2] != null) {
                answer.extraOptionC = tmp[2];
                save = true;
            }
            if (tmp[3] != null) {
                answer.extraOptionD = tmp[3];
                save = true;
            }
            if (save) {
                this.state.markChanged(answer);
            }
        }
        if (this.hasMissingValue(new byte[]{ltPartPal, lbBand, ltBas, ltWarmProjectDir}, tmp)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            this.errorHandler.reportException(new AppException((short) 474, "setAnswerPadding(top=" + ltPartPal + ", right=" + lbBand + ", bottom=" + ltBas + ", left=" + ltWarmProjectDir + ") for answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + " failed. Invalid padding value.", (byte) 2, synevelId));
        }
    }

    /**
     * Question text background colour; no changes flag is raised, and an invalid value is reported
     * with code 457.
     */
    @Override
    public void pushText(String bx) {
        if (ColorUtils.isValidHexColor(bx)) {
            this.state.questionTextBgColor = this.toColorInt(bx);
        } else {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            errorHandler.reportException(new AppException((short) 457, "setQuestionTextBgColor(bgColor" + "=" + bx + ") failed. Invalid bgColor value.", (byte) 2, synevelId));
        }
    }

    /**
     * Stores a script variable in runtime.bindings, replacing any earlier value of that name. The
     * name must be non-empty and at most 192 characters; the MelVar is built with the muid,
     * context, the Synevel mode, a fresh key and the clock's current time.
     */
    @Override
    public void storeObject(String varName, Object varVal) {
        DataAccessManager dataAccess = this.runtime;
        try {
            if (StringUtils2.isEmpty(varName) || varName.length() > 192) {
                // This throw is inside the try, so the caller receives the catch's AppException
                // 300, which carries varVal and wraps this one.
                throw new AppException((short) 300, varName, null, (byte) 3, new Integer(dataAccess.muid));
            }
            byte[] key = dataAccess.environment.currentTimeBytes();
            ServiceManager environment = dataAccess.environment;
            // The resolver is chosen from the Synevel and the key from currentTimeBytes, and the
            // same key goes into the MelVar, so each store can use a different key.
            ActionResolver actionCipher = ServiceManager.resolveCipher(dataAccess.synevel, key, environment.keys);
            MelVar melVar = new MelVar(dataAccess.muid, varName, varVal, dataAccess.context, actionCipher, (short) 0, dataAccess.synevel.mode, key, dataAccess.clock.now());
            dataAccess.bindings.put(varName, melVar);
        } catch (Exception ex) {
            throw new AppException((short) 300, varVal, ex, (byte) 3, new Integer(dataAccess.muid));
        }
    }

    /**
     * An empty version is returned as null, so scripts get one value for both cases.
     */
    @Override
    public String readVersion() {
        return StringUtils2.isEmpty(this.state.version) ? null : this.state.version;
    }

    /**
     * Stores a non-empty sessionName; an empty value is thrown as AppException 436 with the inner
     * message appended and no cause attached.
     */
    @Override
    public void pushMarker(String theQ) {
        try {
            if (StringUtils2.isEmpty(theQ)) {
                throw new Exception("The provided source is not a valid file path.");
            }
            this.settings.sessionName = theQ;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 436, "Error on setting restore flag for source " + theQ + "(" + ex.getMessage() + ")", (byte) 2, synevelId);
        }

    }

    /**
     * trend must be 0 to 5; a missing answer or an out-of-range value is thrown locally and ends
     * in a code 486 report, not a thrown exception. The lookup comes first, so an unknown answer
     * is reported even for a valid value.
     */
    @Override
    public void setPairByte(short stackCharIdPart, String stringOfAnswer, byte bl) {
        try {
            final PreparedAnswer answer = state.answers.find(stackCharIdPart, stringOfAnswer);
            if (answer == null) {
                throw new Exception("Question does not contain an answer with given answerId and clientKey.");
            }

            final boolean validValue = (bl >= 0 && bl <= 5);
            if (!validValue) {
                throw new Exception("Invalid value for trend attribute (value must be between 0 and 5)");
            }

            answer.trend = bl;
            this.state.markChanged(answer);

        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerTrend(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", trend=").append(bl).append(") failed. ").append(ex.getMessage());
            errorHandler.reportException(new AppException((short) 486, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * Sets relative width and height. With questionType 38 the answer needs valueCode 86 or 87;
     * with any other type the question must be 45 or 46, whatever the valueCode. Failures are
     * reported with code 481.
     */
    @Override
    public void setPairField(short stackCharIdPart, String stringOfAnswer, byte pack, byte pick) {
        String error = null;
        final PreparedAnswer answer = state.answers.find(stackCharIdPart, stringOfAnswer);
        if (answer != null) {
            byte questionType = state.questionType;
            boolean supported = questionType != 38
                    ? (questionType == 45 || questionType == 46)
                    : (answer.valueCode == 86 || answer.valueCode == 87);
            if (supported) {
                // Negative arguments mean "not given" and reach the validator as null; for example
                // pack 3 and pick -1 validate (valueCode, 3, null) and, if accepted, set only
                // relativeWidth.
                String isError = RelativeSizeRules.validate(answer.valueCode,
                        (pack >= 0) ? Byte.valueOf(pack) : null,
                        (pick >= 0) ? Byte.valueOf(pick) : null);
                if (!StringUtils2.isEmpty(isError)) {
                    error = "setAnswerRelativeSize(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", relativeWidth=" + pack + ", relativeHeight=" + pick + ") failed. " + isError;
                } else {
                    // Only values 0 to 5 are written, and markChanged runs once per written value.
                    if (pack >= 0 && pack <= 5) {
                        answer.relativeWidth = pack;
                        state.markChanged(answer);
                    }
                    if (pick >= 0 && pick <= 5) {
                        answer.relativeHeight = pick;
                        state.markChanged(answer);
                    }
                }
            } else {
                error = "setAnswerRelativeSize(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", relativeWidth=" + pack + ", relativeHeight=" + pick + ") failed. The relativeWidth and relativeHeight attributes are not supported for answers with constraint=" + answer.valueCode + ".";
            }

        } else {
            error = "setAnswerRelativeSize(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", relativeWidth=" + pack + ", relativeHeight=" + pick + ") failed. Question does not contain an answer with given answerId and clientKey. ";
        }

        if (!StringUtils2.isEmpty(error)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(error).append(" ");
            errorHandler.reportException(new AppException((short) 481, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * Question text font style and size, each stored only when valid, raising questionTextChanged
     * during event handling.
     */
    @Override
    public void pushBoolFlag(byte simpleclientkey, byte flag) {
        ScreenBase state = this.state;
        if (CustomizationManager.isValidFontStyle(simpleclientkey)) {
            state.questionTextFontStyle = new Byte(simpleclientkey);
            if (state.eventState.isEventHandling()) {
                state.changes.questionTextChanged = true;
            }
        }
        if (CustomizationManager.isValidFontSize(flag)) {
            state.questionTextFontSize = new Byte(flag);
            if (state.eventState.isEventHandling()) {
                state.changes.questionTextChanged = true;
            }
        }
    }

    @Override
    public Hashtable readFlags() {
        return this.state.buildValueMap();
    }

    /**
     * Stores a non-empty value in settings.locale; an empty one is thrown as AppException 434.
     */
    @Override
    public void removeName(String theQ) {
        try {
            if (StringUtils2.isEmpty(theQ)) {
                throw new Exception("The provided source is not a valid file path.");
            }
            this.settings.locale = theQ;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 434, "Error on setting restore flag for source " + theQ + "(" + ex.getMessage() + ")", (byte) 2, synevelId);
        }

    }

    /**
     * Writes isUnderline only for the listed valueCodes; any other valueCode, or an unknown
     * answer, is reported with code 480.
     */
    @Override
    public void setFlagRef(short stackCharIdPart, String stringOfAnswer, boolean foldOption) {
        String error = null;
        final PreparedAnswer answer = state.answers.find(stackCharIdPart, stringOfAnswer);
        if (answer != null) {
            switch (answer.valueCode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 17:
                case 20:
                case 21:
                case 23:
                case 24:
                case 28:
                case 29:
                case 38:
                case 65:
                case 66:
                case 67:
                    answer.isUnderline = foldOption;
                    state.markChanged(answer);
                    break;
                default:
                    error = "setAnswerRequired(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", isRequired=" + foldOption + ") failed. The required attribute is not supported for answers with constraint=" + answer.valueCode + ".";
                    break;
            }

        } else {
            error = "setAnswerRequired(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", isRequired=" + foldOption + ") failed. Question does not contain an answer with given answerId and clientKey. ";
        }

        if (!StringUtils2.isEmpty(error)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(error).append(" ");
            errorHandler.reportException(new AppException((short) 480, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * Question text font colour; invalid values are reported with code 442 and no changes flag is
     * raised.
     */
    @Override
    public void pushKey(String colors) {
        if (ColorUtils.isValidHexColor(colors)) {
            this.state.questionTextFontColor = this.toColorInt(colors);
        } else {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StartupDelegate errorDelegate = errorHandler;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setQuestionTextFontColor(fontColor").append("=").append(colors).append(") failed. Invalid fontColor value. ");
            errorDelegate.reportException(new AppException((short) 442, TextBuilder.appendQuestion(this.question, stringBuilder), (byte) 2, synevelId));
        }
    }

    @Override
    public void setFloatSlot(short stackCharIdPart, String stringOfAnswer, float bottomMargin) {
        state.setAnswerRatioC(stackCharIdPart, stringOfAnswer, bottomMargin);
    }

    /**
     * Question text margins per valid side; rejected sides are reported with code 471.
     */
    @Override
    public void xorQuad(byte aFirst, byte aSecond, byte aThird, byte aFourth) {
        Byte[] tmp = this.boxMargins(aFirst, aSecond, aThird, aFourth);
        ScreenBase state = this.state;
        if (tmp[0] != null) {
            state.questionTextMarginTop = tmp[0];
        }
        if (tmp[1] != null) {
            state.questionTextMarginRight = tmp[1];
        }
        if (tmp[2] != null) {
            state.questionTextMarginBottom = tmp[2];
        }
        if (tmp[3] != null) {
            state.questionTextMarginLeft = tmp[3];
        }
        if (this.hasMissingValue(new byte[]{aFirst, aSecond, aThird, aFourth}, tmp)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            this.errorHandler.reportException(new AppException((short) 471, "setQuestionTextMargin(top=" + aFirst + ", right=" + aSecond + ", bottom=" + aThird + ", left=" + aFourth + ") failed. Invalid margin value.", (byte) 2, synevelId));
        }
    }

    /**
     * Returns the current data of the reply found by answerId, or null when there is none;
     * failures are rethrown as AppException 393 with the screen state text.
     */
    @Override
    public byte[] readBytesField(short xs) {
        try {
            PreparedReply dataPrepared = this.state.answers.findById(xs);
            return dataPrepared != null ? dataPrepared.data : null;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 393, "getAnswerDataNew(answerId=" + xs + "): " + this.state.toString(), ex, (byte) 3, synevelId);
        }
    }

    @Override
    public void setQuestionTextPadding(byte aFirst, byte aSecond, byte aThird, byte aFourth) {
        Byte[] tmp = this.boxMargins(aFirst, aSecond, aThird, aFourth);
        ScreenBase state = this.state;
        if (tmp[0] != null) {
            state.questionTextPaddingTop = tmp[0];
        }
        if (tmp[1] != null) {
            state.questionTextPaddingRight = tmp[1];
        }
        if (tmp[2] != null) {
            state.questionTextPaddingBottom = tmp[2];
        }
        if (tmp[3] != null) {
            state.questionTextPaddingLeft = tmp[3];
        }
        if (this.hasMissingValue(new byte[]{aFirst, aSecond, aThird, aFourth}, tmp)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            this.errorHandler.reportException(new AppException((short) 472, "setQuestionTextPadding(top=" + aFirst + ", right=" + aSecond + ", bottom=" + aThird + ", left=" + aFourth + ") failed. Invalid margin value.", (byte) 2, synevelId));
        }
    }

    /**
     * Same as readBytesField but by composite key, so a specific clientKey is read.
     */
    @Override
    public byte[] readKeyedBytes(short xs, String stringOfAnswer) {
        try {
            String wclienkey = PreparedReply.makeKey(xs, stringOfAnswer);
            PreparedReply dataPrepared = this.state.answers.get(wclienkey);
            return dataPrepared != null ? dataPrepared.data : null;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 393, "getAnswerDataNewByClientKey(answerId=" + xs + ", clientKey=" + stringOfAnswer + "): " + this.state.toString(), ex, (byte) 3, synevelId);
        }
    }

    @Override
    public void setRefPair(short stackCharIdPart, String stringOfAnswer, String colorLevel) {
        try {
            if (!ColorUtils.isValidHexColor(colorLevel)) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                errorHandler.reportException(new AppException((short) 490, "setAnswerTrendArrowColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", trendArrowColor=" + colorLevel + ") failed. Invalid fontColor value.", (byte) 2, synevelId));
            } else {
                Integer color = this.toColorInt(colorLevel);
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                boolean done = false;
                if (answer != null) {
                    answer.trendArrowColor = color;
                    this.state.markChanged(answer);
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    errorHandler.reportException(new AppException((short) 490, "setAnswerTrendArrowColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", trendArrowColor=" + colorLevel + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 490, "setAnswerTrendArrowColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", trendArrowColor=" + colorLevel + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    /**
     * ScreenBase returns an error text, and null or empty means success; any text is reported with
     * code 468.
     */
    @Override
    public void setSlotByte(short stackCharIdPart, String stringOfAnswer, byte groupID) {
        String err = this.state.setAnswerRadioGroup(stackCharIdPart, stringOfAnswer, groupID);
        if (!StringUtils2.isEmpty(err)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            errorHandler.reportException(new AppException((short) 468, "Failure on setRadioButtonGroupId(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", radioButtonGroupId=" + groupID + "): " + err, (byte) 2, synevelId));
        }
    }

    /**
     * Reads from oldAnswers instead of answers, so a script can compare it with readBytesField;
     * null when no old reply exists.
     */
    @Override
    public byte[] readFieldBytes(short xs) {
        try {
            PreparedReply dataPrepared = this.state.oldAnswers.getById(xs);
            return dataPrepared != null ? dataPrepared.data : null;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 393, "getAnswerDataOld(answerId=" + xs + "): " + this.state.toString(), ex, (byte) 3, synevelId);
        }
    }

    @Override
    public void setStringRef(short stackCharIdPart, String stringOfAnswer, String keyOfAnswer) {
        this.state.setAnswerText(stackCharIdPart, stringOfAnswer, keyOfAnswer);
    }

    /**
     * Ignored for question types where AnswerTypes.ignoresSource is true. During event handling
     * the text goes to changes.sourceText as given, even if empty; otherwise an empty text is
     * stored as null and a non-empty one as a new String.
     */
    @Override
    public void pushSource(String sourceA) {
        if (!AnswerTypes.ignoresSource(this.state.questionType)) {
            if (state.eventState.isEventHandling()) {
                this.state.changes.sourceText = sourceA;
            } else {

                this.state.sourceText = StringUtils2.isEmpty(sourceA) ? null : new String(sourceA);
            }
        }

    }

    @Override
    public byte[] readPathBytes(short xs, String stringOfAnswer) {
        byte[] data = null;
        try {
            final String wclienkey = PreparedReply.makeKey(xs, stringOfAnswer);
            // Reads the old replies table directly by composite key; the result is null when no
            // entry exists.
            final PreparedReply dataOld = (PreparedReply) this.state.oldAnswers.replies.get(wclienkey);
            data = dataOld != null ? dataOld.data : null;
        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 393, "getAnswerDataOldByClientKey(answerId=" + xs + "," + stringOfAnswer + "): " + this.state.toString(), ex, (byte) 3, synevelId);
        }
        return data;
    }

    @Override
    public void setFlagSlot(short stackCharIdPart, String stringOfAnswer, boolean unitA) {
        try {
            final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            if (answer == null) {
                throw new Exception("Question does not contain an answer with given answerId and clientKey.");
            } else {
                answer.unitBeforeValue = unitA;
                this.state.markChanged(answer);
            }
        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerUnitBeforeValue(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", unitBeforeValue=").append(unitA).append(") failed. ").append(ex.getMessage());
            errorHandler.reportException(new AppException((short) 487, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    @Override
    public void pushTable(Hashtable bx) {
        this.state.setAnswersValues(bx);
    }

    /**
     * Current value by answerId, passed through StringUtils2.formatValue with the screen's
     * replacements; null when no reply exists, and failures are rethrown as AppException 392.
     */
    @Override
    public String readFieldName(short xs) {
        try {
            PreparedReply dataPrepared = this.state.answers.findById(xs);
            return dataPrepared != null ? StringUtils2.formatValue(this.state.replacements, dataPrepared.getValue()) : null;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 392, "getAnswerValueNew(answerId=" + xs + "): " + this.state.toString(), ex, (byte) 3, synevelId);
        }
    }

    /**
     * Writes isVisible, the same field that defineMethod and defineClass fill when they create
     * answers; a missing answer is reported with code 485.
     */
    @Override
    public void setFlagPair(short stackCharIdPart, String stringOfAnswer, boolean unitA) {
        try {
            final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            if (answer == null) {
                throw new Exception("Question does not contain an answer with given answerId and clientKey.");
            } else {
                answer.isVisible = unitA;
                this.state.markChanged(answer);
            }
        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerUseTextAsVoiceCommand(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", useTextAsVoiceCommand=").append(unitA).append(") failed. ").append(ex.getMessage());
            errorHandler.reportException(new AppException((short) 485, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * The spacer style goes into flagCodeB, the field setNamedPair also uses for the background
     * style; invalid styles and unknown answers are reported with code 453.
     */
    @Override
    public void setIndexByte(short stackCharIdPart, String stringOfAnswer, byte presetValue) {
        try {
            if (CustomizationManager.isValidSpacerStyle(presetValue)) {
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                boolean done = false;
                if (answer != null) {
                    answer.flagCodeB = new Byte(presetValue);
                    this.state.markChanged(answer);
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    this.errorHandler.reportException(new AppException((short) 453, "setSpacerStyle(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", spacerStyle=" + presetValue + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }
            } else {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                this.errorHandler.reportException(new AppException((short) 453, "setSpacerStyle(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", spacerStyle=" + presetValue + ") failed. Invalid spacerStyle value.", (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 453, "setSpacerStyle(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", spacerStyle=" + presetValue + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    @Override
    public String readFieldByName(short xs, String stringOfAnswer) {
        try {
            String wclienkey = PreparedReply.makeKey(xs, stringOfAnswer);
            PreparedReply dataPrepared = this.state.answers.get(wclienkey);
            return dataPrepared != null ? StringUtils2.formatValue(this.state.replacements, dataPrepared.getValue()) : null;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 392, "getAnswerValueNewByClientKey(answerId=" + xs + "," + stringOfAnswer + "): " + this.state.toString(), ex, (byte) 3, synevelId);
        }
    }

    /**
     * Sets a value by answerId alone, taking the clientKey from the reply findById returns; both
     * failure cases report code 391.
     */
    @Override
    public void setNamedRef(short stackCharIdPart, String stringOfAnswer) {
        try {
            PreparedReply temp = this.state.answers.findById(stackCharIdPart);
            if (temp == null) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                StartupDelegate errorDelegate = errorHandler;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("setAnswerValue(answerId=").append(stackCharIdPart).append(", value=").append(stringOfAnswer).append(") failed. Question does not contain an answer with given answerId. ").append(this.question.toString());
                errorDelegate.reportException(new AppException((short) 391, stringBuilder.toString(), null, (byte) 2, synevelId));
            } else if (!this.state.setAnswerValue(stackCharIdPart, temp.clientKey, stringOfAnswer)) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                StartupDelegate errorDelegate = errorHandler;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("setAnswerValue(answerId=").append(stackCharIdPart).append(", value=").append(stringOfAnswer).append(") failed. Question does not contain an answer with given answerId.").append(this.question.toString());
                errorDelegate.reportException(new AppException((short) 391, stringBuilder.toString(), null, (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerValue(answerId=").append(stackCharIdPart).append(", value=").append(stringOfAnswer).append(") failed. ");
            throw new AppException((short) 391, TextBuilder.appendQuestion(this.question, stringBuilder), ex, (byte) 3, synevelId);
        }
    }

    /**
     * Font style into heightCode and size into weightCode, each only when valid; invalid values
     * and unknown answers are ignored without a report.
     */
    @Override
    public void setQuadPair(short stackCharIdPart, String stringOfAnswer, byte ltNdgBottomC, byte dpRight) {
        final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
        if (answer != null) {
            boolean save = false;
            if (CustomizationManager.isValidFontStyle(ltNdgBottomC)) {
                answer.heightCode = ltNdgBottomC;
                save = true;
            }
            if (CustomizationManager.isValidFontSize(dpRight)) {
                answer.weightCode = dpRight;
                save = true;
            }
            if (save) {
                this.state.markChanged(answer);
            }
        }
    }

    /**
     * Old value by answerId, formatted with the replacements like readFieldName but read from
     * oldAnswers.
     */
    @Override
    public String getCipherText(short xs) {
        try {
            PreparedReply dataPrepared = this.state.oldAnswers.getById(xs);
            return dataPrepared != null ? StringUtils2.formatValue(this.state.replacements, dataPrepared.getValue()) : null;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 392, "getAnswerValueOld(answerId=" + xs + "): " + this.state.toString(), ex, (byte) 3, synevelId);
        }
    }

    /**
     * By composite key; a false result from setAnswerValue is reported with code 391, and an
     * exception is rethrown with the same code.
     */
    @Override
    public void setAnswerValueByClientKey(short stackCharIdPart, String stringOfAnswer, String value) {
        try {
            if (!this.state.setAnswerValue(stackCharIdPart, stringOfAnswer, value)) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                StartupDelegate errorDelegate = errorHandler;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("setAnswerValueByClientKey(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", value=").append(value).append(") failed. Question does not contain an answer with given answerId and clientKey. ").append(this.question.toString());
                errorDelegate.reportException(new AppException((short) 391, stringBuilder.toString(), null, (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerValueByClientKey(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", value=").append(value).append(") failed. ");
            throw new AppException((short) 391, TextBuilder.appendQuestion(this.question, stringBuilder), ex, (byte) 3, synevelId);
        }
    }

    /**
     * Sub-label font colour stored as an int in indentCount; code 446 for failures.
     */
    @Override
    public void setNamePair(short stackCharIdPart, String stringOfAnswer, String colors) {
        try {
            if (ColorUtils.isValidHexColor(colors)) {
                Integer color = this.toColorInt(colors);
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                boolean done = false;
                if (answer != null) {
                    answer.indentCount = color;
                    this.state.markChanged(answer);
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    errorHandler.reportException(new AppException((short) 446, "setSubLabelFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colors + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }
            } else {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                errorHandler.reportException(new AppException((short) 446, "setSubLabelFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colors + ") failed. Invalid fontColor value.", (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 446, "setSubLabelFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colors + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    /**
     * Old value by composite key, read from oldAnswers.replies directly and formatted with the
     * replacements; null when absent.
     */
    @Override
    public String readFieldAt(short xs, String stringOfAnswer) {
        String value = null;
        try {
            final String wclienkey = PreparedReply.makeKey(xs, stringOfAnswer);
            final PreparedReply valueOld = (PreparedReply) this.state.oldAnswers.replies.get(wclienkey);
            value = (valueOld != null) ? StringUtils2.formatValue(this.state.replacements, valueOld.getValue()) : null;
        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 392, "getAnswerValueOldByClientKey(answerId=" + xs + "," + stringOfAnswer + "): " + this.state.toString(), ex, (byte) 3, synevelId);
        }
        return value;
    }

    /**
     * Writes labelText, which defineMethod also sets from helpUrl and defineClass from cid; a
     * missing answer is reported with code 484.
     */
    @Override
    public void setStrRef(short stackCharIdPart, String stringOfAnswer, String explanations) {
        try {
            final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            if (answer == null) {
                throw new Exception("Question does not contain an answer with given answerId and clientKey.");
            } else {
                answer.labelText = explanations;
                this.state.markChanged(answer);
            }
        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setAnswerVoiceCommand(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", voiceCommand=").append(explanations).append(") failed. ").append(ex.getMessage());
            errorHandler.reportException(new AppException((short) 484, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * Writes hintText; a missing answer is reported with code 405, and exceptions are rethrown
     * with the same code.
     */
    @Override
    public void setStrPair(short stackCharIdPart, String stringOfAnswer, String justUrLabel) {
        try {
            final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            boolean done = false;
            if (answer != null) {
                answer.hintText = justUrLabel;
                this.state.markChanged(answer);
                done = true;
            }
            if (!done) {
                final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                errorHandler.reportException(new AppException((short) 405, "setSubText(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", subText=" + justUrLabel + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
            }
        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            final StringBuilder text = new StringBuilder();
            text.append("setSubText(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", subText=").append(justUrLabel).append(") failed. ");
            throw new AppException((short) 405, TextBuilder.appendQuestion(this.question, text), ex, (byte) 3, synevelId);
        }
    }

    /**
     * Adds one answer built from a dummy definition, using causes as clientKey and effects as
     * answer text. If the definition is missing or not a dummy, or either of those two strings is
     * null, nothing happens and nothing is reported; exceptions are rethrown as AppException 389.
     */
    @Override
    public void defineMethod(short stackCharIdPart, String causes, String effects, String reactions, String plainTextDoc, String remediationTargetLabels, String helpUrl, boolean normalUsePolicy) {
        try {
            final Answer definition = this.question.getAnswer(stackCharIdPart);
            if (definition != null && definition.isDummyAnswer && causes != null && effects != null) {
                final PreparedAnswer answer = new PreparedAnswer(this.question.getType(), definition, false);
                answer.clientKey = causes;
                answer.answerText = effects;
                answer.hintText = reactions;
                answer.tagText = plainTextDoc;
                answer.helpText = remediationTargetLabels;
                answer.labelText = helpUrl;
                answer.isVisible = normalUsePolicy;
                this.state.addAnswer(answer, false);
            }
        } catch (final Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 389, "" + stackCharIdPart + "/" + causes + "/" + effects, ex, (byte) 2, synevelId);
        }
    }

    @Override
    public void setTagByte(short stackCharIdPart, String stringOfAnswer, byte visibilityFlag) {
        state.setAnswerFont(stackCharIdPart, stringOfAnswer, visibilityFlag);
    }

    /**
     * Only table screens take column priorities, and the index must lie in 0..length-1 of the
     * table model's byte array: with four columns, colIndex 3 passes (3 + 1 <= 4) and 4 is
     * reported with code 460. A refresh is requested only while the table is active.
     */
    @Override
    public void setIndexedValue(int colIndex, byte priority) {
        if (state instanceof TableScreen) {
            TableScreen table = (TableScreen) state;
            byte[] priorities = table.tableModel.data;
            boolean executed = false;
            if (colIndex >= 0 && colIndex + 1 <= priorities.length) {
                priorities[colIndex] = priority;
                executed = true;
            }
            if (executed && table.isActive()) {
                ((TableState) table.changes).refresh = true;
            }
            if (!executed) {
                Integer synevelId = new Integer(runtime.getSynevel().muid);
                String error = "setTableColumnPriority(colIndex=" + colIndex + ", priority=" + priority + ") failed: The provided colIndex does not exist in the current table.";
                errorHandler.reportException(new AppException((short) 460, error, (byte) 2, synevelId));
            }
        } else {
            Integer synevelId = new Integer(runtime.getSynevel().muid);
            String error = "setTableColumnPriority(colIndex=" + colIndex + ", priority=" + priority + "): Not a table screen.";
            errorHandler.reportException(new AppException((short) 460, error, (byte) 2, synevelId));
        }
    }

    /**
     * Wraps one option into three one-entry tables keyed by clientkeysChanged and passes them to
     * defineHandler; an empty bx leaves the titles table empty. Hashtable rejects null keys and
     * values, so a null clientkeysChanged or clientkeyChanged throws a NullPointerException here,
     * outside defineHandler's try.
     */
    @Override
    public void defineFunction(short stackCharIdPart, String stringOfAnswer, String clientkeysChanged, String clientkeyChanged, String bx, boolean url) {
        final Hashtable ht = new Hashtable();
        ht.put(clientkeysChanged, clientkeyChanged);
        final Hashtable htTableTitles = new Hashtable();
        if (!StringUtils2.isEmpty(bx)) {
            htTableTitles.put(clientkeysChanged, bx);
        }
        final Hashtable htIPs = new Hashtable();
        htIPs.put(clientkeysChanged, url);
        this.defineHandler(stackCharIdPart, stringOfAnswer, ht, htTableTitles, htIPs);
    }

    @Override
    public void setFlagByte(short stackCharIdPart, String stringOfAnswer, byte value) {
        state.setAnswerDecimals(stackCharIdPart, stringOfAnswer, value);
    }

    /**
     * A null colour is passed on as null; a non-null one must be a valid hex colour, otherwise
     * code 408 is reported without the Synevel id and the row is left unchanged.
     */
    @Override
    public void pushPair(String bd, String error) {
        Integer bgColor = null;
        if (error != null) {
            if (!ColorUtils.isValidHexColor(error)) {
                AppException ae = new AppException((short) 408, "The color value provided for MEL procedure setTableRowBackgroundColor() must conform to hex color string format #xxxxxx instead of (" + error + ").",
                        null, (byte) 2);
                errorHandler.reportException(ae);
                return;
            }
            bgColor = this.toColorInt(error);
        }
        state.setTableRowBackgroundColor(bd, bgColor);
    }

    /**
     * Checks four margin-like bytes with CustomizationManager.isValidMarginValue and returns them
     * in the same order, with null in place of each rejected value. Callers treat the slots as
     * top, right, bottom, left and pass the result with the raw bytes to hasMissingValue.
     */
    public final Byte[] boxMargins(byte top, byte ltSdg, byte ltWarmAfterProject, byte ltBottomRight) {
        Byte[] tmp = new Byte[4];
        tmp[0] = CustomizationManager.isValidMarginValue(top) ? Byte.valueOf(top) : null;
        tmp[1] = CustomizationManager.isValidMarginValue(ltSdg) ? Byte.valueOf(ltSdg) : null;
        tmp[2] = CustomizationManager.isValidMarginValue(ltWarmAfterProject) ? Byte.valueOf(ltWarmAfterProject) : null;
        tmp[3] = CustomizationManager.isValidMarginValue(ltBottomRight) ? Byte.valueOf(ltBottomRight) : null;
        return tmp;
    }

    /**
     * Failures are rethrown as AppException 390 with the key and the three tables in the message.
     */
    @Override
    public void defineHandler(short answerId, String atomClient, Hashtable function, Hashtable handler, Hashtable page) {
        try {
            final String wclienkey = PreparedReply.makeKey(answerId, atomClient);
            this.state.setAnswerOptions(wclienkey, function, handler, page);
        } catch (Exception ex) {
            final Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 390, answerId + "/" + atomClient + "/" + function + "/" + handler + "/" + page, ex, (byte) 2, synevelId);
        }
    }

    @Override
    public void pushName(String ax) {
        this.state.pushName(true, ax);
    }

    /**
     * Exceptions from ScreenBase.setTableSorting are reported with code 483 and their message;
     * nothing is rethrown.
     */
    @Override
    public void setBitFlag(byte booleanFlags, boolean aAvoid) {
        try {
            state.setTableSorting(booleanFlags, aAvoid);
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StartupDelegate errorDelegate = errorHandler;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setTableSorting(sortColIdx=").append(booleanFlags).append(", sortDesc=").append(aAvoid).append(") failed. ").append(ex.getMessage());
            errorDelegate.reportException(new AppException((short) 483, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    /**
     * Builds a batch of answers from a dummy definition: each key of ch with non-empty text
     * becomes an answer with that text as clientKey and ch's value as answer text. The other
     * tables are optional and matched by the same key object, filling reply text, data, hint, tag,
     * help, label and visibility. The batch order follows Hashtable enumeration, which is
     * unspecified.
     */
    @Override
    public void defineClass(short stackCharIdPart, Hashtable ch, Hashtable cy, Hashtable cp, Hashtable cbar, Hashtable measureProfile, Hashtable iconName, Hashtable cid, Hashtable inactiveDefaultChoiceCodes) {
        try {
            Answer definition = this.question.getAnswer(stackCharIdPart);
            if (definition != null && definition.isDummyAnswer) {
                if (ch != null && ch.size() > 0) {
                    Vector array = new Vector();
                    Enumeration keys = ch.keys();
                    String keyValue;
                    String content;
                    while (keys.hasMoreElements()) {

                        Object key = keys.nextElement();
                        keyValue = key.toString();
                        content = ValueUtils.toText(ch.get(key));
                        if (!StringUtils2.isEmpty(keyValue)) {
                            final PreparedAnswer answer = new PreparedAnswer(this.question.getType(), definition, false);
                            answer.clientKey = keyValue;
                            answer.answerText = content;
                            if (cy != null) {
                                if (cy.containsKey(key)) {
                                    // Values are cast to the field types, so a wrong type raises a
                                    // ClassCastException that the catch rethrows as AppException
                                    // 389.
                                    answer.replyText = (String) cy.get(key);
                                }

                            }
                            if (cp != null) {
                                if (cp.containsKey(key)) {
                                    answer.data = (byte[]) cp.get(key);
                                }

                            }
                            if (cbar != null) {
                                if (cbar.containsKey(key)) {
                                    answer.hintText = (String) cbar.get(key);
                                }

                            }
                            if (measureProfile != null) {
                                if (measureProfile.containsKey(key)) {
                                    answer.tagText = (String) measureProfile.get(key);
                                }

                            }
                            if (iconName != null) {
                                if (iconName.containsKey(key)) {
                                    answer.helpText = (String) iconName.get(key);
                                }

                            }
                            if (cid != null) {
                                if (cid.containsKey(key)) {
                                    answer.labelText = (String) cid.get(key);
                                }

                            }
                            if (inactiveDefaultChoiceCodes != null) {
                                if (inactiveDefaultChoiceCodes.containsKey(key)) {
                                    answer.isVisible = (Boolean) inactiveDefaultChoiceCodes.get(key);
                                }
                            }
                            array.add(answer);
                        }

                    }
                    // All answers are added in one addAnswers call after the loop, so a failure
                    // part-way through adds none of them.
                    final PreparedAnswer answerPars[] = PreparedAnswer.toArray(array);
                    this.state.addAnswers(answerPars);

                }

            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 389, stackCharIdPart + "/" + ch + "/" + cy, ex, (byte) 2, synevelId);
        }
    }

    /**
     * Back text font style and size, each stored only when valid; raises backTextChanged during
     * event handling.
     */
    @Override
    public void bitwiseOrQuad(byte byteofshort, byte byteofshortx0100) {
        ScreenBase state = this.state;
        if (CustomizationManager.isValidFontStyle(byteofshort)) {
            state.backTextFontStyle = new Byte(byteofshort);
            if (state.eventState.isEventHandling()) {
                state.changes.backTextChanged = true;
            }
        }
        if (CustomizationManager.isValidFontSize(byteofshortx0100)) {
            state.backTextFontSize = new Byte(byteofshortx0100);
            if (state.eventState.isEventHandling()) {
                state.changes.backTextChanged = true;
            }
        }
    }

    /**
     * Null stays null and anything else goes through ColorUtils.parseColor; the callers check
     * isValidHexColor first.
     */
    public final Integer toColorInt(String colors) {
        return (colors != null) ? new Integer(ColorUtils.parseColor(colors)) : null;
    }

    /**
     * Back text font colour; invalid values are reported with code 443.
     */
    @Override
    public void setBackTextFontColor(String colors) {
        if (ColorUtils.isValidHexColor(colors)) {
            this.state.backTextFontColor = this.toColorInt(colors);
        } else {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StartupDelegate errorDelegate = errorHandler;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setBackTextFontColor(fontColor=").append(colors).append(") failed. Invalid fontColor value. ");
            errorDelegate.reportException(new AppException((short) 443, TextBuilder.appendQuestion(this.question, stringBuilder), (byte) 2, synevelId));
        }
    }

    /**
     * Answer text alignment; invalid values are ignored without a report, and a stored one raises
     * answerTextChanged during event handling.
     */
    @Override
    public void pushStatus(byte levelEducation) {
        ScreenBase state = this.state;
        if (CustomizationManager.isValidAlignment(levelEducation)) {
            state.answerTextAlignment = new Byte(levelEducation);
            if (state.eventState.isEventHandling()) {
                state.changes.answerTextChanged = true;
            }
        }
    }

    /**
     * Outside event handling, or without a controllerState, it does nothing. Otherwise exactly one
     * of backPending and okPending is set (true gives okPending), and the current page, if it is
     * an AbstractScreen, is marked blocked.
     */
    public final void applyNavigationState(boolean flushPending) {
        if (this.state.eventState.isEventHandling()) {
            SynevelQuestionState navigation = this.state.controllerState;
            if (navigation != null) {
                navigation.backPending = !flushPending;
                navigation.okPending = flushPending;
                BaseScreen currentScreen = ((ScreenManager) navigation.controller.screenManager).currentPage;
                if (currentScreen != null && currentScreen instanceof AbstractScreen) {
                    ((AbstractScreen) currentScreen).blocked = true;
                }
            }
        }
    }

    /**
     * Stores a non-empty userId; an empty value is thrown as AppException 433 with the cause
     * attached, while setDestinationAlt uses the same code without a cause and stores region.
     */
    @Override
    public void setDestination(String bw) {
        try {
            if (StringUtils2.isEmpty(bw)) {
                throw new Exception("The provided destination is not a valid file path.");
            }
            this.settings.userId = bw;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 433, "Error on setting backup flag for destination (" + bw + ")", ex, (byte) 2, synevelId);
        }

    }

    @Override
    public ActionResolver getCipher() {
        return this.runtime.localCipher;
    }

    /**
     * All three colours must be valid hex colours before anything is written; then each non-null
     * colour is stored. markChanged runs only when the primary or pressed colour is non-null, and
     * a found answer counts as done even if nothing was written. Failures use code 455.
     */
    @Override
    public void setQuadString(short stackCharIdPart, String stringOfAnswer, String relQ, String left, String tL) {
        try {
            if (ColorUtils.isValidHexColor(relQ) && ColorUtils.isValidHexColor(left) && ColorUtils.isValidHexColor(tL)) {
                Integer color = this.toColorInt(relQ);
                Integer secondaryColor = this.toColorInt(left);
                Integer buttonPressed = this.toColorInt(tL);
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                boolean done = false;
                if (answer != null) {
                    if (color != null || buttonPressed != null) {
                        if (color != null) {
                            answer.buttonColor = color;
                        }
                        if (secondaryColor != null) {
                            answer.buttonSecondaryColor = secondaryColor;
                        }
                        if (buttonPressed != null) {
                            answer.buttonPressedColor = buttonPressed;
                        }
                        this.state.markChanged(answer);
                    }
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    errorHandler.reportException(new AppException((short) 455, "setButtonColors(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", hexButtonColor=" + relQ + ", hexButtonPressedColor=" + tL + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }

            } else {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                errorHandler.reportException(new AppException((short) 455, "setButtonColors(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", hexButtonColor=" + relQ + ", hexButtonPressedColor=" + tL + ") failed. Invalid buttonColor/buttonPressedColor value.", (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 455, "setButtonColors(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", hexButtonColor=" + relQ + ", hexButtonPressedColor=" + tL + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    @Override
    public void bitwiseOrPair(byte byteofshort, byte byteofshortx0100) {
        ScreenBase state = this.state;
        if (CustomizationManager.isValidFontStyle(byteofshort)) {
            state.answerTextFontStyle = new Byte(byteofshort);
            if (state.eventState.isEventHandling()) {
                state.changes.answerTextChanged = true;
            }
        }
        if (CustomizationManager.isValidFontSize(byteofshortx0100)) {
            state.answerTextFontSize = new Byte(byteofshortx0100);
            if (state.eventState.isEventHandling()) {
                state.changes.answerTextChanged = true;
            }
        }
    }

    @Override
    public void setDestinationAlt(String bw) {
        try {
            if (StringUtils2.isEmpty(bw)) {
                throw new Exception("The provided destination is not a valid file path.");
            }
            this.settings.region = bw;
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 433, "Error on setting backup flag for destination " + bw + "(" + ex.getMessage() + ")", (byte) 2, synevelId);
        }

    }

    @Override
    public int getSynevelId() {
        return this.runtime.getSynevel().muid;
    }

    /**
     * Stores a valid button style in buttonStyle; an invalid style or unknown answer is reported
     * with code 454.
     */
    @Override
    public void setButtonStyle(short stackCharIdPart, String stringOfAnswer, byte buttonStyle) {
        try {
            if (CustomizationManager.isValidButtonStyle(buttonStyle)) {
                boolean done = false;
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                if (answer != null) {
                    answer.buttonStyle = new Byte(buttonStyle);
                    this.state.markChanged(answer);
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    this.errorHandler.reportException(new AppException((short) 454, "setButtonStyle(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", buttonStyle=" + buttonStyle + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }
            } else {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                this.errorHandler.reportException(new AppException((short) 454, "setButtonStyle(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", buttonStyle=" + buttonStyle + ") failed. Invalid buttonStyle value.", (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 454, "setButtonStyle(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", buttonStyle=" + buttonStyle + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    @Override
    public void setPartPair(short stackCharIdPart, String stringOfAnswer, byte dpTop, byte dpLeft) {
        final String wclienkey = PreparedReply.makeKey(stackCharIdPart, stringOfAnswer);
        this.state.setPartPair(wclienkey, dpTop, dpLeft);
    }

    /**
     * Runs the question's enableBytes script if present; a failure is reported with code 359
     * together with the runtime and question text, not thrown.
     */
    public void initQuestion() {
        byte[] mel = this.question.enableBytes;
        if (SynevelMelRunner.isPresent(mel)) {
            try {
                this.runBytes(mel);
            } catch (final Exception ex) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("");
                stringBuilder.append(this.runtime).append("/");
                stringBuilder.append(this.question);
                errorHandler.reportException(new AppException((short) 359, stringBuilder.toString(), ex, (byte) 2, new Integer(this.runtime.getSynevel().muid)));
            }
        }
    }

    /**
     * Runs the question's onExternalEvent function (the question's alt script) with the event: its
     * source id and its data, the other app's JSON as tables.
     */
    public void runExternalEvent(NamedValue event) {
        // Without altBytes nothing runs; a failing handler is reported with code 360 and not
        // rethrown.
        byte[] handlerCode = this.question.altBytes;
        if (SynevelMelRunner.isPresent(handlerCode)) {
            try {
                this.callFunction(this.resolveFunction(handlerCode), new Object[] {event.name, event.value});
            } catch (final Exception ex) {
                errorHandler.reportException(new AppException((short) 360, this.runtime + "/" + this.question, ex, (byte) 2, new Integer(this.runtime.getSynevel().muid)));
            }
        }
    }

    /**
     * Custom properties may be set only outside event handling, where the call goes to
     * MelFunctions; inside a handler it is reported with code 414.
     */
    @Override
    public void setPlainField(short stackCharIdPart, String stringOfAnswer, Object bu) {
        if (!this.state.eventState.isEventHandling()) {
            super.setPlainField(stackCharIdPart, stringOfAnswer, bu);
        } else {
            Integer questionID = new Integer(this.runtime.getSynevel().muid);
            Exception e = new Exception("It is not allowed to set customization properties in OnScreenValueChange or ExternalEvent expressions.");
            this.errorHandler.reportException(new AppException((short) 414, "Exception occured upon setting custom property: " + stackCharIdPart, e, (byte) 2, questionID));
        }
    }

    /**
     * Value font colour stored as an int in spanCount; code 447 for failures.
     */
    @Override
    public void setValueFontColor(short stackCharIdPart, String stringOfAnswer, String colors) {
        try {
            if (ColorUtils.isValidHexColor(colors)) {
                boolean done = false;
                Integer color = this.toColorInt(colors);
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                if (answer != null) {
                    answer.spanCount = color;
                    this.state.markChanged(answer);
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    this.errorHandler.reportException(new AppException((short) 447, "setValueFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colors + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }
            } else {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                this.errorHandler.reportException(new AppException((short) 447, "setValueFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colors + ") failed. Invalid fontColor value.", (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 447, "setValueFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colors + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    /**
     * Runs the question's validations whose back flag equals description, in the order left by
     * ValueUtils.sort. For each one whose cond script evaluates true, its extra script runs,
     * restricted is attached as its table and it is appended to response; a match of type 1 ends
     * the scan. Exceptions are reported per validation with code 363 and the scan goes on.
     */
    public void collectMatchingAnswers(Vector response, Hashtable restricted, boolean description) {
        final Validation[] validations = this.question.getValidations();
        if (validations != null) {
            // Sorts the array returned by getValidations before the scan; an empty array gives the
            // range 0..-1.
            ValueUtils.sort(validations, 0, validations.length - 1, null);
            for (int i = 0; i < validations.length; i++) {
                final Validation valid = validations[i];
                if (description == valid.back) {
                    final byte[] cost = valid.cond;
                    if (SynevelMelRunner.isPresent(cost)) {
                        try {
                            if (this.evaluateCondition(cost)) {
                                this.runBytes(valid.extra);
                                valid.table = restricted;
                                response.addElement(valid);
                                // For example, if A, B (type 1) and C all match, response gets A
                                // and B and C is never evaluated.
                                if (valid.type == 1) {
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            StringBuilder stringBuilder2 = new StringBuilder();
                            stringBuilder2.append("");
                            stringBuilder2.append(this.runtime).append("/");
                            stringBuilder2.append(this.question).append("/").append(i);
                            errorHandler.reportException(new AppException((short) 363, stringBuilder2.toString(), ex, (byte) 2, new Integer(this.runtime.getSynevel().muid)));
                        }
                    }
                }
            }
        }
    }

    /**
     * An invalid style is thrown inside the try and leaves as AppException 407 with the cause,
     * while an unknown answer is only reported with the same code.
     */
    @Override
    public void setFieldFormat(short stackCharIdPart, String stringOfAnswer, byte dateFormatStyle) {
        try {
            if (CustomizationManager.isValidDateFormatStyle(dateFormatStyle)) {
                boolean done = false;
                Byte style = dateFormatStyle;
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                if (answer != null) {
                    answer.flagCodeA = style;
                    this.state.markChanged(answer);
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    this.errorHandler.reportException(new AppException((short) 407, "setDateFormat(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", dateFormatStyle=" + dateFormatStyle + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }
            } else {
                throw new Exception("DateFormatStyle must be a value between 0 and 2.");
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setDateFormat(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", dateFormatStyle=").append(dateFormatStyle).append(") failed. ");
            throw new AppException((short) 407, TextBuilder.appendQuestion(this.question, stringBuilder), ex, (byte) 3, synevelId);
        }
    }

    /**
     * Writes helpText, which defineMethod and defineClass also fill; code 404 for failures.
     */
    @Override
    public void setValueHintText(short stackCharIdPart, String stringOfAnswer, String remark) {
        try {
            boolean done = false;
            PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            if (answer != null) {
                answer.helpText = remark;
                this.state.markChanged(answer);
                done = true;
            }
            if (!done) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                this.errorHandler.reportException(new AppException((short) 404, "setValueHintText(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", valueHintText=" + remark + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setValueHintText(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", valueHintText=").append(remark).append(") failed. ");
            throw new AppException((short) 404, TextBuilder.appendQuestion(this.question, stringBuilder), ex, (byte) 3, synevelId);
        }

    }

    /**
     * Changes sortOrder only for answers with a dialogId, reading answersByKey directly; for other
     * answers the IllegalArgumentException is swallowed, so the call has no effect and no report.
     * markChanged is not called.
     */
    @Override
    public void setPartByte(short stackCharIdPart, String stringOfAnswer, byte buttonStyle) {
        final String wclienkey = PreparedReply.makeKey(stackCharIdPart, stringOfAnswer);
        final PreparedAnswer answer = (PreparedAnswer) this.state.answers.answersByKey.get(wclienkey);
        if (answer != null) {
            short answerPos = (short) buttonStyle;
            try {
                if (answer.dialogId == null) {
                    throw new IllegalArgumentException("Position can only be changed on dialog answers.");
                }
                answer.sortOrder = answerPos;
            } catch (IllegalArgumentException ex) {
            }
        }

    }

    /**
     * Font style into tagCode; font size into extraCode with a limit: sizes below 4 are always
     * stored, larger ones only when the question type is not a text input type or
     * ValueFormatter.supportsLargeHint allows it.
     */
    @Override
    public void setPartPairNamed(short stackCharIdPart, String stringOfAnswer, byte ltNdgBottomC, byte dpRight) {
        final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
        if (answer != null) {
            boolean save = false;
            if (CustomizationManager.isValidFontStyle(ltNdgBottomC)) {
                answer.tagCode = ltNdgBottomC;
                save = true;
            }
            if (CustomizationManager.isValidFontSize(dpRight)) {
                if (dpRight < 4) {
                    answer.extraCode = dpRight;
                    save = true;
                } else {
                    if (!AnswerTypes.isTextInputType(state.questionType)) {
                        answer.extraCode = dpRight;
                        save = true;
                    } else if (ValueFormatter.supportsLargeHint(state.questionType, answer.valueCode)) {
                        answer.extraCode = dpRight;
                        save = true;
                    } else {
                        // Reported through the state's errorHandler without the Synevel id; a
                        // valid style stored above still leads to markChanged.
                        AppException ae = new AppException((short) 475, "Value hint text font sizes larger or equal XLARGE are not supported for text-input like items. (answerId=" + answer.answerId + ", clientKey=" + answer.clientKey, null, (byte) 2);
                        state.errorHandler.reportException(ae);
                    }
                }
            }
            if (save) {
                this.state.markChanged(answer);
            }
        }
    }

    /**
     * Clears marked on every marked answer, walking the keys of answers.replies; a key whose
     * answer lookup returns null is skipped.
     */
    @Override
    public void clearPending() {
        final Enumeration e = this.state.answers.replies.keys();
        while (e.hasMoreElements()) {
            final String wclienkey = (String) e.nextElement();
            final PreparedAnswer answer = this.state.answers.get(wclienkey);
            if (answer != null) {
                if (answer.marked) {
                    answer.marked = false;
                    this.state.markChanged(answer);
                }
            }
        }
    }

    /**
     * Font style into borderCode and size into fontCode, each only when valid; invalid values and
     * unknown answers are ignored without a report.
     */
    @Override
    public void setQuadPairNamed(short stackCharIdPart, String stringOfAnswer, byte ltNdgBottomC, byte dpRight) {
        final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
        if (answer != null) {
            boolean save = false;
            if (CustomizationManager.isValidFontStyle(ltNdgBottomC)) {
                answer.borderCode = ltNdgBottomC;
                save = true;
            }
            if (CustomizationManager.isValidFontSize(dpRight)) {
                answer.fontCode = dpRight;
                save = true;
            }
            if (save) {
                this.state.markChanged(answer);
            }
        }
    }

    /**
     * Same as popScope, but the removal goes through setNamedSlot, so failures are thrown rather
     * than reported.
     */
    @Override
    public void removeSlot(short alarmTitleText) {
        final Answer definition = this.question.getAnswer(alarmTitleText);
        if (definition != null) {
            this.setNamedSlot(alarmTitleText, definition.clientKey);
        }
    }

    /**
     * Value info font colour stored as an int in lineCount; code 448 for failures.
     */
    @Override
    public void setRefText(short stackCharIdPart, String stringOfAnswer, String colorLevel) {
        try {
            if (ColorUtils.isValidHexColor(colorLevel)) {
                Integer color = this.toColorInt(colorLevel);
                PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                boolean done = false;
                if (answer != null) {
                    answer.lineCount = color;
                    this.state.markChanged(answer);
                    done = true;
                }
                if (!done) {
                    Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                    errorHandler.reportException(new AppException((short) 448, "setValueInfoFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colorLevel + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
                }

            } else {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                errorHandler.reportException(new AppException((short) 448, "setValueInfoFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colorLevel + ") failed. Invalid fontColor value.", (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 448, "setValueInfoFontColor(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", fontColor=" + colorLevel + ") failed.", ex, (byte) 3, synevelId);
        }
    }

    /**
     * Removal failures are rethrown as AppException 395.
     */
    @Override
    public void setNamedSlot(short alarmTitleText, String targetA) {
        try {
            String wclienkey = PreparedReply.makeKey(alarmTitleText, targetA);
            this.state.removeAnswer(wclienkey);
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            throw new AppException((short) 395, alarmTitleText + "/" + targetA, ex, (byte) 2, synevelId);
        }
    }

    @Override
    public void pushFlagAlt(short sound, String emailA) {
        this.state.pushFlagAlt(PreparedReply.makeKey(sound, emailA));
    }

    /**
     * Writes tagText; code 406 for failures.
     */
    @Override
    public void setPlainRef(short stackCharIdPart, String stringOfAnswer, String baseURL) {
        try {
            boolean done = false;
            PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            if (answer != null) {
                answer.tagText = baseURL;
                this.state.markChanged(answer);
                done = true;
            }
            if (!done) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                this.errorHandler.reportException(new AppException((short) 406, "setValueInfoText(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", valueInfoText=" + baseURL + ") failed. Question does not contain an answer with given answerId and clientKey. " + this.question.toString(), null, (byte) 2, synevelId));
            }
        } catch (Exception ex) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setValueInfoText(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", valueInfoText=").append(baseURL).append(") failed. ");
            throw new AppException((short) 406, TextBuilder.appendQuestion(this.question, stringBuilder), ex, (byte) 3, synevelId);
        }
    }

    /**
     * Any exception from ScreenBase.popFrame is swallowed without a report.
     */
    @Override
    public void popFrame() {
        try {
            this.state.popFrame();
        } catch (final Exception ex) {
        }
    }

    /**
     * The clientKey of the selected reply, or null when none is selected; readShortValue gives its
     * answerId.
     */
    @Override
    public String readText() {
        final PreparedReply textReference = this.state.selectedReply;
        return textReference != null ? textReference.clientKey : null;
    }

    @Override
    public void pushEmpty() {
        this.state.pushEmpty();
    }

    /**
     * Vertical alignment into subCodeA, the counterpart of setSignedField; code 477 for failures.
     */
    @Override
    public void setSlotPair(short stackCharIdPart, String stringOfAnswer, byte widthCode) {
        if (CustomizationManager.isValidVerticalAlignment(widthCode)) {
            PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
            boolean done = false;
            if (answer != null) {
                answer.subCodeA = widthCode;
                this.state.markChanged(answer);
                done = true;
            }
            if (!done) {
                Integer synevelId = new Integer(this.runtime.getSynevel().muid);
                StartupDelegate errorDelegate = errorHandler;
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("setValueVerticalAlignment(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", vAlign=").append(widthCode).append(") failed. Question does not contain an answer with given answerId and clientKey. ");
                errorDelegate.reportException(new AppException((short) 477, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
            }
        } else {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            StartupDelegate errorDelegate = errorHandler;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setValueVerticalAlignment(answerId=").append(stackCharIdPart).append(", clientKey=").append(stringOfAnswer).append(", vAlign=").append(widthCode).append(") failed. Invalid value for parameter verticalAlignment. ");
            errorDelegate.reportException(new AppException((short) 477, TextBuilder.appendQuestion(this.question, stringBuilder), null, (byte) 2, synevelId));
        }
    }

    @Override
    public Short readShortValue() {
        final PreparedReply textReference = this.state.selectedReply;
        return textReference != null ? textReference.getAnswerId() : null;
    }

    @Override
    public void setTextRef(short sX, String aFirst) {
        this.state.setTextRef(PreparedReply.makeKey(sX, aFirst));
    }

    /**
     * Shows modal dialog reboundDelta and hands its results to the spareBytes function: it fetches
     * the answers registered for this dialog id, drops those failing checkItemDefinition, sorts
     * the rest, posts the dialog, waits for it to close, reads each item view's value by its
     * constraint, groups the values by answerId and clientKey, and calls the handler with the
     * dialog id, the submit flag and that table.
     */
    @Override
    public void defineRecordOp(byte reboundDelta, boolean usePages, String imageIOError, String eitherRowError, Byte auth, String objA, String objB) {
        ScreenBase state = this.state;
        // Refused only when a screen value change is in progress and eventMode is 1, which reports
        // code 478; any other context may open the dialog.
        if (!state.eventState.isScreenValueChange() || state.eventMode != 1) {
            PreparedAnswer[] answers = PreparedAnswer.toArray((Vector) state.answers.dialogAnswers.get(new Byte(reboundDelta)));
            Object selectedItem = null;
            if (auth != null) {
                // The optional selection image is a custom icon whose id is offset by 228 from
                // the given byte. For example, auth=3 reads icon 231.
                selectedItem = state.styleSource.getCustomIcon((short) (auth.byteValue() + 228));
            }

            // Blank button texts fall back to the platform texts for "command-cancel" and
            // "command-ok".
            String cancelCommand = (!StringUtils2.isEmpty(objA)) ? objA : state.services.platform.getText("command-cancel");
            String okCommand = (!StringUtils2.isEmpty(objB)) ? objB : state.services.platform.getText("command-ok");
            Vector sortedAnswersV = new Vector();
            PreparedAnswer answer = null;
            String errorMsg = null;
            for (int i = 0; i < answers.length; i++) {
                answer = answers[i];
                // A non-empty message from checkItemDefinition is prefixed with the answer's id
                // and clientKey and reported with code 283.
                errorMsg = AnswerTypes.checkItemDefinition(state.questionType, answer, state.replacements);
                if (!StringUtils2.isEmpty(errorMsg)) {
                    errorMsg = "The answer with answerId=" + answer.answerId + ", clientKey=" + answer.clientKey + " does not define a valid item. " + errorMsg;
                    AppException ae = new AppException((short) 283, errorMsg, null, (byte) 2);
                    state.errorHandler.reportException(ae);
                    // invalid answers are left out of the dialog
                    continue;
                }

                sortedAnswersV.add(answer);
            }
            // The valid answers are sorted after filtering, so the dialog only ever receives items
            // that passed checkItemDefinition. The indexes used later by the option source refer to this
            // sorted order.
            ValueUtils.sortVector(sortedAnswersV, 0, sortedAnswersV.size() - 1);
            answers = PreparedAnswer.toArray(sortedAnswersV);
            LayerInfo handler = new LayerInfo(reboundDelta, answers, selectedItem,
                    imageIOError, eitherRowError, usePages, cancelCommand, okCommand,
                    state.replacements, state.services);

            ScreenManager screenHandler = ((ScreenManager) state.services.screenManager);
            // No provider of the busy images exists (ImageProvider has no implementor); the dialog
            // only keeps them as tags.
            Object workingImage = null;
            Object currentImage = null;
            // the dialog is shown on the UI thread; block until it has been closed
            screenHandler.dialogShown = true;
            screenHandler.appContext.handler.post(new ShowDialogTask(screenHandler, handler, workingImage, currentImage));
            // Polls dialogShown every 100 ms, so this thread stays blocked until another thread
            // clears the flag and resumes up to 100 ms after that; interrupts are swallowed and
            // the wait continues.
            while (screenHandler.dialogShown) {
                try {
                    Thread.currentThread();
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            }

            QuestionDialog dialog = screenHandler.optionsDialog;
            // Read only after the wait, so it holds the value the dialog left when it closed.
            boolean hideDialog = dialog.submitRequested;
            Vector events = new Vector();
            for (View view : dialog.itemViews) {
                MultiTextItem item = (MultiTextItem) view;
                // Each view is cast to MultiTextItem and its tags are unboxed, so every item view
                // must carry the constraint, answer id, client key and index tags; a missing tag
                // fails with a NullPointerException.
                byte constraint = (Byte) item.getTag(R.id.tag_constraint);
                short answerId = (Short) item.getTag(R.id.tag_answer_id);
                String clientKey = (String) item.getTag(R.id.tag_answer_client_key);
                int index = (Integer) item.getTag(R.id.tag_view_index);
                String value;
                // Constraints not listed below produce no event, so their answers are absent from
                // the handler's table.
                switch (constraint) {
                    case 11:
                    case 60:
                        String entry = "";
                        // Checkbox items give "X" when selected and an empty string otherwise.
                        if (((CheckBoxItemView) item.getValueView()).isSelected()) {
                            entry = "X";
                        }

                        events.add(new ChangeEvent(answerId, clientKey, entry));
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                        value = ((EditText) item.getValueView()).getText().toString();
                        events.add(new ChangeEvent(answerId, clientKey, value));
                        break;
                    case 29:
                        String selectedText = ((AutoSuggestEditText) item.getValueView()).getText().toString();
                        // Maps the typed text back to an option code: every option whose text
                        // equals it adds an event, and no match adds an empty value. With options
                        // (A, 1) and (B, 2), typing B gives 2 and typing C gives an empty string.
                        OptionItem[] items = dialog.formData.getEntryChoices(index);
                        boolean found = false;
                        for (int i = 0; i < items.length; i++) {
                            if (items[i].text.equals(selectedText)) {
                                String code = items[i].code;
                                events.add(new ChangeEvent(answerId, clientKey, code));
                                found = true;
                            }
                        }
                        if (!found) {
                            events.add(new ChangeEvent(answerId, clientKey, ""));
                        }
                        break;
                    case 28:
                        String multiLineText = ((AutoSuggestEditText) item.getValueView()).getText().toString();
                        events.add(new ChangeEvent(answerId, clientKey, multiLineText));
                        break;
                    case 18:
                        value = ((SliderField) item.getValueView()).getValue();
                        events.add(new ChangeEvent(answerId, clientKey, value));
                        break;
                    case 23:
                    case 24:
                        value = ((MultiInputField) item.getValueView()).getValue();
                        events.add(new ChangeEvent(answerId, clientKey, value));
                        break;
                    case 6:
                        String selectedAnswerClientKey = ((ChoiceField) item.getValueView()).getSelectedAnswerItemClientKey();
                        events.add(new ChangeEvent(answerId, clientKey, selectedAnswerClientKey));
                        break;
                    case 38:
                        String radioButtonKey = ((RadioChoiceGroup) item.getValueView()).getCheckedRadioButtonKey();
                        events.add(new ChangeEvent(answerId, clientKey, radioButtonKey));
                        break;
                    default:
                        break;
                }
            }
            ChangeEvent[] in = new ChangeEvent[events.size()];
            ChangeEvent cp;
            for (int i = 0; i < events.size(); i++) {
                cp = (ChangeEvent) events.get(i);
                in[i] = cp;
            }
            // results are grouped per answerId, then keyed by clientKey
            Hashtable eventsHT = new Hashtable();
            for (int i = 0; i < in.length; i++) {
                cp = in[i];
                // Only values for replies still present in answers are kept; they are grouped
                // under the answerId as a decimal string, then by clientKey. For example answerId
                // 12, clientKey k and value X give {"12": {"k": "X"}}, and a later event for the
                // same pair replaces the earlier one.
                if (state.answers.findReply(PreparedReply.makeKey(cp.answerId, cp.clientKey)) != null) {
                    Hashtable forEachIndex = (Hashtable) eventsHT.get(Short.toString(cp.getAnswerId().shortValue()));
                    if (forEachIndex == null) {
                        forEachIndex = new Hashtable();
                        eventsHT.put(Short.toString(cp.getAnswerId().shortValue()), forEachIndex);
                    }
                    forEachIndex.put(cp.clientKey, cp.getValue());
                }
            }
            Object[] args = null;
            args = new Object[3];
            args[0] = new Byte(reboundDelta);
            args[1] = hideDialog;
            args[2] = eventsHT;
            // The handler comes from the state's scriptRunner and its question's spareBytes, which
            // need not be this runner; a failure is reported with code 409 and not rethrown.
            SynevelMelRunner runner = state.scriptRunner;
            byte[] handlerCode = runner.question.spareBytes;
            if (isPresent(handlerCode)) {
                try {
                    runner.callFunction(runner.resolveFunction(handlerCode), args);
                    return;
                } catch (Exception ex) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("");
                    stringBuilder.append(runner.runtime).append("/");
                    stringBuilder.append(runner.question);
                    runner.errorHandler.reportException(new AppException((short) 409, stringBuilder.toString(), ex, (byte) 2, new Integer(runner.runtime.getSynevel().muid)));
                    return;
                }
            }
            return;
        } else {
            Integer synevelId = new Integer(state.dataAccessManager.getSynevel().muid);
            StartupDelegate errorHandler = state.errorHandler;
            String errorMsg = "Failure on showModalDialog(dialogId=" + reboundDelta + "). Cannot be executed in the context of a synchronous handled ScreenValueChangeEvent.";
            errorMsg = TextBuilder.appendQuestion(state.question, new StringBuilder(errorMsg));
            AppException ae = new AppException((short) 478, errorMsg, (byte) 2, synevelId);
            errorHandler.reportException(ae);
        }

    }

    @Override
    public void setFlagValue(boolean index) {
        this.state.setFlagValue(true, index);
    }

    /**
     * Clears the marked flag of one answer, the single-answer form of clearPending; unknown or
     * unmarked answers are left alone.
     */
    @Override
    public void setLabelled(short stackCharIdPart, String stringOfAnswer) {
        final String wclienkey = PreparedReply.makeKey(stackCharIdPart, stringOfAnswer);
        final PreparedAnswer answer = this.state.answers.get(wclienkey);
        if (answer != null) {
            if (answer.marked) {
                answer.marked = false;
                this.state.markChanged(answer);
            }
        }

    }

    @Override
    public void pushFlagOp(boolean commandD) {
        this.state.pushFlagOp(true, commandD);
    }

    @Override
    public void opDispose() {
        this.settings.locked = true;
    }

    /**
     * Sets levelCode, the group id that markAnswer checks, only inside onEnterAssignment; outside
     * it, for values below -1, or for an unknown answer, code 467 is reported. markChanged is not
     * called.
     */
    @Override
    public void setSlotFlag(short stackCharIdPart, String stringOfAnswer, byte groupValue) {
        String error = null;
        // As in setTypedField, a byte is never above 127, so only -128 to -2 fail.
        final boolean isValid = (groupValue >= (byte) -1 && groupValue <= 127);
        if (!this.state.eventState.isOnEnterAssignment()) {
            error = new String("Can only be executed in MEL onEnterAssignment.");
        } else {
            if (!isValid) {
                error = new String("Invalid groupId.");
            } else {
                final PreparedAnswer answer = this.state.answers.find(stackCharIdPart, stringOfAnswer);
                if (answer != null) {
                    answer.levelCode = groupValue;
                } else {
                    error = new String("Could not find answer with given answerId & clientKey.");
                }
            }

        }
        if (!StringUtils2.isEmpty(error)) {
            Integer synevelId = new Integer(this.runtime.getSynevel().muid);
            errorHandler.reportException(new AppException((short) 467, "Failure on setGroupId(answerId=" + stackCharIdPart + ", clientKey=" + stringOfAnswer + ", groupId=" + groupValue + "): " + error, (byte) 2, synevelId));
        }

    }

    /**
     * Fixed text that reads no state, so it is the same for every runner.
     */
    @Override
    public String toString() {
        return "SynevelMELRunner=[]";
    }
}
