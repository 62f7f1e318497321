package com.qualaro.alsharaoui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void measuresInItsThreeModes() {
        // Fit: space 400x300 and a 200x200 drawable measure 300x300.
        View fit = AspectRatioExample.measure("width|height", null, 400, 300, 200, 200, 0, false);
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(300, fit.getMeasuredHeight());

        // Width: width 400 and a 200x100 drawable measure a height of 200.
        View width = AspectRatioExample.measure("width", null, 400, 1000, 200, 100, 0, false);
        assertEquals(400, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        // Ancestor limit: 1000 wide, ratio 0.5, padding 20 leave 480 inside the padding.
        View limited = AspectRatioExample.measure("width|height", "0.5", 1000, 1000, 200, 200, 10, true);
        assertEquals(480 + 20, limited.getMeasuredWidth());
        assertEquals(480 + 20, limited.getMeasuredHeight());

        // In a window and with no ancestor of the configured id, the walk ends at the window's root.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView orphan = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@android:id/list").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(orphan);
        orphan.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(400, orphan.getMeasuredWidth());
    }
}
