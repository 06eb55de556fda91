/*
 * Wraps a ChangeEvent with a complex index and a trigger byte. The base event's answer id, client
 * key, value and origin are copied into the superclass. The text form lists every field but
 * origin.
 */
package app.focus.events;

import app.dispatch.TextBuilder;
import app.data.ChangeEvent;

public class ScreenValueChangeData extends ChangeEvent {
  public final int complexIndex;
  public final byte onScreenValueChangeEventTrigger;

  public ScreenValueChangeData(int complexIndex, byte onScreenValueChangeEventTrigger, ChangeEvent base) {
    // base must be non-null; its value is read through getValue(), while the other fields are read
    // directly.
    super(base.answerId, base.clientKey, base.getValue(), base.origin);
    this.complexIndex = complexIndex;
    this.onScreenValueChangeEventTrigger = onScreenValueChangeEventTrigger;
  }

  @Override
  public String toString() {
    return TextBuilder.start("ScreenValueChangeData=[ complexIndex=") //$NON-NLS-1$
    .append(complexIndex).append("; onScreenValueChangeEventTrigger=") //$NON-NLS-1$
    .append(onScreenValueChangeEventTrigger).append("; answerId=").append(answerId) //$NON-NLS-1$
    .append("; clientKey=").append(clientKey).append("; value=").append(value) //$NON-NLS-1$
    .append(']').toString();
  }
}
