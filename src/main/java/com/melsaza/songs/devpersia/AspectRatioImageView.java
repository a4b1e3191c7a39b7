/*
 * Measures an ImageView so that its content box keeps the drawable's intrinsic width-to-height
 * ratio. The constructor reads the flags, the ancestor id and the two ratios once from styled
 * attributes. onMeasure starts from the incoming specs minus padding and may lower them to a
 * fraction of a chosen ancestor's size. It then replaces one or both specs with EXACTLY specs
 * derived from the drawable's intrinsic size and hands them to ImageView's own measuring.
 */
package com.melsaza.songs.devpersia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that adjusts to match the intrinsic aspect ratio of its drawable.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Bit 0x1 of the aspect attribute sets widthAspect and bit 0x2 sets heightAspect. With both
     * set, the drawable is fitted inside both bounds.
     */
    private final boolean widthAspect, heightAspect;
    /**
     * Resource id of the ancestor whose size caps this view. It is -1 when the attribute is
     * absent, and -1 disables the cap.
     */
    private final int parentId;
    /**
     * Fractions of that ancestor's width and height, both defaulting to 1.0. The cap runs only
     * when at least one of them differs from 1.0.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Passes defStyle 0, so only the XML attributes and the theme supply values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Every read must happen before recycle() below, because a recycled TypedArray can no
        // longer be used.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // For example, an aspect value of 3 sets both flags and 1 sets only widthAspect. With 0,
        // neither flag is set and onMeasure passes the specs through unchanged.
        widthAspect = (attributes.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x1) == 0x1;
        heightAspect = (attributes.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 0x2) == 0x2;
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);
        int xpad = getPaddingLeft() + getPaddingRight();
        int ypad = getPaddingTop() + getPaddingBottom();
        // Content size without padding. Any further work on the height or width uses these two
        // values, not the raw spec sizes.
        double calculatedWidth = MeasureSpec.getSize(widthSpec) - xpad;
        double calculatedHeight = MeasureSpec.getSize(heightSpec) - ypad;

        // The cap needs both an ancestor id and a ratio other than 1.0. Without them the spec
        // sizes are used as given.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up from the direct parent and stops at the first ancestor whose id matches, or
            // at the window's root, whose parent is not a View.
            for (View view = (View)getParent(); view != null;
                 view = view.getParent() instanceof View ? (View)view.getParent() : null) {
                // Only the first matching ancestor counts. If none matches, no cap is applied.
                if (view.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed positive layout width is used directly. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's measured
                        // width. For example, with widthRatio 0.5, an ancestor 800 px wide and 20
                        // px of padding, newWidth is 0.5 × 800 − 20 = 380.
                        double newWidth = widthRatio * (layoutParams.width > 0 ? layoutParams.width :
                                                     view.getMeasuredWidth()) - xpad;
                        double newHeight = heightRatio * (layoutParams.height > 0 ? layoutParams.height :
                                                       view.getMeasuredHeight()) - ypad;
                        // The cap only ever lowers the size. A calculatedWidth of 600 drops to
                        // 380, but a cap above the current size leaves it alone.
                        if (newWidth > 0 && calculatedWidth > newWidth)
                            calculatedWidth = newWidth;
                        if (newHeight > 0 && calculatedHeight > newHeight)
                            calculatedHeight = newHeight;
                    }
                    // The loop stops at the match even when its layout params are null.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both flags set, the drawable is scaled uniformly by the smaller factor, so it
            // fits inside both bounds.
            if (widthAspect && heightAspect) {
                double aspectX = drawable.getIntrinsicWidth();
                double aspectY = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they skip this branch and keep
                // the original specs.
                if (aspectX > 0 && aspectY > 0) {
                    // Math.abs keeps the factor non-negative when padding exceeds the spec size.
                    double scaleX = Math.abs(calculatedWidth / aspectX);
                    double scaleY = Math.abs(calculatedHeight / aspectY);
                    // An UNSPECIFIED size, as in a scrolling container, bounds nothing.
                    double scaleXY = heightMode == MeasureSpec.UNSPECIFIED ? scaleX :
                                     widthMode == MeasureSpec.UNSPECIFIED ? scaleY : Math.min(scaleX, scaleY);
                    // For example, a 200×100 drawable in a 300×300 content box gives scaleX 1.5
                    // and scaleY 3. The minimum is 1.5, so the result is 300×150 plus padding,
                    // both EXACTLY. Adding 0.5 before the int cast rounds to the nearest pixel.
                    widthSpec = MeasureSpec.makeMeasureSpec((int)(aspectX * scaleXY + 0.5) + xpad,
                                                            MeasureSpec.EXACTLY);
                    heightSpec = MeasureSpec.makeMeasureSpec((int)(aspectY * scaleXY + 0.5) + ypad,
                                                             MeasureSpec.EXACTLY);
                }
            } else if (widthAspect && widthMode != MeasureSpec.UNSPECIFIED) {
                double aspect = drawable.getIntrinsicWidth();
                if (aspect > 0) {
                    heightSpec = MeasureSpec.makeMeasureSpec((int)
                                                             (calculatedWidth * drawable.getIntrinsicHeight() /
                                                              aspect + 0.5) + ypad, MeasureSpec.EXACTLY);
                }
            } else if (heightAspect && heightMode != MeasureSpec.UNSPECIFIED) {
                double aspect = drawable.getIntrinsicHeight();
                if (aspect > 0) {
                    widthSpec = MeasureSpec.makeMeasureSpec((int)
                                                            (calculatedHeight * drawable.getIntrinsicWidth() /
                                                             aspect + 0.5) + xpad, MeasureSpec.EXACTLY);
                }
            }
        }

        // When no branch replaced a spec, ImageView measures from the original specs.
        super.onMeasure(widthSpec, heightSpec);
    }
}
