/*
 * A LinearLayout that prepares a fade animation whose length comes from an XML attribute and that
 * hides the panel once the animation ends. The constructor reads the duration, loads the fade,
 * applies the duration and attaches the listener. The listener's only effect is to set the panel
 * to GONE. SavedState carries one int through a Parcel after the base view state.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of the styleable array is the duration; if the attribute is absent, getInt keeps
        // the 300 ms default.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.SlidingPanel, 0, 0);
        duration = a.getInt(0, duration);
        // The typed array is recycled only after every value has been read from it.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Field initializers run after super() but before the constructor body, so this listener is
     * already set when the constructor attaches it.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so siblings take its space once the fade
            // finishes.
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int value;

        /**
         * Reads in the same order writeToParcel writes: base state first, then the int.
         */
        private SavedState(Parcel in) {
            super(in);
            this.value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.value);
        }

        /**
         * Parcelable requires a static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
