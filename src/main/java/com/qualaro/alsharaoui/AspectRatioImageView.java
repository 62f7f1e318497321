package com.qualaro.alsharaoui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A simple subclass of {@link android.widget.ImageView ImageView} that sizes itself so that its
 * {@link android.graphics.drawable.Drawable Drawable} keeps its intrinsic aspect ratio.
 * <p>
 * Optionally, the space available to the view can be limited to a fraction of the size of an
 * ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * If not {@link View#NO_ID}, this is the id of an ancestor view whose size limits the space
     * available to this view.
     * 
     * @see #onMeasure onMeasure
     */
    private final int parentId;
    /**
     * The fraction of the ancestor's width that is available to this view.
     * <p>
     * For example, a value of {@code 0.5} allows at most half of the ancestor's width.
     * 
     * @see #parentId
     * @see #onMeasure onMeasure
     */
    private final double widthRatio;
    /**
     * The fraction of the ancestor's height that is available to this view.
     * <p>
     * For example, a value of {@code 0.5} allows at most half of the ancestor's height.
     * 
     * @see #parentId
     * @see #onMeasure onMeasure
     */
    private final double heightRatio;
    /**
     * When set alone, the height is derived from the available width using the
     * {@link android.graphics.drawable.Drawable Drawable}'s aspect ratio. When set together with
     * {@link #adjustHeight}, the drawable is fitted into the available width and height.
     * 
     * @see #onMeasure onMeasure
     */
    private final boolean adjustWidth;
    /** When set alone, the width is derived from the available height. See {@link #adjustWidth}. */
    private final boolean adjustHeight;

    /**
     * Related constructor; calls the other constructor with {@code defStyle = 0}.
     * 
     * @see #AspectRatioImageView(Context, AttributeSet, int)
     * @see ImageView
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Main constructor; calls the superclass constructor and also extracts and sets the view's
     * {@link #adjustWidth}, {@link #adjustHeight}, {@link #parentId}, {@link #widthRatio}, and
     * {@link #heightRatio}.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray arr =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute holds the flags: bit 1 for the width, bit 2 for the height
        // @formatter:off
		adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) 
							& 1) 
									== 1;
		// Both flags come from the same int, so a value of 3 sets both and selects the fit mode in
		// onMeasure.
		adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) 
							& 2) 
									== 2;
		// @formatter:on
        parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // The default of 1 means no limit, and when both ratios are 1 the ancestor walk is skipped.
        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Every attribute must be read before recycle; the TypedArray must not be used afterwards.
        arr.recycle();
    }

    /**
     * Measures the content area (spec size minus padding), optionally shrinks it to a fraction of
     * a chosen ancestor, then passes exact specs to ImageView so the drawable keeps its intrinsic
     * aspect ratio.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // @formatter:off
         // Get spec mode/size
        final int requestedWidthSpecMode = MeasureSpec.getMode(widthMeasureSpec); 
        final int requestedHeightSpecMode = MeasureSpec.getMode(heightMeasureSpec); 
        int widthSize = MeasureSpec.getSize(widthMeasureSpec); 
        int heightSize = MeasureSpec.getSize(heightMeasureSpec); 
        // Get padding
        final int horizontalPadding = getPaddingLeft() + getPaddingRight(); 
        final int verticalPadding = getPaddingTop() + getPaddingBottom(); 
        // Get current size
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding; 
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding; 
        // @formatter:on
        /*
         * Walk up the parent tree to the ancestor with the configured id and limit the available
         * size to the configured fraction of that ancestor's size.
         */
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Ends at the first ancestor with the configured id, or at the top of the tree, where
            // the parent is null or, in a window, the window's root, which is no View.
            do {
                final View pView = parent instanceof View ? (View) parent : null;
                if (pView == null) {
                    break;
                } else {
                    if (pView.getId() == parentId) {
                        final ViewGroup.LayoutParams params = pView.getLayoutParams();
                        if (params == null) {
                            // Nothing to limit the size by
                            break;
                        }
                        // Store any values we find, then break out of the loop - no need to check
                        // beyond this parent
                        double pWidth = params.width > 0 
                									  ? params.width 
                									  : pView.getMeasuredWidth();
                        // A fixed layout width wins over the measured width, which is from an
                        // earlier pass. Example: ancestor 1000 wide, ratio 0.5, padding 20 gives a
                        // 480 limit.
                        pWidth = (pWidth * widthRatio) - horizontalPadding;
                        final double pHeight = params.height > 0 
                									   ? (params.height * heightRatio) - verticalPadding
                									   : (pView.getMeasuredHeight() * heightRatio) 
                                                                            - verticalPadding;
                        // A limit only shrinks the space, never enlarges it. Limits of 0 or less
                        // are ignored, e.g. an ancestor not yet measured.
                        if (pWidth > 0 && parentWidth > pWidth) {
                            parentWidth = pWidth;
                        }
                        if (pHeight > 0 && parentHeight > pHeight) {
                            parentHeight = pHeight;
                        }
                        break;
                    }
                    parent = pView.getParent();
                }
            } while (true);
        }
        // Without a drawable there is no aspect ratio to keep.
        final Drawable d = getDrawable();
        if (d == null) {
            // Default to the same behavior as ImageView
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (adjustWidth && adjustHeight) {
                final double intrinsicW = d.getIntrinsicWidth();
                final double intrinsicH = d.getIntrinsicHeight();
                if (intrinsicW <= 0 || intrinsicH <= 0) {
                    // The drawable has no usable intrinsic size
                    // Just return default values instead
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale factor makes both sides fit. Example: space 400x300 and
                // drawable 200x200 give min(2, 1.5) = 1.5, so 300x300 plus padding.
                final double aspectRatio = Math.min((Math.abs(parentWidth / intrinsicW)), 
                		                       (Math.abs(parentHeight / intrinsicH)));
                // @formatter:off
                super.onMeasure(MeasureSpec.makeMeasureSpec( 
										 (int) ((intrinsicW * aspectRatio) + .5) + horizontalPadding, 
										 MeasureSpec.EXACTLY), 
								MeasureSpec.makeMeasureSpec( 
										(int) ((intrinsicH * aspectRatio) + .5) + verticalPadding, 
										MeasureSpec.EXACTLY));
                // @formatter:on
                return;
            } else if (adjustWidth) {
                // The width spec passes through unchanged; only the height is derived. Example:
                // width 400 and drawable 200x100 give a height of 200 plus padding.
                final double intrinsicW = d.getIntrinsicWidth();
                if (intrinsicW <= 0) {
                    // Just return default values instead
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double intrinsicH = d.getIntrinsicHeight();
                // @formatter:off
                super.onMeasure(widthMeasureSpec, 
						        MeasureSpec.makeMeasureSpec( 
								  (int) (((parentWidth * intrinsicH) / intrinsicW) + .5) 
										     + verticalPadding, 
								  MeasureSpec.EXACTLY));
                // @formatter:on
                return;
            } else if (adjustHeight) {
                // Mirrors the width case: the height spec passes through and the width is derived
                // from parentHeight.
                final double intrinsicH = d.getIntrinsicHeight();
                if (intrinsicH <= 0) {
                    // Just return default values instead
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double intrinsicW = d.getIntrinsicWidth();
                // @formatter:off
                super.onMeasure(MeasureSpec.makeMeasureSpec( 
									   (int) (((parentHeight * intrinsicW) / intrinsicH) + .5) 
											      + horizontalPadding, 
						MeasureSpec.EXACTLY), heightMeasureSpec);
                // @formatter:on
                return;
            }
            // Default to the same behavior as ImageView
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
