/*
 * Stand-in for googledirection's DirectionCallback (com.akexorcist.googledirection, not served
 * here): told the directions that a request found, or why it failed.
 */
package com.akexorcist.googledirection;

import com.akexorcist.googledirection.model.Direction;

public interface DirectionCallback {
    void onDirectionSuccess(Direction direction);

    void onDirectionFailure(Throwable t);
}
