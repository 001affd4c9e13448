/*
 * An ImageView that tints its drawable through a colour filter whose colour is picked from a
 * ColorStateList by the current drawable state. The list comes from XML at construction or from
 * setTint. drawableStateChanged reapplies the tint so pressed or selected states change colour.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} that supports tinting using {@link ColorStateList}s passed
 * in either through an XML attribute, or via {@link #setTint(ColorStateList, PorterDuff.Mode)}.
 */
public class TintableImageView extends ImageView {
    /**
     * SRC_IN paints the tint colour only where the drawable has pixels, keeping its shape and
     * alpha.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Falls back to colour 0 when no entry matches the current state.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        StyleableAttrs.Styleable.TintableImageView, defStyleAttr, 0);

                // A resource id is checked first so AppCompatResources can resolve colour-list
                // resources. Otherwise the attribute is read as a plain colour.
                int tintResId = a.getResourceId(0, 0);
                if (tintResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    /**
     * Set the tint color of this ImageView to the {@link ColorStateList}.
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        // A null list removes any filter instead of applying one; invalidate forces a redraw with
        // the new colour.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list yields the same colour for every state, so it is not reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
