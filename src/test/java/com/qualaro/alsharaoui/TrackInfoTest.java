/*
 * Robolectric tests open the track-info dialog from a row's context menu and check what it shows
 * for tagged assets, remote files, unopenable assets and a live stream, plus the cancel path,
 * survival across recreation, parsing of the stream's status page and the listeners that fill the
 * dialog directly. Each test relies on launch having built the activity and waited for the six-row
 * playlist; the helpers share the activity field, which must be reread from the controller after
 * every recreate. Asset tags and remote metadata are registered with the shadow retriever before a
 * row is selected, and background work is awaited through ServiceHost.runUntil or drained with
 * idle.
 */
package com.qualaro.alsharaoui;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.*;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.ServerSocket;

/** The track info dialog from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
// A package of its own (it holds no class) gives this class a sandbox of its own: in a sandbox
// where other classes have started activities, Robolectric keeps creating plain ShadowActivity.
@Config(shadows = TrackInfoTest.ShadowManagedDialogs.class, instrumentedPackages = "com.qualaro.alsharaoui.dialogs")
public class TrackInfoTest {

    /**
     * Android's own managed dialogs. Robolectric's ShadowActivity prepares a dialog only when it
     * creates it, leaves it showing on removeDialog and keeps it out of the saved state.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        /**
         * Same bypass for removeDialog, so removal goes through Activity's own implementation.
         */
        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Expected multi-line texts are joined with the platform separator, so they match only if the
     * dialog joins its lines the same way.
     */
    private static final String NL = System.lineSeparator();

    private ServiceHost host;
    /**
     * Kept so tests can call recreate; the activity it hands out changes after each recreate.
     */
    private ActivityController<Audio159150> controller;
    private Audio159150 activity;

    @Before
    public void launch() throws Exception {
        // Started before the activity is built, so it is already running when the activity is
        // created.
        TrackServer.start();
        host = new ServiceHost();
        // setup drives the activity through create, start, resume and visible, so its views and
        // adapter exist afterwards.
        controller = Robolectric.buildActivity(Audio159150.class).setup();
        activity = controller.get();
        // Tests address rows 0 to 5 by index, so launch waits up to 60000 ms until all six rows
        // exist and the manager has stopped loading; otherwise item and select could hit a list
        // that is not yet filled.
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // The shipped playlist expanded: Morning, Evening, Remote track, Live radio, Night, Dawn.
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 6
                && !Audio159150_PlaylistManager.isLoadingOrExpanding(activity), 60000));
        // The device's retriever knows an asset, which lies in the app's package, by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /**
     * The progress dialog must be showing right after select and gone once the info dialog
     * appears; the description comes from the playlist item, and the status row stays hidden for a
     * file.
     */
    @Test
    public void assetTrackShowsItsTagsAfterTheProgressDialog() throws Exception {
        tags("track1.wav", "Sunrise", "The Band", "First Album", "2001");
        select(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = awaitInfo();
        assertFalse(progress.isShowing());
        assertEquals("Sunrise", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("First Album", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("The first track.", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void rowsWithoutValueAreHidden() throws Exception {
        tags("track1.wav", "Sunrise", "The Band", "First Album", "2001");
        select(0);
        ((android.support.v7.app.AlertDialog) awaitInfo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);
        // The same dialog shows a track with an album only.
        tags("track2.wav", null, null, "Second Album", null);
        // An empty description hides the description rows, and with no title tag the title row
        // falls back to the track_has_no_title string.
        item(1).description = "";
        select(1);
        Dialog info = awaitInfo();
        assertEquals(activity.getString(R.string.track_has_no_title), text(info, R.id.title_text));
        assertEquals("Second Album", text(info, R.id.album_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.album_heading).getVisibility());
        // For each hidden row its heading, line and text are all checked to be GONE, not just the
        // text.
        int[] hidden = {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.year_heading,
                R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_line,
                R.id.shoutcast_text, R.id.description_heading, R.id.description_line, R.id.description_text};
        for (int id : hidden) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void remoteFileAndUnopenableAsset() throws Exception {
        // Remote metadata is keyed by the URL string itself, with no descriptor transform
        // involved.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8159/tracks/remote.wav", METADATA_KEY_TITLE, "Far away");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8159/tracks/remote.wav", METADATA_KEY_YEAR, "1999");
        select(2);
        Dialog info = awaitInfo();
        assertEquals("Far away", text(info, R.id.title_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A track fetched from the server.", text(info, R.id.description_text));
        info.cancel();
        idle();
        // An asset name that cannot be opened yields no tags, so the title falls back to the
        // item's name and the year row is hidden.
        item(1).uri = "missing.wav";
        select(1);
        info = awaitInfo();
        assertEquals("Evening", text(info, R.id.title_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("The second track.", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheServerStatusOrTheItemAlone() throws Exception {
        select(3);
        Dialog info = awaitInfo();
        assertEquals("Live radio" + NL + NL + "Live Song, Part 1", text(info, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 7" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("The live stream of the server.", text(info, R.id.description_text));
        info.cancel();
        idle();
        int closedPort;
        // Binding to port 0 picks a free port; closing the socket before use leaves nothing
        // listening there, so the fetch is refused and the dialog shows only the item's name and
        // description.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        item(3).uri = "http://localhost:" + closedPort + "/stream";
        select(3);
        info = awaitInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("The live stream of the server.", text(info, R.id.description_text));
    }

    @Test
    public void statusPageParsing() {
        // Fields are read in the order current, status, peak, max, unique, bitrate: 5, 0, 6, 50,
        // 4, 64; everything after the sixth comma stays in the title, so "Tom & Jerry, Live" keeps
        // its comma, with the entity decoded.
        ShoutcastMetadata m = ShoutcastMetadata.parse("<HTML><BODY>5,0,6,50,4,64,Tom &amp; Jerry, Live</BODY></HTML>");
        assertEquals("5 0 6 50 4 64 Tom & Jerry, Live", m.currentListeners + " " + m.status + " " + m.peakListeners
                + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
        // Surrounding spaces are trimmed, and the body needs no HTML tags.
        assertEquals("Song", ShoutcastMetadata.parse(" 1, 1, 1, 1, 1, 32, Song ").getSongTitle());
        // Six fields with no title, a non-numeric field, or null each give the shared empty
        // instance, which assertSame checks by identity.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<body>1,1,1,1,1,32</body>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<body>x,1,1,1,1,32,Song</body>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse(null));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // A bound socket that never calls accept still lets connections queue, but it sends
        // nothing, so the task stays blocked while the progress dialog is cancelled.
        try (ServerSocket silent = new ServerSocket(0)) {
            item(3).uri = "http://localhost:" + silent.getLocalPort() + "/stream";
            select(3);
            TrackInfoTask task = activity.pendingTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            idle();
            assertTrue(task.isCancelled());
            assertNull(activity.pendingTask);
            assertFalse(progress.isShowing());
            // Closing the socket ends the blocked read, so the task can reach FINISHED; the
            // cancelled task must then not show the info dialog.
            silent.close();
            assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 30000));
        }
        idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void progressDialogAndScrollSurviveRecreation() throws Exception {
        tags("track1.wav", "Sunrise", null, null, null);
        // A char array of 200 NUL characters with each one replaced gives 200 copies of "A
        // line\n", 1400 characters, long enough to scroll.
        String longText = new String(new char[200]).replace("\0", "A line\n");
        item(0).description = longText;
        select(0);
        // Recreated while the progress dialog shows: the new activity fetches again.
        controller.recreate();
        activity = controller.get();
        Dialog info = awaitInfo();
        assertEquals("Sunrise", text(info, R.id.title_text));
        info.findViewById(R.id.scrollview).scrollTo(0, 300);
        // The second recreate happens while the info dialog shows, so it must come back from saved
        // state with the same text and the 300-pixel scroll, which relies on the managed-dialog
        // shadow above.
        controller.recreate();
        activity = controller.get();
        idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Sunrise", text(info, R.id.title_text));
        assertEquals(longText, text(info, R.id.description_text));
        assertEquals(300, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void lookupListenersFillTheDialog() {
        AudioItem item = item(0);
        Track track = new Track();
        track.artist = "Artist";
        track.album = "Album";
        track.year = "1980";
        activity.pendingItem = item;
        // The track sets no title, so the title row falls back to the item's name, "Morning";
        // handling the result also clears pendingItem.
        new Audio159150_TrackLookupListener(activity, item).onItemLoaded(track);
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning Artist Album 1980", text(info, R.id.title_text) + " " + text(info, R.id.artist_text)
                + " " + text(info, R.id.album_text) + " " + text(info, R.id.year_text));
        assertNull(activity.pendingItem);
        new Audio159150_TrackInfoListener(activity, item(1)).onTrackInfoReady(null);
        idle();
        // The later calls update the dialog fetched above, so the same instance is reread after
        // each one.
        assertEquals("Evening", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        new Audio159150_ShowItemInfo(activity, item(2)).run();
        idle();
        assertEquals("Remote track", text(info, R.id.title_text));
        assertNull(text(info, R.id.album_text));
        new Audio159150_TrackLookupListener(activity, item).onLoadError("page one", -3);
        // The second error, with -2, leaves lastBadHtml at the first page's text.
        new Audio159150_TrackLookupListener(activity, item).onLoadError("page two", -2);
        assertEquals("page one", activity.lastBadHtml);
        new Audio159150_TrackInfoFailure(activity).run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** Registers an asset's tags with the device's retriever; null leaves a tag out. */
    private void tags(String asset, String title, String artist, String album, String year) throws Exception {
        // The descriptor goes through the transform set in launch, so the metadata is keyed as
        // "asset@" plus this start offset, the same key the app's retriever produces.
        AssetFileDescriptor afd = activity.getAssets().openFd("audio/" + asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor can be closed at once because the DataSource keeps only the derived key.
        afd.close();
        String[] values = {title, artist, album, year};
        int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
            }
        }
    }

    /** "Track info" from the row's context menu. */
    private void select(int row) {
        // The item id is the row index, and group 6 is the group this test uses for the track-info
        // entry.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private Dialog awaitInfo() {
        // Waits up to 30000 ms for the activity to flag the dialog, then takes the latest dialog,
        // which must be showing.
        assertTrue(host.runUntil(() -> activity.showingTrackInfo, 30000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /** The text of a row, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE, whether GONE or INVISIBLE, returns null, which tests
        // read as a hidden row.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private AudioItem item(int row) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Returns the adapter's live object, so changes to its fields take effect on the next
        // select.
        return (AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(row);
    }

    private static void idle() {
        // Runs every main-looper task due now, including results that background work posted to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
