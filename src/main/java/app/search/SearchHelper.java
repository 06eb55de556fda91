/*
 * Holds filter state for a Registry that is also a ScreenBase: a matched flag per item, an order
 * of item indexes, and a set of label keys. The constructor reads its options from the screen's
 * Question and then calls reset, which may fill visibleKeys through addKey. initialKeys keeps a
 * copy of that first result. matches tests a search value against two code strings.
 */
package app.search;

import app.masterdata.Question;
import app.questionstate.ScreenBase;
import app.util3.StringUtils2;
import lorvemex.Registry;

import java.util.Hashtable;

/** Minimal in-memory state used while searching and filtering items. */
public class SearchHelper {

  public final Registry source;
  public final boolean[] matched;
  public final boolean hideEmpty;
  public final boolean preload;
  public final boolean ignoreCase;
  public final byte conditionType;
  public final byte filterMode;
  public String[] labels;
  public final Hashtable visibleKeys;
  public final Hashtable initialKeys;
  public int filteredCount;
  public int[] filteredOrder;

  public SearchHelper(Registry source) {
    this.source = source;
    matched = new boolean[source.getItemCount()];
    hideEmpty = source.isHideEmpty();

    // source must be a ScreenBase, or this cast throws ClassCastException.
    final Question question = ((ScreenBase) source).question;
    ignoreCase = question.scaled;
    filterMode = question.selectMode;
    conditionType = question.timeCode;

    labels = new String[source.getLabelCount()];
    visibleKeys = new Hashtable();
    preload = source.isPreload();
    reset();
    // This runs after reset so the copy holds any preloaded keys; later resets leave it unchanged.
    initialKeys = (Hashtable) visibleKeys.clone();
  }

  /**
   * Null labels are skipped and a repeated label is stored once, so visibleKeys works as a set of
   * label texts.
   */
  public final void addKey(int index) {
    final String key = source.getLabel(index);
    if (key == null) {
      return;
    }
    if (!visibleKeys.containsKey(key)) {
      visibleKeys.put(key, key);
    }
  }

  /** Filter mode 1 counts the keys captured at construction time. */
  public int visibleCount() {
    return (filterMode == 1 ? initialKeys : visibleKeys).size();
  }

  public final boolean matches(String value, int codeType, String notApplicableCode, String codeOmitted) {
    // An empty or null search value matches anything.
    if (StringUtils2.isNullOrEmpty(value)) {
      return true;
    }
    if (notApplicableCode == null && codeOmitted == null) {
      return StringUtils2.contains(value, notApplicableCode) || StringUtils2.contains(value, codeOmitted);
    }
    // Code type 11 treats value as a checkbox state, and only whether notApplicableCode contains
    // "X" is checked.
    if (codeType == 11) {
      if (value.equals("CODE_CHKBOX_NOFILTER")) {
        return true;
      }
      if (value.equals("CODE_CHKBOX_UNSELECTED")) {
        return !StringUtils2.contains("X", notApplicableCode);
      }
      if (value.equals("X")) {
        return StringUtils2.contains("X", notApplicableCode);
      }
      return false;
    }

    // Null codes become empty strings so the comparisons below never meet null; when ignoreCase is
    // false, all three strings are lowercased.
    value = value.trim();
    if (notApplicableCode == null) {
      notApplicableCode = "";
    }
    if (codeOmitted == null) {
      codeOmitted = "";
    }
    if (!ignoreCase) {
      value = value.toLowerCase();
      notApplicableCode = notApplicableCode.toLowerCase();
      codeOmitted = codeOmitted.toLowerCase();
    }

    // value is the needle. For value "ab", notApplicableCode "abc" and an empty codeOmitted, types
    // -1, 0 and 1 match and type 2 does not; any other type throws.
    switch (conditionType) {
      case -1:
      case 0:
        return notApplicableCode.indexOf(value) != -1 || codeOmitted.indexOf(value) != -1;
      case 1:
        return notApplicableCode.startsWith(value) || codeOmitted.startsWith(value);
      case 2:
        return notApplicableCode.endsWith(value) || codeOmitted.endsWith(value);
      case 3:
        return StringUtils2.contains(notApplicableCode, value)
            || StringUtils2.contains(codeOmitted, value);
      default:
        throw new RuntimeException(
            "Synevel Screen Search Helper: unknown or invalid text condition type: " + conditionType);
    }
  }

  /**
   * With preload set, every item's label is added again; otherwise visibleKeys stays empty.
   */
  public void reset() {
    visibleKeys.clear();
    labels = new String[source.getLabelCount()];
    filteredCount = source.getItemCount();
    for (int i = 0; i < matched.length; i++) {
      matched[i] = true;
    }
    filteredOrder = new int[filteredCount];
    for (int i = 0; i < matched.length; i++) {
      filteredOrder[i] = i;
      if (preload) {
        addKey(i);
      }
    }
  }
}
