/*
 * Orders prepared answers by value code, lower first, with code 96 after all others. Two 96
 * answers are ordered by sort order and then key and answer text when the settings' data items
 * include a pie or donut, otherwise by answer text read as a number.
 */
package app.chart;

import app.model4.ValueComparer;
import app.util3.StringUtils2;
import navigation.PreparedAnswer;

public class EntryComparator implements ValueComparer {
  public final ChartQuestionModel settings;


  public EntryComparator(ChartQuestionModel aSettings) {
    settings = aSettings;
  }

  @Override
  public int compare(Object a, Object b) {
    PreparedAnswer aAnswer = (PreparedAnswer) a;
    PreparedAnswer bAnswer = (PreparedAnswer) b;
    int aCode = aAnswer.valueCode;
    int bCode = bAnswer.valueCode;
    final int lessThan = -1;
    final int greaterThan = 1;
    // Two code-94 answers are ordered only by icon code, before any other rule.
    if (aCode == 94 && bCode == 94) {
      return aAnswer.iconCode.compareTo(bAnswer.iconCode);
    }
    if (aCode != 96 || bCode != 96) {
      if (aCode == bCode) return 0;
      if (aCode != 96 && bCode != 96) return aCode < bCode ? lessThan : greaterThan;
      // Exactly one side is 96 here, and it sorts last: codes 3 and 96 give -1, codes 96 and 3
      // give 1.
      return aCode != 96 ? lessThan : greaterThan;
    }

    if (settings.hasPieOrDonut(settings.dataItems)) {
      if (aAnswer.sortOrder != bAnswer.sortOrder) {
        return aAnswer.sortOrder - bAnswer.sortOrder;
      }
      // two passes: key text and answer text, in the order the setting picks
      for (int i = 0; i < 2; i++)
      {
        String aText;
        String bText;
        // With useClientKey, the client key is compared first, otherwise answerText first.
        if (aAnswer.useClientKey == (i == 0)) {
          aText = aAnswer.clientKey;
          bText = bAnswer.clientKey;
        } else {
          aText = aAnswer.answerText;
          bText = bAnswer.answerText;
        }
        int comparison = StringUtils2.compareUtf8(aText, bText);
        if (comparison != 0) return comparison;
      }
    } else {
      // Both texts must parse as doubles, or parseDouble throws NumberFormatException.
      Double aValue = new Double(Double.parseDouble(aAnswer.answerText));
      Double bValue = new Double(Double.parseDouble(bAnswer.answerText));
      if (aValue.doubleValue() != bValue.doubleValue()) {
        return aValue.compareTo(bValue);
      }
    }
    return 0;
  }

}
