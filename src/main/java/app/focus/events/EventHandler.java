/*
 * A sequenced handler that pushes its update to a status listener.
 */
package app.focus.events;

import listeners.StatusListener;

public interface EventHandler extends Sequenced {
  void updateScreen(StatusListener target);
}
