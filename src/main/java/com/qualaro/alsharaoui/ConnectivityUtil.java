package com.qualaro.alsharaoui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected, through the application context given to
 * {@link #init(Context)}.
 */
public final class ConnectivityUtil {

    private static volatile Context appContext;

    private ConnectivityUtil() {
    }

    /**
     * Keeps the application context of the given context for later checks.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Context application = context.getApplicationContext();
        appContext = (application != null) ? application : context;
    }

    /**
     * Whether the active network is connected; false with no context registered.
     */
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
