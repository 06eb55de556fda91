package app.resolver;

import app.style.Point2;

/**
 * Computes a score for an item text and a given value.
 */
public interface Scorer {

    /**
     * Returns an integer value that represents how the item scores for the given value.
     * @param item the name or text of the item to score on
     * @param point the value to score against
     * @return the item's score
     */
    int score(String item, Point2 point);

}
