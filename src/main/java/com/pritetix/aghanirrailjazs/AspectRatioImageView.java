/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. A flags attribute
 * chooses whether one side or both are derived. An optional ancestor id, with width and height
 * ratios, caps the available space at a fraction of that ancestor's size. The attributes are read
 * once into final fields. onMeasure subtracts padding, applies the ancestor cap and then forces
 * EXACTLY specs for the derived sides. Without a drawable or a known intrinsic size, normal
 * ImageView measuring applies.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView subclass that will adjust its dimension(s) to keep the image aspect ratio
 */

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 is a bit mask that defaults to 0. Bit value 1 sets adjustWidth and 2 sets
        // adjustHeight, so 3 sets both and 0 keeps plain ImageView measuring.
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // No id means no ancestor cap. Both ratios left at 1 also disable the cap.
        parentId = a.getResourceId(1, View.NO_ID);
        // Both ratios default to 1 and scale the ancestor's size, so 0.5 caps the space at half of
        // it.
        widthRatio = a.getFloat(2, 1);
        heightRatio = a.getFloat(3, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int ph = 0;
        int pv = 0;

        // Get padding
        ph = getPaddingLeft() + getPaddingRight();
        pv = getPaddingTop() + getPaddingBottom();
        // w and h are the content space: the spec size minus padding.
        double w = MeasureSpec.getSize(widthMeasureSpec) - ph;
        double h = MeasureSpec.getSize(heightMeasureSpec) - pv;
        double maxHeight, maxWidth;
        ViewGroup.LayoutParams lp;

        // Check for size constraint from an ancestor view if specified
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the parents to the nearest view with parentId. The first parent that is not
            // a View ends the walk without any cap.
            View parentView = getParent() instanceof View ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    lp = parentView.getLayoutParams();
                    if (null != lp) {
                        maxWidth = 0;
                        // A fixed layout size in pixels takes priority. MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) are not positive, so the ancestor's last measured size
                        // is used instead, which is 0 before it has been measured.
                        if (lp.width > 0) {
                            // Example: lp.width 600, widthRatio 0.5 and horizontal padding 20 give
                            // maxWidth 280.
                            maxWidth = ((double)lp.width * widthRatio) - ph;
                        } else {
                            maxWidth = ((double)parentView.getMeasuredWidth() * widthRatio) - ph;
                        }
                        if (lp.height > 0) {
                            maxHeight = ((double)lp.height * heightRatio) - pv;
                        } else {
                            maxHeight = ((double)parentView.getMeasuredHeight() * heightRatio) - pv;
                        }
                        // The cap can only shrink a side. A non-positive max, or a side already
                        // below it, leaves the value unchanged.
                        if (maxHeight > 0 && h > maxHeight) {
                            h = maxHeight;
                        }
                        if (maxWidth > 0 && w > maxWidth) {
                            w = maxWidth;
                        }
                    }
                    // Only the nearest matching ancestor counts. If it has null layout params, no
                    // cap is applied.
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double dw = drawable.getIntrinsicWidth();
                double dh = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size, such as color drawables, report -1. They
                // fall through to default measuring.
                if (dw > 0 && dh > 0) {
                    // Fits the image inside w×h using the smaller scale. Example: w 400, h 300 and
                    // a 200×100 drawable give wr 2 and hr 3, so scale 2 and 400×200 content plus
                    // padding.
                    double wr = Math.abs(w / dw);
                    double hr = Math.abs(h / dh);
                    double scale = Math.min(wr, hr);
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int width = ph + (int)(dw * scale + 0.5);
                    int height = pv + (int)(dh * scale + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustWidth) {
                double dw = drawable.getIntrinsicWidth();
                if (dw > 0) {
                    double dh = drawable.getIntrinsicHeight();
                    // The width spec is kept and the height follows from it. Example: w 400 with a
                    // 200×100 drawable gives content height 200.
                    int height = pv + (int)(w * dh / dw + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustHeight) {
                double dh = drawable.getIntrinsicHeight();
                if (dh > 0) {
                    double dw = drawable.getIntrinsicWidth();
                    // The height spec is kept and the width follows from it. Example: h 300 with a
                    // 200×100 drawable gives content width 600.
                    int width = ph + (int)(h * dw / dh + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached when there is no drawable, no flag is set, or the needed intrinsic size is
        // unknown.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
