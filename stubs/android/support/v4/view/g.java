package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/**
 * Replacement for an obfuscated class of the support library that no served package holds: it
 * starts and stops a menu item's progress spinner, handing on to {@link MenuItemCompat}.
 */
public final class g {

    private g() {
    }

    /** Shows the spinner in place of the item. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.qualaro.alsharaoui.R.layout.action_refresh_progress);
    }

    /** Removes the spinner. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, (View) null);
    }
}
