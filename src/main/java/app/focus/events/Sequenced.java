/*
 * A contract for types that report their newest Level; UpdateBatch returns null when no component
 * has one.
 */
package app.focus.events;

import app.dispatch.Level;

public interface Sequenced {
  Level getNewest();
}
