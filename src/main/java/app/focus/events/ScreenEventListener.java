/*
 * A sequenced listener that sends its screen event to a composite listener.
 */
package app.focus.events;

import listeners.CompositeListener;

public interface ScreenEventListener extends Sequenced {
  void onScreenEvent(CompositeListener to);
}
