/*
 * Collects, between two screen updates, which answers of a question changed, were added or were
 * removed, and which style parts changed. ScreenBase fills it while notifying, buildPlan turns the
 * keys into list positions, and reset starts it over. Each key table is used as a set, with the
 * key stored as its own value.
 */
package app.questionstate;

import app.model.key.SelectionState;

import java.util.Hashtable;

/**
 * The changes of one question since its screen last showed it (ScreenBase.buildPlan): the answers
 * that changed, were added or were removed, by key, and the parts of the screen whose style the
 * question's script changed. The level of the plan is the sound the screen plays.
 */
public class QuestionChanges extends SelectionState {

    /** The keys of the changed answers. */
    public final Hashtable changedKeys = new Hashtable();
    /** The keys of the added answers. */
    public final Hashtable addedKeys = new Hashtable();
    /** The keys of the removed answers. */
    public final Hashtable removedKeys = new Hashtable();

    public boolean okTextChanged;
    public boolean backTextChanged;
    public boolean questionTextChanged;
    public boolean answerTextChanged;
    public boolean backgroundChanged;
    /** The source text that the script set, if it changed. */
    public String sourceText;

    public QuestionChanges(int screenIndex, byte type) {
        super(screenIndex, type);
    }

    public void markChanged(String key) {
        // Storing the key as its own value means elements() yields the keys.
        this.changedKeys.put(key, key);
    }

    public void markAdded(String key) {
        // A key marked both added and changed stays in both tables.
        this.addedKeys.put(key, key);
    }

    /** An answer that the screen may show was removed; one added since is just forgotten. */
    public void markRemoved(String key) {
        // A removed answer can't be redrawn, so any pending change for it is dropped.
        this.changedKeys.remove(key);
        // An answer added and then removed before the screen saw it leaves no trace:
        // markAdded("a") followed by markRemoved("a") leaves "a" in none of the three tables.
        if (this.addedKeys.remove(key) == null) {
            this.removedKeys.put(key, key);
        }
    }

    /** Whether the screen has anything to redo: a change of an answer or of a style. */
    @Override
    public boolean isDirty() {
        // Style changes count even when no answer key is recorded.
        return super.isDirty() || this.okTextChanged || this.backTextChanged || this.questionTextChanged
                || this.answerTextChanged || this.backgroundChanged;
    }

    @Override
    public void reset() {
        // The base state is reset first, then every table and flag, so the next plan starts empty.
        super.reset();
        this.changedKeys.clear();
        this.addedKeys.clear();
        this.removedKeys.clear();
        this.okTextChanged = false;
        this.backTextChanged = false;
        this.questionTextChanged = false;
        this.answerTextChanged = false;
        this.backgroundChanged = false;
        this.sourceText = null;
    }
}
