/*
 * An immutable focus-change record holding the complex index, answer id and client key, with a
 * bracketed text form.
 */
package app.focus.events;

import app.dispatch.TextBuilder;

public class FocusChangeData {
  public final int complexIndex;
  public final short answerId;
  public final String clientKey;

  public FocusChangeData(int complexIndex, short answerId, String clientKey) {
    this.complexIndex = complexIndex;
    this.answerId = answerId;
    this.clientKey = clientKey;
  }

  @Override
  public String toString() {
    // For example, index 3, answer 7 and key k give "FocusChangeData=[ complexIndex=3; answerId=7;
    // clientKey=k]".
    return TextBuilder.start("FocusChangeData=[ complexIndex=") //$NON-NLS-1$
    .append(complexIndex).append("; answerId=").append(answerId) //$NON-NLS-1$
    .append("; clientKey=").append(clientKey).append(']') //$NON-NLS-1$
    .toString();
  }
}
