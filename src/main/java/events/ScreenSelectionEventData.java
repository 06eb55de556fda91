/*
 * Immutable pair of a path key and the answer data of a screen selection; toString labels them as
 * sidebar event data.
 */
package events;

import app.list.PathKey;

public class ScreenSelectionEventData {
  public final PathKey sidebarEvent;
  public final Object answerData;

  public ScreenSelectionEventData(PathKey aSidebarEvent, Object anAnswerData) {
    this.sidebarEvent = aSidebarEvent;
    this.answerData = anAnswerData;
  }

  @Override
  public String toString() {
    return "SidebarEventData [sidebarEventData=" + sidebarEvent + ", answerData=" + answerData + "]";
  }

}
