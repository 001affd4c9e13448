/*
 * Two writable static limits in pixels, shared app-wide, both starting at 2048.
 */
package com.pritetix.aghanirrailjazs;

/**
 * The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout last measured it.
 */
public class TextureLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;
}
