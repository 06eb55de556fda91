/*
 * The read side of a tile question: its answer mode and whether the tiles are laid out vertically.
 */
package lorvemex;

import app.model.HeaderModel;

/**
 * A question shown as tiles: its answer mode and whether the tiles run vertically.
 */
public interface TileQuestion extends HeaderModel {
  byte getMode();

  boolean isVertical();
}
