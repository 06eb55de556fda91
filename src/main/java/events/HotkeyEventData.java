package events;

/**
 * Pairs a hotkey with the data of the event it triggers.
 */
public class HotkeyEventData {
  public final String hotKey;
  public final Object eventData;

  public HotkeyEventData(String hotKey, Object eventData) {
    this.hotKey = hotKey;
    this.eventData = eventData;
  }

  @Override
  public String toString() {
    // String concatenation prints a null field as "null" instead of throwing.
    return "HotkeyEventData [hotKey=" + hotKey + ", eventData=" + eventData + "]";
  }

}
