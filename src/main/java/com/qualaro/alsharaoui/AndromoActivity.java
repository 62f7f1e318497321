package com.qualaro.alsharaoui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout through
 * {@link #setContentView()}, then makes the layout's toolbar the action bar when
 * {@link #isToolbarEnabled()}. Once the subclass has built its views, the toolbar's colours are
 * handed to {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether an activity can navigate up to a parent named in
     * R.array.activity_000_classes.
     */
    public static class ParentResolver {

        /**
         * True when another activity of R.array.activity_000_classes exists in this package; the
         * activity itself is not its own parent.
         */
        public boolean canReachParent(Activity activity, String type) {
            String self = activity.getClass().getName();
            String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
            for (String name : names) {
                String className = activity.getPackageName() + "." + name;
                if (!className.equals(self) && activity.getPackageManager().resolveActivity(
                        new Intent().setClassName(activity, className), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar takes colorPrimary; its text colour comes from the toolbar theme (-1).
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtil.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Sets the layout of the screen.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends the subclass's onCreateOptionsMenu once it has inflated its items; show says whether
     * the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /**
     * Called once the toolbar's colours are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * A late chance to load ads; subclasses add their ad views.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();
}
