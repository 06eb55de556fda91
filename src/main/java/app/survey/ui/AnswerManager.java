/*
 * Keeps a question's prepared answers in two levels of horizontal groups, and tracks the one
 * current selection and the radio-button groups. indexAnswers fills primaryIndex and
 * secondaryIndex, which map a group id to the position of its header, and primaryGroups and
 * secondaryGroups, which map a group id to the positions of its members. findAnswer, getIndices,
 * sortAnswers, layoutAnswers and the group getters read those tables, so indexAnswers must run
 * first on the same answer array. The apply, restore, select and radio methods update selection,
 * selectionCopy and radioGroups, and record changed keys through changes. The trailing accessors
 * read answerTable.secondGroup by position, and many only forward to other methods under the names
 * the views call.
 */
package app.survey.ui;

import app.style.Point2;
import app.style.EdgeInsets;
import app.style.ValueProvider;

import android.graphics.Bitmap;

import app.data.ChangeEvent;
import app.layout.ItemSpec;
import options.OptionItem;

import app.manager.ServiceManager;
import app.manager.AppSettings;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.masterdata.Question;

import navigation.CycleState;
import navigation.NavigationAnswer;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import app.menu.SynevelQuestionState;

import app.core.AppContext;
import app.core.ScreenInfo;

import app.dispatch.AppConfig;
import app.access.DataAccessManager;
import app.format.KeyFormatter;
import app.ui.util.ViewStyles;
import screen.ScreenSearchHelper;
import app.util2.ValueUtils;
import app.screens.ScreenTypes;
import app.questionstate.ScreenBase;
import config.AnswerTypes;
import app.resolver.Scorer;
import app.util3.StringUtils2;

public abstract class AnswerManager extends ScreenBase {
    /**
     * Maps a primary group id (an answer's levelCode) to the position of that group's header in
     * the array last given to indexAnswers, or -1 when no such header was found. With 128 slots,
     * every id from 0 to 127 fits; any other negative id than -1 would index out of bounds.
     */
    public int[] primaryIndex;
    /**
     * Maps a Byte primary id to a Vector of Integer positions: headers that carry both ids, plus
     * non-header answers whose levelCode is that id.
     */
    public Hashtable primaryGroups;
    /**
     * Maps a secondary group id (an answer's levelA) to its header position, or -1. It is filled
     * the same way as primaryIndex and has the same 0 to 127 range.
     */
    public int[] secondaryIndex;
    /**
     * Maps a Byte secondary id to the positions of non-header answers that have that levelA and no
     * levelCode.
     */
    public Hashtable secondaryGroups;
    /**
     * Optimization for storing the radio button selections so we don't have to iterate over all answers when reading group id.
     */
    public Hashtable radioGroups;
    /**
     * Selection saved by applyAnswer while assignments are being left. restoreSelection re-selects
     * it after it undoes a replaceable selection.
     */
    public NavigationAnswer selectionCopy;
    /**
     * Byte group id to Byte value, written by setAnswerGroupKey and read by getMappedType; entries
     * are never removed here.
     */
    public Hashtable typeOverrides = new Hashtable<>();
    /**
     * Computed once in the constructor from questionType, so a later change to questionType does
     * not update it.
     */
    public boolean hasSpecialType;

    public AnswerManager(final int n, final boolean b, final ServiceManager appSettings, final AppConfig appConfigStub, final CycleState cycleState, final Question question, final DataAccessManager dataAccessManager, final SynevelQuestionState questionState) {
        super(n, b, appSettings, appConfigStub, cycleState, question, dataAccessManager, questionState);
        final byte type = this.questionType;
        // True for question types 5, 6, 18 and 19; nothing else in this class writes the flag
        // again.
        this.hasSpecialType = (type == 5 || type == 6 || type == 18 || type == 19);
    }

    /**
     * Does nothing while the screen is inactive. When b is true and the question type
     * auto-selects, selectFirstAvailable then makes sure a selectable answer holds the selection.
     */
    @Override
    public void onAnswerAdded(final PreparedAnswer preparedAnswer, final boolean b) {
        if (this.isActive()) {
            this.updateAnswer(preparedAnswer);
            if (b && ScreenTypes.autoSelectsFirst(this.questionType)) {
                this.selectFirstAvailable();
            }
        }
    }

    /**
     * A position at or past the end of secondGroup passes null to the helper instead of throwing;
     * a negative position still throws. Several accessors below use the same guard.
     */
    public float getSpeed(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        return ScreenSearchHelper.getLowerBound(n >= answers.length ? null : answers[n], this.answersByKey);
    }

    /**
     * Reads levelE from the header of secondary group b. It falls back to 2 when b is -1 or the
     * group has no header.
     */
    public byte getSecondaryDefault(final byte b) {
        final PreparedAnswer answer = this.findAnswer(this.secondaryIndex, b);
        if (answer != null) {
            return answer.levelE;
        }
        return 2;
    }

    /**
     * The value is true when the helper judges the answer's options all numeric; a position out of
     * range passes null and no options for the same position.
     */
    public boolean isVisible(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        return ScreenSearchHelper.allNumeric(n >= answers.length ? null : answers[n], this.getOptionItems(n));
    }

    @Override
    public String getAnswerValueText(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        return ScreenSearchHelper.getDisplayText(n >= answers.length ? null : answers[n], this.answersByKey);
    }

    /**
     * Appends position i under key and creates the Vector the first time the key is seen.
     * Duplicates are kept, and the order of the positions is the order of the calls, so
     * sortAnswers later visits members in array order.
     */
    public final void addToIndexGroup(final Hashtable hashtable, final Byte key, final int i) {
        if (hashtable.containsKey(key)) {
            ((Vector) hashtable.get(key)).addElement(new Integer(i));
        }
        else {
            final Vector value = new Vector<>();
            value.addElement(new Integer(i));
            hashtable.put(key, value);
        }
    }

    /**
     * True only when secondary group b has a header and that header itself belongs to a primary
     * group (its levelCode is not -1).
     */
    public boolean hasPrimary(final byte b) {
        final PreparedAnswer answer = this.findAnswer(this.secondaryIndex, b);
        return answer != null && answer.levelCode != -1;
    }

    @Override
    public EdgeInsets getAnswerPadding(final int n) {
        // Group-type answers keep the inherited top and bottom padding but get zero on the other
        // two sides. For example, insets of 2, 3, 2, 3 become 2, 0, 2, 0, so a group adds no
        // horizontal padding around its members.
        final EdgeInsets answerPadding = super.getAnswerPadding(n);
        if (AnswerTypes.isGroup(this.getAnswerTypeOf(n))) {
            return new EdgeInsets(answerPadding.top, (byte)0, answerPadding.bottom, (byte)0);
        }
        return answerPadding;
    }

    public EdgeInsets getBounds(final byte b) {
        // Takes the insets of the header of secondary group b, with all-zero fallbacks when b is
        // -1 or there is no header.
        return ScreenSearchHelper.resolveAltInsets(this.findAnswer(this.secondaryIndex, b), (byte)0, (byte)0, (byte)0, (byte)0);
    }

    /**
     * Always returns a new array, never null. Both -1 and an id with no entry give an empty array.
     * The table must be one of the two built by indexAnswers, keyed by Byte.
     */
    public final int[] getIndices(final Hashtable hashtable, final byte b) {
        if (b == -1) {
            return new int[0];
        }
        final Vector vector = (Vector) hashtable.get(new Byte(b));
        if (vector == null) {
            return new int[0];
        }
        return StringUtils2.toIntArray(vector);
    }

    /**
     * A null answer is ignored. A change is recorded only when the answer currently has text, b is
     * true and events are being sent. The answer's selection state is then reset to false in every
     * case.
     */
    public void refreshAnswer(final PreparedAnswer preparedAnswer, final boolean b) {
        if (preparedAnswer != null) {
            if (preparedAnswer.hasText() && b && this.eventState.isNotifying()) {
                this.changes.markChanged(preparedAnswer.getKey());
            }
            AnswerTypes.setSelectionState(preparedAnswer, preparedAnswer.displayCode, preparedAnswer.type, preparedAnswer.valueCode, false);
        }
    }

    /**
     * Returns "" when the position is out of range or the answer has no textKey. Otherwise the
     * textKey is looked up in answersByKey.
     */
    public String getAnswerText3(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        PreparedAnswer preparedAnswer;
        if (n >= answers.length) {
            preparedAnswer = null;
        }
        else {
            preparedAnswer = answers[n];
        }
        final Hashtable answersByKey = this.answersByKey;
        if (preparedAnswer != null) {
            final String textKey = preparedAnswer.textKey;
            if (textKey != null) {
                return StringUtils2.lookup(answersByKey, textKey);
            }
        }
        return "";
    }

    /**
     * Compares by equals, so every other answer has its selection state reset, without change
     * notices when b is false. Under the usual equals contract, null refreshes all answers.
     */
    public void refreshOtherAnswers(final PreparedAnswer preparedAnswer, final boolean b) {
        final Enumeration elements = this.answerTable.elements();
        while (elements.hasMoreElements()) {
            final PreparedAnswer preparedAnswer2 = (PreparedAnswer) elements.nextElement();
            if (!preparedAnswer2.equals(preparedAnswer)) {
                this.refreshAnswer(preparedAnswer2, b);
            }
        }
    }

    public int[] getSecondaryIndices(final byte b) {
        return this.getIndices(this.secondaryGroups, b);
    }

    /**
     * The id is used directly as an array index, so it must be -1 or 0 to 127. Both -1 and an
     * empty slot give null; otherwise the header is fetched from answerTable by its position.
     */
    public PreparedAnswer findAnswer(final int[] array, final byte b) {
        if (b == -1) {
            return null;
        }
        final int n = array[b];
        if (n != -1) {
            return this.answerTable.getAt(n);
        }
        return null;
    }

    /**
     * The array has zero or one element: the reply of the current selection.
     */
    public PreparedReply[] getSelectionArray() {
        final NavigationAnswer selection = this.selection;
        if (selection != null) {
            return new PreparedReply[] { selection.answer };
        }
        return new PreparedReply[0];
    }

    /**
     * Only for answers that AnswerTypes places in a group. It then scans every position, n
     * included, for a group-type answer with the same id from getPrimaryTypeAt. The cost is one
     * pass over all answers for each call.
     */
    public boolean hasVisibleSibling(final int n) {
        final byte answerTypeOf = this.getAnswerTypeOf(n);
        final byte primaryTypeAt = this.getPrimaryTypeAt(n);
        if (AnswerTypes.isInGroup(answerTypeOf, primaryTypeAt)) {
            for (int count = this.getCount(), i = 0; i < count; ++i) {
                if (this.isAnswerType(i) && this.getPrimaryTypeAt(i) == primaryTypeAt) {
                    return true;
                }
            }
        }
        return false;
    }

    public int[] getPrimaryIndices(final byte b) {
        return this.getIndices(this.primaryGroups, b);
    }

    /**
     * Rebuilds all four index structures from scratch in two passes. The first pass registers
     * headers (valueCode 33) and the second files every other answer under its group. For example,
     * take [H: valueCode 33, levelCode 1, levelA -1] and [M: another valueCode, levelCode 1,
     * levelA -1]. The first pass sets primaryIndex[1] = 0, and the second sets primaryGroups{1:
     * [1]}. If M has the focus or a default, H is also reply-marked.
     */
    public void indexAnswers(final PreparedAnswer[] array) {
        final int length = array.length;
        this.primaryGroups = new Hashtable<>();
        this.secondaryGroups = new Hashtable<>();
        // Every slot starts at -1 (no header), so findAnswer can tell a missing header from
        // position 0.
        this.primaryIndex = new int[128];
        this.secondaryIndex = new int[128];
        int i = 0;
        while (i < 128) {
            this.primaryIndex[i] = -1;
            this.secondaryIndex[i] = -1;
            ++i;
        }
        // Group headers (attribute type 33) first, so members can be linked to them below.
        for (int j = 0; j < length; ++j) {
            final PreparedAnswer preparedAnswer = array[j];
            // A header with only a primary id becomes that group's primary header. A header with a
            // secondary id becomes the secondary header, and if it also has a primary id it is
            // listed as a member of that primary group rather than as its header.
            if (preparedAnswer.valueCode == 33) {
                final byte y = preparedAnswer.levelCode;
                final byte b0 = preparedAnswer.levelA;
                if (y != -1 && b0 == -1) {
                    this.primaryIndex[y] = j;
                }
                if (b0 != -1) {
                    this.secondaryIndex[b0] = j;
                    if (y != -1) {
                        this.addToIndexGroup(this.primaryGroups, new Byte(y), j);
                    }
                }
            }
        }
        // Second pass: primaryIndex is complete by now, so a member can mark its header whatever
        // their relative order in the array.
        for (int k = 0; k < length; ++k) {
            final PreparedAnswer preparedAnswer2 = array[k];
            final byte y2 = preparedAnswer2.levelCode;
            final byte b2 = preparedAnswer2.levelA;
            if (preparedAnswer2.valueCode != 33) {
                // A non-header answer with a primary id joins only the primary group, even if it
                // also has a secondary id; only answers without a primary id reach the secondary
                // branch.
                if (y2 != -1) {
                    this.addToIndexGroup(this.primaryGroups, new Byte(y2), k);
                    // The header is reply-marked when one of its members has the focus or a
                    // default, and only when that header exists.
                    if (this.primaryIndex[y2] != -1 && (preparedAnswer2.equals(this.focusedAnswer) || preparedAnswer2.hasDefault)) {
                        array[this.primaryIndex[y2]].setReplyMarked(true);
                    }
                }
                else if (b2 != -1) {
                    this.addToIndexGroup(this.secondaryGroups, new Byte(b2), k);
                    if (preparedAnswer2.levelCode != -1 && this.primaryIndex[preparedAnswer2.levelCode] != -1 && (preparedAnswer2.equals(this.focusedAnswer) || preparedAnswer2.hasDefault)) {
                        array[this.primaryIndex[preparedAnswer2.levelCode]].setReplyMarked(true);
                    }
                }
            }
            else if (y2 != -1 && b2 == -1 && preparedAnswer2.equals(this.focusedAnswer)) {
                preparedAnswer2.setReplyMarked(true);
            }
        }
    }

    /**
     * Returns false while the limit flag is off. With the flag on, a minimum of 0 gives true;
     * otherwise the value is true once the answer count reaches the minimum, so a minimum of 10
     * with 12 answers gives true and with 8 gives false.
     */
    public boolean hasTimeRemaining() {
        if (!AppFlags.isLimitEnabled()) {
            return false;
        }
        if (this.services.syncHelper.getMinSearchItems() == 0L) {
            return true;
        }
        return this.getCount() >= this.services.syncHelper.getMinSearchItems();
    }

    public void restoreSelection() {
        final NavigationAnswer selection = this.selection;
        if (selection != null) {
            final PreparedAnswer answer = selection.answer;
            // A selection on a fixed answer is left untouched.
            if (AnswerTypes.isFixed(answer.valueCode)) {
                return;
            }
            // Only a selection whose replaceable flag is set is undone. Its selection state is
            // reset without a change notice, and then the saved selectionCopy, if any, is selected
            // again as a non-replaceable selection. selectionCopy itself is kept, so a later call
            // can restore it again.
            if (this.selection.replaceable) {
                this.refreshAnswer(answer, false);
                this.selection = null;
                final NavigationAnswer saved = this.selectionCopy;
                if (saved != null) {
                    AnswerTypes.select(saved.answer, true);
                    this.selection = new NavigationAnswer(this.selectionCopy.answer, false);
                }
            }
        }
    }

    /**
     * Group headers are removed together with their members: all answers sharing the
     * secondaryGroup when the group allows multiple answers, otherwise all sharing the
     * primaryGroup, or the secondaryGroup when the header has no primaryGroup. A listener is told
     * of each removal only while notifying. Removing the selected
     * header is refused during onLeaveAssignments.
     */
    @Override
    public void removeAnswer(final short answerId, final String clientKey) throws Exception {
        // The table key is built from the id and clientKey the same way PreparedReply builds it,
        // and an unknown answer raises an exception.
        final String key = PreparedReply.makeKey(answerId, clientKey);
        final PreparedAnswer answer = this.answerTable.getByName(key);
        if (answer == null) {
            throw new Exception("Cannot remove answer with answerId=" + (int) answerId + " clientKey=" + clientKey
                    + " since the answer does not exist.");
        }
        final byte attributeType = answer.valueCode;
        final boolean notifying = this.eventState.isNotifying();
        // Non-group answers go to the base class removal, and the group handling below never runs
        // for them.
        if (AnswerTypes.isGroup(attributeType)) {
            final NavigationAnswer selection = this.selection;
            // Dropping the selection first keeps selection from pointing at a removed header;
            // during onLeaveAssignments the exception leaves everything in place.
            if (selection != null && StringUtils2.areEqual(selection.answerKey, key)) {
                if (this.eventState.isLeavingAssignments()) {
                    throw new Exception("A selected answer cannot be removed in onLeaveAssignments.");
                }
                this.selection = null;
            }
            // True only when levelA names a secondary group whose header is enabled, so a levelA
            // of -1 always takes the other branch.
            final boolean multiple = this.allowsMultiple(answer.levelA);
            int i = 0;
            // Removing a group header also removes every answer of its group.
            if (multiple) {
                final byte secondaryGroup = answer.levelA;
                this.answerTable.removeByName(key);
                if (notifying) {
                    this.changes.markRemoved(key);
                }
                // Members are read from a copy made after the header is removed, so removing
                // entries from answerTable does not disturb the loop.
                final PreparedAnswer[] answers = this.answerTable.toArray();
                final int length = answers.length;
                for (; i < length; i++) {
                    final PreparedAnswer member = answers[i];
                    if (secondaryGroup == member.levelA) {
                        final String memberKey = member.getKey();
                        this.answerTable.removeByName(memberKey);
                        if (notifying) {
                            this.changes.markRemoved(memberKey);
                        }
                    }
                }
            }
            else {
                final byte primaryGroup = answer.levelCode;
                this.answerTable.removeByName(key);
                if (notifying) {
                    this.changes.markRemoved(key);
                }
                final PreparedAnswer[] answers = this.answerTable.toArray();
                final int length = answers.length;
                for (; i < length; i++) {
                    final PreparedAnswer member = answers[i];
                    // The primary id decides when it is set; otherwise the secondary id is used,
                    // and when both are -1 nothing besides the header is removed. For example, a
                    // header with levelCode 2 removes every answer with levelCode 2; one with
                    // levelCode -1 and levelA 4 removes every answer with levelA 4.
                    if (primaryGroup != -1 ? primaryGroup == member.levelCode : answer.levelA != -1 && answer.levelA == member.levelA) {
                        final String memberKey = member.getKey();
                        this.answerTable.removeByName(memberKey);
                        if (notifying) {
                            this.changes.markRemoved(memberKey);
                        }
                    }
                }
            }
        }
        else {
            super.removeAnswer2(answerId, clientKey);
        }
    }

    /**
     * Builds the display order. Each header is emitted followed by its members, and members whose
     * header exists are emitted only through that header. The two tables record primary and
     * secondary ids already emitted, so a group appears once even when several answers refer to
     * it. Positions come from indexAnswers and must refer to this same array.
     */
    public PreparedAnswer[] sortAnswers(final PreparedAnswer[] array) {
        final Vector vector = new Vector<PreparedAnswer>();
        final int length = array.length;
        final Hashtable hashtable = new Hashtable<Byte, Byte>();
        final Hashtable hashtable2 = new Hashtable<Byte, Byte>();
        for (int i = 0; i < length; ++i) {
            final PreparedAnswer preparedAnswer = array[i];
            final byte h = preparedAnswer.valueCode;
            final byte y = preparedAnswer.levelCode;
            final byte b0 = preparedAnswer.levelA;
            if (AnswerTypes.isGroup(h)) {
                // A primary-only header is followed by its primary members in array order. A
                // member that carries a secondary id is treated as a nested secondary header,
                // which is followed by its own members.
                if (y != -1 && b0 == -1) {
                    if (!hashtable.containsKey(new Byte(y))) {
                        final Byte o = new Byte(y);
                        hashtable.put(o, o);
                        vector.addElement(preparedAnswer);
                        final int[] primaryIndices = this.getPrimaryIndices(y);
                        for (int j = 0; j < primaryIndices.length; ++j) {
                            final PreparedAnswer preparedAnswer2 = array[primaryIndices[j]];
                            final byte b2 = preparedAnswer2.levelA;
                            // Since primaryGroups holds only answers with this levelCode, the
                            // deciding test is whether the member has a secondary id.
                            if (preparedAnswer2.levelCode != y || b2 == -1) {
                                vector.addElement(array[primaryIndices[j]]);
                            }
                            else {
                                if (hashtable2.containsKey(new Byte(b2))) {
                                    continue;
                                }
                                final Byte o2 = new Byte(b2);
                                hashtable2.put(o2, o2);
                                vector.add(preparedAnswer2);
                                final int[] secondaryIndices = this.getSecondaryIndices(b2);
                                final int length2 = secondaryIndices.length;
                                final ItemSpec[] array2 = new ItemSpec[length2];
                                final PreparedAnswer preparedAnswer3 = array[this.secondaryIndex[b2]];
                                for (int k = 0; k < secondaryIndices.length; ++k) {
                                    // Each member is wrapped with its position, levelC,
                                    // displayCode and text, plus the flagKind of its secondary
                                    // header, and the ValueUtils.sort order decides the output.
                                    // The spec keeps the position so the sorted result can be
                                    // mapped back to answers.
                                    array2[k] = new ItemSpec(secondaryIndices[k], array[secondaryIndices[k]].levelC, array[secondaryIndices[k]].displayCode, array[secondaryIndices[k]].answerText, preparedAnswer3.flagKind);
                                }
                                // With no members the range is 0 to -1 and nothing is sorted.
                                ValueUtils.sort(array2, 0, length2 - 1, null);
                                for (int l = 0; l < length2; ++l) {
                                    vector.addElement(array[array2[l].index]);
                                }
                            }
                        }
                    }
                }
                else {
                    // A secondary header that also has a primary id is skipped here because it was
                    // emitted under its primary header. One with no secondary id, or one already
                    // emitted, is skipped too.
                    if (y != -1 || b0 == -1 || hashtable2.containsKey(new Byte(b0))) {
                        continue;
                    }
                    final Byte o3 = new Byte(b0);
                    hashtable2.put(o3, o3);
                    vector.addElement(preparedAnswer);
                    final int[] secondaryIndices2 = this.getSecondaryIndices(b0);
                    final PreparedAnswer preparedAnswer4 = array[this.secondaryIndex[b0]];
                    final int length3 = secondaryIndices2.length;
                    final ItemSpec[] array3 = new ItemSpec[length3];
                    for (int n = 0; n < secondaryIndices2.length; ++n) {
                        array3[n] = new ItemSpec(secondaryIndices2[n], array[secondaryIndices2[n]].levelC, array[secondaryIndices2[n]].displayCode, array[secondaryIndices2[n]].answerText, preparedAnswer4.flagKind);
                    }
                    ValueUtils.sort(array3, 0, length3 - 1, null);
                    for (int n2 = 0; n2 < length3; ++n2) {
                        vector.addElement(array[array3[n2].index]);
                    }
                }
            }
            else if (AnswerTypes.isInGroup(h, y)) {
                // Members of a primary group are emitted here only when the group has no header;
                // otherwise their header has emitted them.
                if (this.primaryIndex[y] == -1) {
                    vector.addElement(array[i]);
                }
            }
            else if (AnswerTypes.isInGroup(h, b0) && y == -1) {
                // The same rule for members of a secondary group with no primary id: they are
                // emitted here only when the secondary header is missing.
                if (this.secondaryIndex[b0] == -1) {
                    vector.addElement(array[i]);
                }
            }
            else {
                // Answers outside any group keep their original relative order.
                vector.addElement(array[i]);
            }
        }
        return PreparedAnswer.toArray(vector);
    }

    /**
     * A null reply is ignored, and the reply's key must name an answer in answerTable. A non-empty
     * reply on a selectable answer makes it the selection. Otherwise the answer only takes the
     * reply, and loses the selection if it held it.
     */
    public void applyAnswer(final PreparedReply preparedReply) {
        if (preparedReply != null) {
            final boolean leaving = this.eventState.isLeavingAssignments();
            final boolean temporary = this.eventState.isTemporary();
            final String key = preparedReply.getKey();
            final PreparedAnswer answer = this.answerTable.getByName(key);
            final boolean hasValue = !StringUtils2.isEmpty(preparedReply.getReplyText());
            final boolean selectable = AnswerTypes.isSelectable(answer.valueCode);
            if (hasValue && selectable) {
                // The leaving state is passed so AnswerTypes can treat selections made while
                // leaving assignments differently.
                AnswerTypes.selectReply(preparedReply, answer.displayCode, this.questionType, answer.valueCode, this.eventState.isLeavingAssignments());
                answer.copyReplyFrom(preparedReply);
                // Other answers are reset without change notices, so only one answer keeps a
                // selection state.
                this.refreshOtherAnswers(answer, false);
                // A selection made in a temporary event state is replaceable, so restoreSelection
                // can undo it later.
                this.selection = new NavigationAnswer(answer, temporary);
                if (leaving) {
                    // While leaving assignments, the selection is also saved as selectionCopy,
                    // which is what restoreSelection falls back to.
                    this.selectionCopy = new NavigationAnswer(answer, false);
                }
            }
            else if (!hasValue || hasValue && !selectable) {
                final NavigationAnswer selection = this.selection;
                // Outside onLeaveAssignments, clearing the selected answer also drops a
                // selectionCopy for the same key, so restoreSelection cannot bring it back.
                if (selection != null && StringUtils2.areEqual(selection.answerKey, key) && !leaving) {
                    final NavigationAnswer saved = this.selectionCopy;
                    if (saved != null && StringUtils2.areEqual(saved.answerKey, this.selection.answerKey)) {
                        this.selectionCopy = null;
                    }
                    this.selection = null;
                }
                answer.copyReplyFrom(preparedReply);
            }
        }
    }

    /**
     * radioGroups maps each group id (subCodeC) to the answer that currently holds the group. A
     * non-empty reply takes the group, and the previous holder is unmarked and reported. An empty
     * reply from the current holder frees the group. For example, if group 3 is held by A and B
     * gets a reply, then A is unmarked and radioGroups becomes {3: B}.
     */
    public void setRadioSelection(final PreparedReply preparedReply, final PreparedAnswer preparedAnswer) {
        if (this.radioGroups == null) {
            this.radioGroups = new Hashtable<>();
        }
        final Byte key = preparedAnswer.subCodeC;
        final PreparedAnswer preparedAnswer2 = (PreparedAnswer) this.radioGroups.get(key);
        if (!StringUtils2.isEmpty(preparedReply.getReplyText())) {
            if (preparedAnswer2 != null && preparedAnswer2 != preparedAnswer) {
                preparedAnswer2.setReplyMarked(false);
                this.changes.markChanged(preparedAnswer2.getKey());
            }
            this.radioGroups.put(key, preparedAnswer);
        }
        else if (preparedAnswer == preparedAnswer2) {
            this.radioGroups.remove(key);
        }
        // The reply is applied and the answer reported in every case. Unlike the other paths here,
        // this one records changes whether or not events are being sent.
        this.applyReply(preparedAnswer, preparedReply);
        this.changes.markChanged(preparedAnswer.getKey());
    }

    /**
     * A position out of range passes null to the helper.
     */
    @Override
    public boolean isAnswerLocked(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        return ScreenSearchHelper.isRequiredInput(n >= answers.length ? null : answers[n]);
    }

    /**
     * This setter and the other setAnswer setters find the answer by id and clientKey and silently
     * ignore an unknown pair.
     */
    @Override
    public void setAnswerFlag(final short s, final String s2, final byte flag) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null) {
            e.flagCodeA = flag;
        }
    }

    /**
     * Works like applyAnswer with these differences. An empty reply drops the selection only
     * outside a temporary state. A non-empty reply first resets the previous selection with a
     * change notice, and then always makes this answer a non-replaceable selection, whatever its
     * type. selectionCopy is never touched, and the key must name an existing answer.
     */
    public void applyAnswerState(final PreparedReply preparedReply) {
        final boolean temporary = this.eventState.isTemporary();
        final boolean notifying = this.eventState.isNotifying();
        if (preparedReply != null) {
            final String key = preparedReply.getKey();
            final PreparedAnswer answer = this.answerTable.getByName(key);
            if (StringUtils2.isEmpty(preparedReply.getReplyText())) {
                final NavigationAnswer selection = this.selection;
                if (selection != null && StringUtils2.areEqual(selection.answerKey, answer.getKey()) && !temporary) {
                    this.selection = null;
                }
                // The change is reported only when the answer had text, that is, when clearing it
                // is a visible change.
                if (answer.hasText() && notifying) {
                    this.changes.markChanged(answer.getKey());
                }
                answer.copyReplyFrom(preparedReply);
            }
            else {
                // The change is reported only when the answer had no text before.
                if (!answer.hasText() && notifying) {
                    this.changes.markChanged(key);
                }
                final NavigationAnswer selection = this.selection;
                if (selection != null) {
                    this.refreshAnswer(selection.answer, true);
                }
                AnswerTypes.selectReply(preparedReply, answer.displayCode, this.questionType, answer.valueCode, this.eventState.isLeavingAssignments());
                answer.copyReplyFrom(preparedReply);
                this.selection = new NavigationAnswer(answer, false);
            }
        }
    }

    @Override
    public void setAnswerDecimals(final short s, final String s2, final byte decimals) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null) {
            e.scoreD = (int) decimals;
        }
    }

    /**
     * A selection on a non-selectable answer is dropped first, except while leaving assignments.
     * If no selection remains, the first selectable answer in answerTable order is selected and
     * reported. A selectable current selection is left as it is, and with no selectable answers
     * the selection stays null.
     */
    public void selectFirstAvailable() {
        final boolean leaving = this.eventState.isLeavingAssignments();
        final NavigationAnswer selection = this.selection;
        if (selection != null) {
            final byte h = selection.answer.valueCode;
            if (!leaving && AnswerTypes.isNotSelectable(h)) {
                this.refreshAnswer(this.selection.answer, true);
                this.selection = null;
            }
        }
        if (this.selection == null) {
            for (final PreparedAnswer preparedAnswer : this.answerTable.toArray()) {
                if (!AnswerTypes.isNotSelectable(preparedAnswer.valueCode)) {
                    AnswerTypes.setSelectionState(preparedAnswer, preparedAnswer.displayCode, preparedAnswer.type, preparedAnswer.valueCode, true);
                    if (this.eventState.isNotifying()) {
                        this.changes.markChanged(preparedAnswer.getKey());
                    }
                    this.selection = new NavigationAnswer(preparedAnswer, false);
                    // Returning here stops at the first match, so at most one answer is selected.
                    return;
                }
            }
        }
    }

    /**
     * A position out of range passes null to the helper.
     */
    public float getScale(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        return ScreenSearchHelper.getUpperBound(n >= answers.length ? null : answers[n], this.answersByKey);
    }

    public boolean isDisplayable(final int n) {
        // The id from getPrimaryTypeAt, which may be a primary id, is looked up among the
        // secondary headers by allowsMultiple.
        return AnswerTypes.isGroup(this.getAnswerTypeOf(n)) && this.allowsMultiple(this.getPrimaryTypeAt(n));
    }

    @Override
    public void setAnswerValueMax(final short s, final String s2, final float valueMax) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null) {
            e.ratioD = valueMax;
        }
    }

    /**
     * Returns the primary id when the answer has only a primary id and that header exists. Failing
     * that, it returns the secondary id when that header exists, and otherwise -1. For example,
     * levelCode 2 with levelA -1 and primaryIndex[2] = 5 gives 2; with primaryIndex[2] = -1,
     * findAnswer(-1) gives null and the result is -1.
     */
    public byte getPrimaryTypeAt(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        PreparedAnswer answer;
        if (n >= answers.length) {
            answer = null;
        }
        else {
            answer = answers[n];
        }
        if (answer != null) {
            final byte y = answer.levelCode;
            final byte b0 = answer.levelA;
            if (y != -1 && b0 == -1 && this.findAnswer(this.primaryIndex, y) != null) {
                return y;
            }
            if (this.findAnswer(this.secondaryIndex, b0) != null) {
                return b0;
            }
        }
        return -1;
    }

    @Override
    public void setAnswerBorder(final short s, final String s2, final byte border) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null) {
            e.borderCode = border;
        }
    }

    @Override
    public void setAnswerFont(final short s, final String s2, final byte font) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null) {
            e.fontCode = font;
        }
    }

    public boolean isAnswerType(final int n) {
        return AnswerTypes.isGroup(this.getAnswerTypeOf(n));
    }

    /**
     * Unlike setAnswerRatioC, this setter writes only when AnswerTypes allows a ratio for this
     * question type and answer type.
     */
    @Override
    public void setAnswerRatio(final short s, final String s2, final float ratio) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null && AnswerTypes.supportsRatio(this.questionType, e.valueCode)) {
            e.ratioA = ratio;
        }
    }

    /**
     * Measures each member of secondary group group and packs the members into rows no wider than
     * maxWidth. It then shares each row's leftover width among the stretchable items by weight.
     * The result is empty when the group has no enabled header.
     */
    public ItemSpec[][] layoutAnswers(final byte group, final short maxWidth, final Scorer scorer, final AnswerTypes answerTypes) {
        final int[] indices = this.getIndices(this.secondaryGroups, group);
        // Position to stretch weight. It starts as the member's fixed width (levelD) and is
        // replaced by a measured width when levelD is negative.
        final Hashtable hashtable = new Hashtable<>();
        if (this.allowsMultiple(group)) {
            final int length = indices.length;
            final ItemSpec[] items = new ItemSpec[length];
            for (int i = 0; i < indices.length; i++) {
                final int index = indices[i];
                final String text = this.getAnswerTextByIndex(index);
                final byte answerStyle = this.getAnswerStyle(index);
                final PreparedAnswer answer = this.answerTable.getAt(index);
                final byte fixedWidth = answer.levelD;
                hashtable.put(new Integer(index), new Integer(fixedWidth));
                final EdgeInsets margin = this.getAnswerMargin(index);
                final EdgeInsets padding = this.getAnswerPadding(index);
                // The horizontal margin and padding are measured separately because question type
                // 5 adds both outside the content, while other types add padding into the content
                // width.
                final int marginWidth = ViewStyles.getSpacingForType(margin.left) + ViewStyles.getSpacingForType(margin.right);
                final int paddingWidth = ViewStyles.getSpacingForType(padding.left) + ViewStyles.getSpacingForType(padding.right);
                final Object theme = ((AppContext) this.services.spiFactory).screen;
                final byte type = this.questionType;
                final byte answerType = this.getAnswerTypeOf(index);
                final Object value = this.hasAnswer(index) ? this.getAnswerValueText(index) : null;
                final byte flags = (byte) this.getFlags();
                final Point2 captionFont = this.getCaptionFont(index);
                String captionHint = this.getCaptionHint(index);
                final Point2 captionHintFont = this.getCaptionHintFont(index);
                String valueText = this.getValueText(index);
                final Point2 valueFont = this.getValueFont(index);
                String valueHint = this.getValueHint(index);
                final Point2 valueHintFont = this.getValueHintFont(index);
                final OptionItem[] choices = this.getOptionItems(index);
                byte layoutType;
                // For question types 6, 18 and 19, every answer except types 9 and 72 takes layout
                // type 14, 30 or 39 in turn. All later measuring uses layoutType, not the answer's
                // own type.
                if ((type == 6 || type == 18 || type == 19) && answerType != 9 && answerType != 72) {
                    if (type == 6) {
                        layoutType = 14;
                    }
                    else if (type == 18) {
                        layoutType = 30;
                    }
                    else if (type == 19) {
                        layoutType = 39;
                    }
                    else {
                        layoutType = answerType;
                    }
                }
                else {
                    layoutType = answerType;
                }
                int iconWidth;
                int iconCount;
                // Icon slots per layout type: 11 and 60 take one full icon. 12 and 14 take one
                // icon only when there is a value. 30 takes one icon, full size when flags is
                // non-zero and small otherwise. 37 and 38 take two icons when there is a value and
                // the answer is not type 38, and one otherwise. 39 takes one icon only with a
                // value, and every other type takes none.
                if (layoutType != 11) {
                    if (layoutType != 12 && layoutType != 14) {
                        if (layoutType == 30) {
                            iconWidth = flags != 0 ? ((ScreenInfo) theme).iconSize.width : ((ScreenInfo) theme).smallIconSize.width;
                            iconCount = 1;
                        }
                        else if (layoutType == 60) {
                            iconWidth = ((ScreenInfo) theme).iconSize.width;
                            iconCount = 1;
                        }
                        else {
                            switch (layoutType) {
                                case 37:
                                case 38:
                                    iconCount = value != null && answerType != 38 ? 2 : 1;
                                    iconWidth = ((ScreenInfo) theme).iconSize.width;
                                    break;
                                case 39:
                                    iconCount = value == null ? 0 : 1;
                                    iconWidth = ((ScreenInfo) theme).iconSize.width;
                                    break;
                                default:
                                    iconCount = 0;
                                    iconWidth = 0;
                                    break;
                            }
                        }
                    }
                    else {
                        iconCount = value == null ? 0 : 1;
                        iconWidth = ((ScreenInfo) theme).iconSize.width;
                    }
                }
                else {
                    iconWidth = ((ScreenInfo) theme).iconSize.width;
                    iconCount = 1;
                }
                String valueLabel = "";
                String captionText;
                // Chooses the strings to measure. Layout types 14, 30, 37, 39 and 60 measure the
                // answer text, or a fixed-width sample, as the value, with no caption and no
                // hints. Type 38 and the other types measure the text as the caption, with the
                // longest choice label or the value text as the value. A fixed width replaces the
                // value with a sample and drops the value hint.
                texts: {
                    if (layoutType != 14 && layoutType != 30 && layoutType != 60) {
                        switch (layoutType) {
                            case 37:
                            case 39:
                                // break leaves only the switch, so 37 and 39 fall through to the
                                // shared assignment that follows it.
                                break;
                            case 38:
                                if (fixedWidth < 0) {
                                    // Reserve room for the longest choice label.
                                    if (choices.length > 0) {
                                        for (int j = 0; j < choices.length; j++) {
                                            final String label = choices[j].label;
                                            if (label != null && label.length() > valueLabel.length()) {
                                                valueLabel = label;
                                            }
                                        }
                                    }
                                    captionText = text;
                                    break texts;
                                }
                                valueLabel = ScreenTypes.sampleText(fixedWidth);
                                valueHint = "";
                                captionText = text;
                                break texts;
                            default:
                                if (fixedWidth < 0) {
                                    // For layout type 19, only the part before the first U+00A4
                                    // character is measured.
                                    if (layoutType == 19 && valueText != null && valueText.contains("\u00a4")) {
                                        valueText = valueText.substring(0, valueText.indexOf("\u00a4"));
                                    }
                                    valueLabel = valueText;
                                    captionText = text;
                                    break texts;
                                }
                                valueLabel = ScreenTypes.sampleText(fixedWidth);
                                valueHint = "";
                                captionText = text;
                                break texts;
                        }
                    }
                    valueLabel = fixedWidth < 0 ? text : ScreenTypes.sampleText(fixedWidth);
                    captionHint = null;
                    captionText = null;
                    valueHint = null;
                }
                final int captionWidth = ItemSpec.measureWidth(captionText, captionFont, captionHint, captionHintFont, scorer);
                int valueWidth = ItemSpec.measureWidth(valueLabel, valueFont, valueHint, valueHintFont, scorer);
                // Value widths for layout types 11 and 12 are raised to at least one icon width.
                if (layoutType == 11 || layoutType == 12) {
                    final int minWidth = ((ScreenInfo) theme).iconSize.width;
                    if (valueWidth < minWidth) {
                        valueWidth = minWidth;
                    }
                }
                int fullRow;
                // With answer style 2 and no fixed width, the weight is the wider of caption and
                // value, or of value and icon for layout type 30. Other styles use the value
                // width, but layout types 14 and 39 fall back to the icon width when the value
                // width is 0, and type 30 takes the wider of value and icon.
                if (answerStyle == 2) {
                    fullRow = 1;
                }
                else {
                    fullRow = 0;
                }
                if (fullRow != 0) {
                    if (fixedWidth < 0) {
                        if (layoutType != 30) {
                            final int weight = captionWidth > valueWidth ? captionWidth : valueWidth;
                            hashtable.put(index, weight);
                        }
                        else {
                            final int weight = valueWidth > iconWidth ? valueWidth : iconWidth;
                            hashtable.put(index, weight);
                        }
                    }
                }
                else if (fixedWidth < 0) {
                    int weight;
                    if (layoutType != 14) {
                        if (layoutType != 30) {
                            if (layoutType != 37) {
                                if (layoutType == 39) {
                                    weight = valueWidth == 0 ? iconWidth : valueWidth;
                                    hashtable.put(index, weight);
                                }
                                else if (layoutType != 60) {
                                    hashtable.put(index, valueWidth);
                                }
                                else {
                                    hashtable.put(index, valueWidth);
                                }
                            }
                            else {
                                hashtable.put(index, valueWidth);
                            }
                        }
                        else {
                            final int widest = valueWidth > iconWidth ? valueWidth : iconWidth;
                            hashtable.put(index, widest);
                        }
                    }
                    else {
                        weight = valueWidth == 0 ? iconWidth : valueWidth;
                        hashtable.put(index, weight);
                    }
                }
                final int insetWidth = marginWidth + paddingWidth;
                int contentWidth;
                // Layout types 11 and 12 take exactly one icon width. A compact type spans two
                // icons, or three when flags is non-zero, and shrinks to the value width when that
                // fits but never below one icon. With an icon width of 24 and flags 0, a value of
                // 30 gives 30, 10 gives 24, and 60 stays at 48.
                if ((layoutType != 11 && layoutType != 12 ? 0 : 1) == 0) {
                    int extra;
                    if (AnswerTypes.hasIndent(layoutType)) {
                        extra = ViewStyles.getSpacingForType((byte) 3);
                        contentWidth = extra + valueWidth;
                    }
                    else if (AnswerTypes.isCompact(type, layoutType)) {
                        if (flags != 0) {
                            contentWidth = iconWidth * 3;
                        }
                        else {
                            contentWidth = iconWidth * 2;
                        }
                        if (valueWidth <= contentWidth) {
                            if (valueWidth < iconWidth) {
                                contentWidth = iconWidth;
                            }
                            else {
                                contentWidth = valueWidth;
                            }
                        }
                    }
                    else if (layoutType != 19) {
                        // Each icon costs its width plus spacing 2, and a non-zero value adds
                        // spacing 2 more. With spacing 4, icon 24, two icons and a value of 50,
                        // the content width is (4 + 24) * 2 + 50 + 4 = 110.
                        final int withIcons = (ViewStyles.getSpacingForType((byte) 2) + iconWidth) * iconCount + valueWidth;
                        contentWidth = (valueWidth != 0 ? ViewStyles.getSpacingForType((byte) 2) : 0) + withIcons;
                    }
                    else {
                        extra = ViewStyles.getSpacingForType((byte) 2) * 2;
                        contentWidth = extra + valueWidth;
                    }
                }
                else {
                    contentWidth = iconWidth;
                }
                int totalWidth;
                // For question type 5, caption and content sit side by side (sum) or, in a full
                // row, stacked (the wider one), plus margin and padding, plus spacing 2 when both
                // caption and value are present. Other types ignore the caption width and wrap
                // padding, then margin, around the content.
                if (type == 5) {
                    totalWidth = (fullRow != 0 ? captionWidth > contentWidth ? captionWidth : contentWidth : captionWidth + contentWidth) + 0 + insetWidth;
                    if (captionWidth != 0 && valueWidth != 0) {
                        totalWidth += ViewStyles.getSpacingForType((byte) 2);
                    }
                }
                else {
                    contentWidth += paddingWidth;
                    totalWidth = contentWidth + marginWidth;
                }
                final int[] widths = {totalWidth, contentWidth};
                // Negative sizes are clamped to 0. captionOnly means a caption was measured with
                // no value; valueOnly means a value or icon is present with no caption.
                final Object[] sizes = {widths[0] < 0 ? new Integer(0) : new Integer(widths[0]),
                        widths[1] < 0 ? new Integer(0) : new Integer(widths[1]), captionWidth > 0 && valueWidth <= 0,
                        (valueWidth > 0 || iconWidth != 0) && captionWidth <= 0};
                final int width = (Integer) sizes[0];
                final int innerWidth = (Integer) sizes[1];
                final boolean captionOnly = (Boolean) sizes[2];
                final boolean valueOnly = (Boolean) sizes[3];
                items[i] = new ItemSpec(indices[i], answer.levelD, width, innerWidth, answer.levelC, answer.levelE, answer.levelB, text, this.getHelpText(index), AppFlags.getDirection(), margin,
                        padding, captionOnly, valueOnly, answerStyle);
            }
            // Break the items into rows that fit into maxWidth.
            final Vector vector = new Vector<>();
            // Greedy row packing. An item wider than the space left starts a new row. An item
            // wider than maxWidth is clipped to maxWidth with contentWidth -1, and the row then
            // counts as full. With maxWidth 100 and widths 60, 30 and 50, the rows are [60, 30]
            // and [50].
            int remaining = maxWidth;
            for (int i1 = 0; i1 < length; i1++) {
                final ItemSpec item = items[i1];
                final int itemWidth = item.width;
                if (itemWidth > remaining) {
                    final Vector row = new Vector<>();
                    if (itemWidth > maxWidth) {
                        item.width = maxWidth;
                        item.contentWidth = -1;
                        remaining -= maxWidth;
                    }
                    else {
                        remaining = maxWidth - item.width;
                    }
                    row.addElement(item);
                    vector.add(row);
                }
                else {
                    Vector row;
                    // A row is reused only when something already sits in it. When the space left
                    // equals maxWidth after a reset, a new row starts even if the item would fit.
                    if (vector.size() != 0 && remaining != maxWidth) {
                        row = (Vector) vector.get(vector.size() - 1);
                    }
                    else {
                        row = new Vector<>();
                        vector.add(row);
                    }
                    row.addElement(item);
                    remaining -= item.width;
                }
                // A full row, or an item with breakMode -2, resets the space so that the next item
                // starts a new row.
                if (remaining <= 0 || item.breakMode == -2) {
                    remaining = maxWidth;
                }
            }
            final int size = vector.size();
            final ItemSpec[][] rows = new ItemSpec[size][];
            for (int i1 = 0; i1 < size; i1++) {
                final Vector row = (Vector) vector.get(i1);
                final int size1 = row.size();
                final ItemSpec[] rowItems = rows[i1] = new ItemSpec[size1];
                final Vector stretchable = new Vector<>();
                // free is the row's unused width, and only items with sizing 1 or 2 count toward
                // the weight sum.
                int free = maxWidth;
                int weightSum = 0;
                for (int j = 0; j < size1; j++) {
                    final ItemSpec item = (ItemSpec) row.get(j);
                    final byte sizing = item.sizing;
                    if (sizing == 1 || sizing == 2) {
                        stretchable.add(item);
                        weightSum = ((Integer) hashtable.get(item.index)).intValue() + weightSum;
                    }
                    free -= item.width;
                    rowItems[j] = item;
                }
                final int size2 = stretchable.size();
                // Spread the free row width over the stretchable items by their weight; the last one takes the rest.
                if (free > 0 && size2 > 0 && weightSum > 0) {
                    int j = 0;
                    int distributed = 0;
                    while (j < size2) {
                        final ItemSpec item = (ItemSpec) stretchable.get(j);
                        final int weight = (Integer) hashtable.get(item.index);
                        int share;
                        // If the remainder for the last item would be 0 or less, it falls back to
                        // its proportional share.
                        if (++j != size2 || (share = free - distributed) <= 0) {
                            share = weight * free / weightSum;
                        }
                        distributed += share;
                        item.width += share;
                        // Sizing 2 also widens the content. A style-2 item recomputes its content
                        // as the new width minus margins, with padding subtracted too for question
                        // type 5; other items just add their share.
                        if (item.sizing == 2) {
                            int fullRow;
                            if (item.style == 2) {
                                fullRow = 1;
                            }
                            else {
                                fullRow = 0;
                            }
                            if (fullRow != 0) {
                                final EdgeInsets margin = item.margin;
                                int inset;
                                if (margin != null) {
                                    final int left = ViewStyles.getSpacingForType(margin.left);
                                    inset = ViewStyles.getSpacingForType(margin.right) + left;
                                }
                                else {
                                    inset = 0;
                                }
                                final EdgeInsets padding = item.padding;
                                int paddingInset;
                                if (margin != null) {
                                    paddingInset = ViewStyles.getSpacingForType(padding.left) + ViewStyles.getSpacingForType(padding.right);
                                }
                                else {
                                    paddingInset = 0;
                                }
                                if (fullRow != 0 && this.questionType == 5) {
                                    inset += paddingInset;
                                }
                                item.contentWidth = item.width - inset;
                            }
                            else {
                                item.contentWidth += share;
                            }
                        }
                    }
                }
            }
            return rows;
        }
        return new ItemSpec[0][];
    }

    /**
     * An override set by setAnswerGroupKey wins; otherwise the value is the settings'
     * valueVerticalAlignment, the same for every group.
     */
    public byte getMappedType(final byte b) {
        final Byte key = new Byte(b);
        if (this.typeOverrides.containsKey(key)) {
            return (Byte) this.typeOverrides.get(key);
        }
        return this.services.syncHelper.valueVerticalAlignment;
    }

    /**
     * Returns the primary id of secondary group b's header, or -1 when b is -1 or the group has no
     * header.
     */
    public byte getPrimaryAttribute(final byte b) {
        final PreparedAnswer answer = this.findAnswer(this.secondaryIndex, b);
        if (answer != null) {
            return answer.levelCode;
        }
        return -1;
    }

    @Override
    public Object getDefaultObject() {
        return this.getAnswerValue();
    }

    @Override
    public void setAnswerRatioB(final short s, final String s2, final float ratioB) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null && AnswerTypes.supportsRatio(this.questionType, e.valueCode)) {
            e.ratioB = ratioB;
        }
    }

    @Override
    public void setAnswerRatioC(final short s, final String s2, final float ratioC) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null) {
            e.ratioC = ratioC;
        }
    }

    @Override
    public void setAnswerText(final short s, final String s2, final String textKey) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null) {
            e.textKey = textKey;
        }
    }

    @Override
    public void setAnswerCaptionStyle(final short s, final String s2, final byte captionStyle) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null) {
            e.heightCode = captionStyle;
        }
    }

    @Override
    public void setAnswerCaptionAlign(final short s, final String s2, final byte captionAlign) {
        final PreparedAnswer e = this.answerTable.getByIdAndName(s, s2);
        if (e != null) {
            e.subCodeB = captionAlign;
        }
    }

    /**
     * False for -1 or a group with no header; otherwise it is the header's isEnabled flag.
     * layoutAnswers and removeAnswer both depend on it.
     */
    public boolean allowsMultiple(final byte b) {
        final PreparedAnswer answer = this.findAnswer(this.secondaryIndex, b);
        return answer != null && answer.isEnabled;
    }

    /**
     * The value is non-null only for question types that use radio groups, and only when group b
     * has a holder. It is then the holder's clientKey; getAnswerIdValue gives its answer id in the
     * same way.
     */
    @Override
    public Object getAnswerKeyValue(final byte b) {
        String d = null;
        if (ScreenTypes.usesRadioGroups(this.questionType) && this.radioGroups != null) {
            final PreparedReply preparedReply = (PreparedAnswer) this.radioGroups.get(new Byte(b));
            if (preparedReply != null) {
                d = preparedReply.clientKey;
            }
        }
        return d;
    }

    public boolean hasGroupedSibling(final int n) {
        // A sibling alone is not enough: the group must also allow multiple answers, which
        // isGroupItem and isSkipped read.
        return this.hasVisibleSibling(n) && this.allowsMultiple(this.getPrimaryTypeAt(n));
    }

    @Override
    public Object getAnswerIdValue(final byte b) {
        Short n = null;
        if (ScreenTypes.usesRadioGroups(this.questionType) && this.radioGroups != null) {
            final PreparedReply preparedReply = (PreparedAnswer) this.radioGroups.get(new Byte(b));
            if (preparedReply != null) {
                n = preparedReply.getAnswerId();
            }
        }
        return n;
    }

    public String getTitleText() {
        return this.title;
    }

    @Override
    public void setAnswerGroupKey(final byte b, final byte b2) {
        // A later call for the same group replaces the earlier value.
        this.typeOverrides.put(new Byte(b), new Byte(b2));
    }

    /**
     * Returns an error text, or null on success or when the question type does not use radio
     * groups. The checks run in order: a negative id, an unknown answer, and then an answer whose
     * valueCode isn't 37 or that is already in groupId.
     */
    @Override
    public String setAnswerRadioGroup(final short answerId, final String clientKey, final byte groupId) {
        if (ScreenTypes.usesRadioGroups(this.questionType)) {
            if ((groupId > -1 ? 1 : 0) == 0) {
                return new String(KeyFormatter.concat("Invalid radioButtonGroupId=", groupId, ". Must be a positive number."));
            }
            final PreparedAnswer e = this.answerTable.getByIdAndName(answerId, clientKey);
            if (e == null) {
                return new String("Could not find answer with given answerId=" + (int) answerId + " and clientKey=" + clientKey + ".");
            }
            if (e.valueCode != 37 || e.subCodeC.byteValue() == groupId) {
                return new String("Radio button group id can only be set on answers of type radio button (attributeType=37)");
            }
            // A marked answer that changes group frees its old group entry, whoever holds it
            // there, so radioGroups never names it under the wrong id. updateAnswer then refreshes
            // the answer under its new id.
            if (e.hasText() && this.radioGroups != null) {
                this.radioGroups.remove(e.subCodeC);
            }
            e.subCodeC = groupId;
            this.updateAnswer(e);
        }
        return null;
    }

    public byte getLayoutGroup(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        return ScreenSearchHelper.getOptionalMode(n >= answers.length ? null : answers[n]);
    }

    /**
     * Defaults to one row when the position is out of range or the answer has no rowCount.
     */
    public byte getRowCount(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        PreparedAnswer preparedAnswer;
        if (n >= answers.length) {
            preparedAnswer = null;
        }
        else {
            preparedAnswer = answers[n];
        }
        byte n2;
        if (preparedAnswer != null) {
            n2 = preparedAnswer.rowCount != null ? preparedAnswer.rowCount.byteValue() : 1;
        }
        else {
            n2 = 1;
        }
        return n2;
    }

    public EdgeInsets getInsetsBySize(final byte n) {
        return ScreenSearchHelper.resolveInsetsFromStyle(this.findAnswer(this.secondaryIndex, n), this.services.syncHelper);
    }

    /**
     * The answer's own styleCode wins; otherwise every answer uses the settings' itemStyle.
     */
    public byte getTextStyle(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        PreparedAnswer preparedAnswer;
        if (n >= answers.length) {
            preparedAnswer = null;
        }
        else {
            preparedAnswer = answers[n];
        }
        final AppSettings screenSettings = this.services.syncHelper;
        if (preparedAnswer != null) {
            final Byte textStyle = preparedAnswer.styleCode;
            if (textStyle != null) {
                return textStyle;
            }
        }
        return screenSettings.itemStyle;
    }

    /**
     * Question types 2, 7 and 14 accept a change only when it targets another answer than the
     * current one, or when there is none. Type 5 always accepts attribute types 14, 30 and 39, and
     * accepts the others when the value differs from the reply text or AnswerTypes always updates
     * them. Every other type accepts everything. For example, type 7 with current id 3 and key "a"
     * rejects an event for 3 and "a".
     */
    @Override
    public boolean acceptsChange(final ChangeEvent event, final PreparedAnswer answer) {
        final short answerId = event.answerId;
        final String clientKey = event.clientKey;
        final String value = event.getValue();
        final byte attributeType = answer.valueCode;
        final byte type = this.questionType;
        final boolean unchanged = false;
        if (type != 2) {
            if (type == 5) {
                if (attributeType != 14 && attributeType != 30 && attributeType != 39) {
                    return !StringUtils2.areEqual(answer.getReplyText(), value) || AnswerTypes.isAlwaysUpdated(attributeType) ? true : unchanged;
                }
                return true;
            }
            if (type != 7 && type != 14) {
                return true;
            }
        }
        final Short currentId = (Short) this.getCurrentAnswerId();
        final String currentKey = (String) this.getCurrentClientKey();
        return currentId == null || currentId.shortValue() != answerId || !StringUtils2.areEqual(currentKey, clientKey);
    }

    /**
     * The step size is derived from the same answer's lower and upper bounds, looked up in
     * answersByKey.
     */
    public float getAnswerPaddingRight(final int n) {
        final PreparedAnswer[] answers = this.answerTable.secondGroup;
        PreparedAnswer preparedAnswer;
        if (n >= answers.length) {
            preparedAnswer = null;
        }
        else {
            preparedAnswer = answers[n];
        }
        final Hashtable answersByKey = this.answersByKey;
        return ScreenSearchHelper.getStepSize(preparedAnswer, answersByKey, ScreenSearchHelper.getLowerBound(preparedAnswer, answersByKey), ScreenSearchHelper.getUpperBound(preparedAnswer, answersByKey));
    }

    /**
     * Like hasVisibleSibling, but the matching group-type answer's position must also appear in
     * array. The cost is the answer count times the array length.
     */
    public boolean hasIndexInGroup(final int n, final int[] array) {
        final byte answerTypeOf = this.getAnswerTypeOf(n);
        final byte primaryTypeAt = this.getPrimaryTypeAt(n);
        if (AnswerTypes.isInGroup(answerTypeOf, primaryTypeAt)) {
            for (int count = this.getCount(), i = 0; i < count; ++i) {
                if (this.isAnswerType(i) && this.getPrimaryTypeAt(i) == primaryTypeAt) {
                    for (int j = 0; j < array.length; ++j) {
                        if (i == array[j]) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Toggling has no effect on this screen.
     */
    @Override
    public void setToggled(final boolean b) {
    }

    // ---- the answers as the question views read them (the reader interfaces of lorvemex) ----

    public byte getItemType(final int n) {
        // Both this and getKeyByte return the raw answer type from getAnswerTypeOf, not the layout
        // type that layoutAnswers derives.
        return this.getAnswerTypeOf(n);
    }

    public byte getKeyByte(final int n) {
        return this.getAnswerTypeOf(n);
    }

    /** The position the list scrolls to: that of the answer with the focus, else of the selected one. */
    public int getInt() {
        // The focus wins over the selection, and -1 means neither exists.
        final PreparedAnswer answer = this.focusedAnswer != null ? this.focusedAnswer : this.getSelectedAnswer();
        return answer == null ? -1 : this.positionOf(answer);
    }

    public short getShort(final int n) {
        return this.getAnswerId(n);
    }

    public String getShortText(final int n) {
        return this.getAnswerKey(n);
    }

    public String getClientKey(final int n) {
        return this.getAnswerKey(n);
    }

    public PreparedAnswer getAnswer(final int n) {
        return this.answerAt(n);
    }

    public String getValueString(final int n) {
        return this.getAnswerValueText(n);
    }

    public Point2 getValuePoint(final int n) {
        return this.getValueFont(n);
    }

    public byte getValueByte(final int n) {
        return ScreenSearchHelper.resolveGravity(this.answerAt(n), this.services.syncHelper);
    }

    /** The width of the answer's border, as the script set it. */
    public int getValueInt(final int n) {
        final PreparedAnswer answer = this.answerAt(n);
        // Answers out of range and answers without a border both give 0.
        return answer == null || answer.borderCode == null ? 0 : answer.borderCode.intValue();
    }

    public byte getValueFlags(final int n) {
        return this.getAnswerFlag(n);
    }

    public String getPairText(final int n) {
        return this.getAnswerCaption(n);
    }

    public boolean getPairFlag(final int n) {
        return this.hasAnswer(n);
    }

    public Object getObject(final int n) {
        return this.getAnswerImage(n);
    }

    public Object getRawObject(final int n) {
        return this.getAnswerImage(n);
    }

    public byte[] getBytes(final int n) {
        return this.getAnswerData(n);
    }

    public EdgeInsets getInsets(final int n) {
        return this.getAnswerMargin(n);
    }

    public EdgeInsets getSecondInsets(final int n) {
        return this.getAnswerPadding(n);
    }

    public byte getIndexByte(final int n) {
        return this.getLayoutGroup(n);
    }

    public byte getSlotByte(final int n) {
        return this.getTextStyle(n);
    }

    public int getSlotInt(final int n) {
        return this.getCodeInt(n);
    }

    public byte getByte(final int n) {
        return this.getRowCount(n);
    }

    /** The border style of the answer. */
    public byte getCodeByte(final int n) {
        final PreparedAnswer answer = this.answerAt(n);
        // 0 for answers out of range.
        return answer == null ? 0 : answer.orderCode;
    }

    /** Whether the answer has a background colour of its own. */
    public boolean getCodeFlag(final int n) {
        final PreparedAnswer answer = this.answerAt(n);
        // getCodeInt reads the same field, so when this is false the colour it returns is 0.
        return answer != null && answer.displayCount != null;
    }

    public int getCodeInt(final int n) {
        final PreparedAnswer answer = this.answerAt(n);
        return answer == null || answer.displayCount == null ? 0 : answer.displayCount.intValue();
    }

    public boolean hasBackground(final int n) {
        return this.getCodeFlag(n);
    }

    public boolean hasItemBackground(final int n) {
        return this.getCodeFlag(n);
    }

    public int getItemBackgroundColor(final int n) {
        return this.getCodeInt(n);
    }

    /** The info text of the answer, with its alignment and style. */
    public String getFieldString(final int n) {
        return this.getAnswerNote(n);
    }

    public byte getFieldByte(final int n) {
        final PreparedAnswer answer = this.answerAt(n);
        // 0 when the answer is missing or has no alignCode.
        return answer == null || answer.alignCode == null ? 0 : answer.alignCode.byteValue();
    }

    public Point2 getFieldPoint(final int n) {
        return this.getValueHintFont(n);
    }

    public String getSubText(final int n) {
        return this.getFieldString(n);
    }

    public byte getInfoType(final int n) {
        return this.getFieldByte(n);
    }

    public Point2 getInfoStyle(final int n) {
        return this.getFieldPoint(n);
    }

    public String getItemInfoText(final int n) {
        return this.getFieldString(n);
    }

    public byte getItemInfoType(final int n) {
        return this.getFieldByte(n);
    }

    public Point2 getItemInfoStyle(final int n) {
        return this.getFieldPoint(n);
    }

    public boolean getIndexFlag(final int n) {
        return this.isAnswerLocked(n);
    }

    public boolean hasFlag(final int n) {
        return this.isAnswerSelected(n);
    }

    /** Whether the list shows its search bar, and the text it searches for. */
    public boolean getFirstFlag() {
        return this.hasTimeRemaining();
    }

    public String getFlagText() {
        return this.nameKey;
    }

    public boolean getSecondFlag() {
        return this.mobileLayout;
    }

    public byte getItemAlignment(final int n) {
        return this.getValueByte(n);
    }

    public byte getGravityType(final int n) {
        return this.getValueByte(n);
    }

    public Bitmap getIcon(final int n) {
        // The stored image must be a Bitmap or null, or the cast throws; getItemImage has the same
        // rule.
        return (Bitmap) this.getAnswerImage(n);
    }

    public Bitmap getItemImage(final int n) {
        return (Bitmap) this.getAnswerImage(n);
    }

    /** The event that choosing the answer sends. */
    public byte getItemAction(final int n) {
        // The same event mode for every position; n is not used.
        return this.eventMode;
    }

    public byte getItemEventType(final int n) {
        return this.getItemAction(n);
    }

    public String getItemTag(final int n) {
        return this.getAnswerKey(n);
    }

    public String getItemAnswerKey(final int n) {
        return this.getAnswerKey(n);
    }

    public String getItemIconStyle(final int n) {
        return this.getAnswerText3(n);
    }

    public boolean getItemLayout(final int n) {
        return this.isAnswerType(n);
    }

    public boolean isChecked(final int n) {
        return this.hasAnswer(n);
    }

    public boolean isItemSelected(final int n) {
        return this.hasAnswer(n);
    }

    /** Whether the answer may be chosen (the choice views read it as the item's enabled state). */
    public boolean isSelected(final int n) {
        return this.isAnswerSelected(n);
    }

    public byte getAlignAt(final int n) {
        return this.getValueByte(n);
    }

    public Point2 getStyleAt(final int n) {
        return this.getValueFont(n);
    }

    public String getTextAt(final int n) {
        return this.getValueString(n);
    }

    public byte[] getImageData(final int n) {
        return this.getAnswerData(n);
    }

    /** Where the answer's image stands beside its text (3 left, 4 right). */
    public byte getImageType(final int n) {
        final PreparedAnswer answer = this.answerAt(n);
        // 0 when the answer is missing or has no bucketB.
        return answer == null || answer.bucketB == null ? 0 : answer.bucketB.byteValue();
    }

    public String getName() {
        return this.getTitleText();
    }

    public short getKeyAt(final int n) {
        return this.getAnswerId(n);
    }

    public String getValueAt(final int n) {
        return this.getAnswerKey(n);
    }

    public boolean isSkipped(final int n) {
        return this.isGroupItem(n);
    }

    public ValueProvider getChart() {
        return this.getValueProvider();
    }

    public byte getHeaderByte() {
        return this.questionType;
    }

    /** The answer's button colours (normal, focused, pressed) that setButtonColors sets. */
    public int[] getIntValues(final int n) {
        final PreparedAnswer answer = this.answerAt(n);
        final int color = this.getCodeInt(n);
        // A missing button colour falls back to the background colour from getCodeInt. Only
        // buttonColor set to 5 with a background of 9 gives [5, 9, 9], and a position out of range
        // gives the background three times.
        return answer == null ? new int[] {color, color, color} : new int[] {answer.buttonColor == null ? color : answer.buttonColor,
                answer.buttonSecondaryColor == null ? color : answer.buttonSecondaryColor, answer.buttonPressedColor == null ? color : answer.buttonPressedColor};
    }

    public byte getArrayByte(final int n) {
        return this.getCodeByte(n);
    }

    public int getArrayCount(final int n) {
        // getOptionItems must return an array, not null, or this throws.
        return this.getOptionItems(n).length;
    }

    public int[] getIntArray(final int n) {
        return this.getIntValues(n);
    }

    // ---- the horizontal groups (core.ItemsModel) ----

    public byte getGroupId(final int n) {
        // The group getters forward to the index-based methods above and need the tables from
        // indexAnswers.
        return this.getPrimaryTypeAt(n);
    }

    public boolean isGroupHeader(final int n) {
        return this.isDisplayable(n);
    }

    public boolean isGroupItem(final int n) {
        return this.hasGroupedSibling(n);
    }

    public ItemSpec[][] getGroupItems(final byte group, final short maxWidth, final Scorer scorer, final AnswerTypes answerTypes) {
        // maxWidth bounds every row; answerTypes is passed on but not read by layoutAnswers.
        return this.layoutAnswers(group, maxWidth, scorer, answerTypes);
    }

    public byte getGroupAlignment(final byte group) {
        return this.getSecondaryDefault(group);
    }

    public byte getGroupSpacing(final byte group) {
        return this.getMappedType(group);
    }

    public EdgeInsets getGroupMargins(final byte group) {
        return this.getInsetsBySize(group);
    }

    public EdgeInsets getGroupPadding(final byte group) {
        return this.getBounds(group);
    }
}
