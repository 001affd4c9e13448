/*
 * Single-value enum; STREAM is the only playback kind defined.
 */
package com.pritetix.aghanirrailjazs;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
