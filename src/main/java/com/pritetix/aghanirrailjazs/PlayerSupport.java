/*
 * Lets callers ask whether seeking is supported before calling seekTo with a position in ms.
 */
package com.pritetix.aghanirrailjazs;

/**
 * What the current player can do; AudioService wraps its MediaPlayer in one.
 */
public interface PlayerSupport {

    enum Feature { SEEK_TO }

    boolean supports(Feature feature);

    void seekTo(int ms);
}
