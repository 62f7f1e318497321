/*
 * Checks the audio screen's first state: the action bar title, the six row titles in order, and
 * the idle player strip showing "no track" and 0:00 for both times.
 */
package com.qualaro.alsharaoui;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    @Test
    public void screenOpensWithItsRows() throws Exception {
        TrackServer.start();
        ServiceHost host = new ServiceHost();
        Audio159150 activity = Robolectric.buildActivity(Audio159150.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // The result is not asserted here; a timeout shows up in the row count check below.
        host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 6, 15000);

        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        // The screen's adapter must be an AudioListAdapter whose items are AudioItem.
        AudioListAdapter adapter = (AudioListAdapter) rows.getAdapter();
        String[] titles = {"Morning", "Evening", "Remote track", "Live radio", "Night", "Dawn"};
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
        }
        assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }
}
