package com.qualaro.alsharaoui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the activities named in R.array.activity_000_classes.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the activity at that index, or the app's label when there is none.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < names.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + names[index]);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
