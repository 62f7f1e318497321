/*
 * Boots the app the way a device would: it starts the local track server and the service host,
 * then launches the manifest's launcher activity. It lets services and the main looper run until
 * the playlist has loaded. It then prints the toolbar title, the visible rows and the player
 * controls, and saves a drawing of the whole window.
 */
package com.qualaro.alsharaoui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here: launches the manifest's launcher activity as
 * Android does, with the track server of this machine and the system's part for the services,
 * prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TrackServer.start();
        // Made before the activity, so stale static state is cleared and bindings are registered
        // before the app binds its services.
        ServiceHost host = new ServiceHost();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.qualaro.alsharaoui");
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // The result is ignored: if the list has not loaded after 15 seconds, the screen is still
        // printed and drawn as it stands.
        host.runUntil(() -> rows.getAdapter() != null
                && !Audio159150_PlaylistManager.isLoadingOrExpanding(activity), 15000);
        // Advances the looper's clock so that messages posted with a short delay run before
        // anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("Toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Only rows that the RecyclerView has laid out as children are printed.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.row_title) + " " + text(row, R.id.row_state));
        }
        System.out.println("Controls: " + text(activity.getWindow().getDecorView(), R.id.track_title) + "  "
                + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing or hidden view prints as empty text.
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString();
    }
}
