/*
 * Re-exports three generated R.styleable arrays under a nested Styleable class, so callers reach
 * them through StyleableAttrs.Styleable.
 */
package com.pritetix.aghanirrailjazs;

/**
 * The custom views' attribute sets, as aapt generates them from res/values/attrs.xml.
 */
final class StyleableAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
