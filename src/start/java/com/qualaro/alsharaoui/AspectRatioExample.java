package com.qualaro.alsharaoui;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Puts AspectRatioImageView with its attributes into a parent and prints the sizes it measures in
 * its three modes.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioExample {

    static final int ANCESTOR_ID = android.R.id.content;

    @Test
    public void example() {
        View fit = measure("width|height", null, 400, 300, 200, 200, 0, false);
        System.out.println("Fit, space 400x300, drawable 200x200: " + size(fit));
        View width = measure("width", null, 400, 1000, 200, 100, 0, false);
        System.out.println("Width, width 400, drawable 200x100: " + size(width));
        View limited = measure("width|height", "0.5", 1000, 1000, 200, 200, 10, true);
        System.out.println("Ancestor 1000 wide, ratio 0.5, padding 20: "
                + (limited.getMeasuredWidth() - 20) + " wide inside the padding");
    }

    /**
     * Measures a view with the given adjust flags and width ratio (of the ancestor, when one is
     * used) in the given space (the full width, up to the height), with a drawable of the given size and padding on every side.
     */
    static AspectRatioImageView measure(String adjust, String widthRatio, int width, int height,
            int drawableWidth, int drawableHeight, int padding, boolean withAncestor) {
        Context context = RuntimeEnvironment.getApplication();
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        if (withAncestor) {
            builder.addAttribute(R.attr.parentId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        view.setPadding(padding, padding, padding, padding);

        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(ANCESTOR_ID);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        ancestor.addView(view);
        // As a match_parent width and a wrap_content height give it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    private static String size(View view) {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
