/*
 * Sizes an image view so the shown drawable keeps its own width-to-height proportion, optionally
 * within a fraction of a chosen ancestor's size. The constructor reads the fit flags, an ancestor
 * id and two ratios from XML attributes once. onMeasure then trims the available space by padding
 * and by the ancestor limit, derives the missing dimension from the drawable's intrinsic size, and
 * hands exact specs to ImageView's own measuring.
 */
package com.mivorio.dev442089.app499692;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A subclass of ImageView that maintains a specific aspect ratio. It uses the width and height of its Drawable
 * to calculate its aspect ratio, and then adjusts its own height or width to keep that ratio.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from one integer attribute read as bits: 1 sets only fitWidth, 2 only
     * fitHeight, 3 both, and 0 leaves the view sizing like a plain ImageView.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Id of an ancestor whose size caps this view; View.NO_ID disables the cap, and so does
     * leaving both ratios at their 1.0 default.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height allowed for this view, padding included.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attribute indexes used below follow R.styleable.AspectRatioImageView's order,
        // and the TypedArray must be recycled after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        fitWidth = (a.getInt(0, 0) & 1) == 1;
        fitHeight = (a.getInt(0, 0) & 2) == 2;
        parentId = a.getResourceId(2, View.NO_ID);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content sizes exclude padding, which is added back after scaling: a 300-pixel spec with
        // 10 pixels on each side gives 280 here.
        double specWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double specHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // If there is a parent specified by id, and the ratios for this view are different from 1.0, then we get
        // the dimensions of that parent, and limit this view to a fraction of those dimensions based on the ratios.
        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View parent = (View) getParent();

            // Walks up the ancestors until the id matches and uses only that first match; if none
            // matches, the specs stay as they were.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed size and is used directly;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to the
                        // size the ancestor last measured.
                        double parentWidth =
                                params.width > 0 ? (double) params.width : (double) parent.getMeasuredWidth();
                        double parentHeight =
                                params.height > 0 ? (double) params.height : (double) parent.getMeasuredHeight();
                        // Example: ancestor width 1000, widthRatio 0.5 and 20 pixels of padding
                        // give 480, so a content spec of 780 is cut to 480; a smaller spec is
                        // kept, and a non-positive limit is ignored.
                        double childMaxWidth = widthRatio * parentWidth - paddingWidth;
                        double childMaxHeight = heightRatio * parentHeight - paddingHeight;
                        if ((childMaxWidth > 0) && (specWidth > childMaxWidth)) {
                            specWidth = childMaxWidth;
                        }
                        if ((childMaxHeight > 0) && (specHeight > childMaxHeight)) {
                            specHeight = childMaxHeight;
                        }
                    }
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                double initialDrawableWidth = (double) d.getIntrinsicWidth();
                double initialDrawableHeight = (double) d.getIntrinsicHeight();
                if ((initialDrawableWidth > 0) && (initialDrawableHeight > 0)) {
                    // The smaller scale fits both ways: a 400 by 300 area and a 200 by 100
                    // drawable give scales 2 and 3, so 2, for 400 by 200 plus padding. Math.abs
                    // turns a negative size, from padding larger than the spec, positive.
                    double scale = Math.min(Math.abs(specWidth / initialDrawableWidth),
                            Math.abs(specHeight / initialDrawableHeight));
                    double width = scale * initialDrawableWidth;
                    double height = scale * initialDrawableHeight;
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel, so 199.6 becomes 200.
                    int viewWidth = (int) (width + 0.5) + paddingWidth;
                    int viewHeight = (int) (height + 0.5) + paddingHeight;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // We have a zero-dimensioned drawable ... just use it as-is
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double initialDrawableWidth = (double) d.getIntrinsicWidth();
                if (initialDrawableWidth > 0) {
                    double initialDrawableHeight = (double) d.getIntrinsicHeight();
                    // The width spec passes through and only the height is forced: a 300-pixel
                    // content width with a 150 by 100 drawable gives 200 pixels of content height.
                    // A width spec of size 0 leaves only the padding as height.
                    double height = specWidth * initialDrawableHeight / initialDrawableWidth;
                    int viewHeight = (int) (height + 0.5) + paddingHeight;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // We have a zero-dimensioned drawable ... just use it as-is
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double initialDrawableHeight = (double) d.getIntrinsicHeight();
                if (initialDrawableHeight > 0) {
                    double initialDrawableWidth = (double) d.getIntrinsicWidth();
                    // Mirror of the width case: a 200-pixel content height with a 150 by 100
                    // drawable gives 300 pixels of content width.
                    double width = specHeight * initialDrawableWidth / initialDrawableHeight;
                    int viewWidth = (int) (width + 0.5) + paddingWidth;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // We have a zero-dimensioned drawable ... just use it as-is
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With no fit flag the ancestor limit computed above is not applied.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
