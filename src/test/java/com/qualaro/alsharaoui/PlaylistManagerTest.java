/*
 * Drives the playlist manager service from start to finish and records what it broadcasts. Each
 * test either starts the screen or sends the manager an intent, then polls a ServiceHost until the
 * broadcast it expects reaches the local receiver registered in setUp. The received list keeps
 * every broadcast in arrival order. Tests compare the order of short action names, such as
 * NOT_LOADED, EXPANDED and SAVED, and read STATUS extras from them. Helpers write the playlist
 * file with a chosen save time, read it back through PlaylistLoader, and list the titles in the
 * screen's adapter; TrackServer.start runs before each test.
 */
package com.qualaro.alsharaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's jobs: from the screen with the shipped data, and through its intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every manager action and broadcast name begins with PREFIX; actions() strips PREFIX +
     * "broadcast." to get short names like "PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.qualaro.alsharaoui.Audio159150.PlaylistManager.";
    /**
     * Extra keys are built from this prefix: STATUS, FILENAME, MAX_AGE_MILLISECS and the
     * resource-id extras of an EXPAND request.
     */
    private static final String EXTRA = "com.qualaro.alsharaoui.PlaylistManager.extra.";
    /**
     * The playlist file the screen loads and saves, kept in the app's private file directory and
     * resolved with getFileStreamPath.
     */
    private static final String FILE = "Audio159150_playlist.json";
    /**
     * One hour in milliseconds; the ages 23 * HOUR and 25 * HOUR fall on either side of the
     * one-day limit the screen uses.
     */
    private static final long HOUR = 3600000L;
    /**
     * The titles the shipped data expands to, in order; index 4, "Night", is the entry whose URI
     * the first test checks.
     */
    private static final List<String> EXPANDED =
            Arrays.asList("Morning", "Evening", "Remote track", "Live radio", "Night", "Dawn");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests clear this list before a request, so index 0 holds the first reply to that request.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * A new host is made for each test; runUntil(condition, limitMillis) is asserted true when the
     * condition came about within the limit.
     */
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        TrackServer.start();
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action never reaches the list.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter rejects an intent that carries a category the filter lacks, so this lets
        // broadcasts sent with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application rather than on an activity, so the receiver outlives every
        // screen that a test builds and stops.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsThePlaylistFileAndSavesTheResult() throws Exception {
        // A first start finds no file: the manager sends NOT_LOADED with STATUS NOT_FOUND, then
        // expands the shipped data and saves it.
        Audio159150 screen = Robolectric.buildActivity(Audio159150.class).setup().get();
        // SAVED is the last broadcast of the start-up chain, so waiting for it means loading and
        // expanding are both finished.
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(EXPANDED, rows(screen));
        Playlist saved = load(FILE);
        assertEquals(EXPANDED, titles(saved));
        // Index 4 of EXPANDED is "Night", so the saved file keeps the URI that expansion produced
        // for that entry.
        assertEquals("http://localhost:8159/tracks/night.wav", saved.getItemUri(4));
    }

    @Test
    public void nextStartWithinADayShowsTheSavedPlaylist() throws Exception {
        // At 23 hours the file is still within a day, so its single track "Saved" is shown and
        // nothing is expanded.
        saveFile(23 * HOUR, "Saved");
        Audio159150 screen = Robolectric.buildActivity(Audio159150.class).setup().get();
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), actions());
        assertEquals(Arrays.asList("Saved"), rows(screen));
    }

    @Test
    public void savedPlaylistOlderThanADayIsStaleAndExpandedAgain() throws Exception {
        // At 25 hours the file is past a day: the manager sends NOT_LOADED with STATUS STALE and
        // expands as it does on a first start.
        saveFile(25 * HOUR, "Saved");
        Audio159150 screen = Robolectric.buildActivity(Audio159150.class).setup().get();
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(EXPANDED, rows(screen));
    }

    @Test
    public void comingBackReloadsASavedPlaylistAndExpandsAnExpandedOne() throws Exception {
        ActivityController<Audio159150> controller = Robolectric.buildActivity(Audio159150.class).setup();
        await("PLAYLIST_SAVED");
        // stop() waits for the save from onStop and clears received, so the actions checked next
        // come from the restart alone.
        stop(controller);
        controller.restart().resume();
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), actions());

        stop(controller);
        // When the stored status says EXPANDED, the restart expands again instead of loading, so
        // the sequence begins with PLAYLIST_EXPANDED and has no NOT_LOADED.
        app.getSharedPreferences("com.qualaro.alsharaoui.Audio159150.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDED").commit();
        controller.restart().resume();
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertEquals(EXPANDED, rows(controller.get()));
    }

    @Test
    public void stopSavesThePlaylist() throws Exception {
        ActivityController<Audio159150> controller = Robolectric.buildActivity(Audio159150.class).setup();
        await("PLAYLIST_SAVED");
        // Deleting the file first proves that the file read below was written by the save on stop,
        // not by the save at start-up.
        app.deleteFile(FILE);
        stop(controller);
        assertEquals(EXPANDED, titles(load(FILE)));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheItemUntilTheResult() throws Exception {
        Audio159150 screen = Robolectric.buildActivity(Audio159150.class).setup().get();
        await("PLAYLIST_SAVED");
        received.clear();
        MenuItem refresh = refreshItem(screen);
        // While the expansion runs, the refresh item holds an action view as its spinner; that
        // view going back to null marks the result.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        assertTrue(host.runUntil(() -> refresh.getActionView() == null, 15000));
        assertNotNull(find("PLAYLIST_EXPANDED"));
        await("PLAYLIST_SAVED");
        assertEquals(EXPANDED, rows(screen));
    }

    @Test
    public void failedExpansionStopsTheSpinner() throws Exception {
        Audio159150 screen = Robolectric.buildActivity(Audio159150.class).setup().get();
        await("PLAYLIST_SAVED");
        received.clear();
        MenuItem refresh = refreshItem(screen);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // No playlist to expand.
        Audio159150_PlaylistManager.setCurrentPlaylist(null);
        // The error still clears the spinner, and the rows keep the playlist shown before the
        // refresh.
        Intent error = await("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED, rows(screen));
    }

    @Test
    public void loadErrorsReachTheReceiver() throws Exception {
        // An empty file name gives ERROR with ERROR_LOADING, not NOT_LOADED. A missing file gives
        // NOT_FOUND and echoes FILENAME. Content that is not JSON gives NOT_LOADED with
        // ERROR_LOADING and leaves no current playlist.
        Intent error = request(Audio159150_PlaylistManager.createLoadIntent(app, ""), "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        Intent missing = request(Audio159150_PlaylistManager.createLoadIntent(app, "missing.json"),
                "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.json", missing.getStringExtra(EXTRA + "FILENAME"));
        write(app.getFileStreamPath(FILE), "not json");
        Intent unreadable = request(Audio159150_PlaylistManager.createLoadIntent(app, FILE), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio159150_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // A pipe for the file: the load runs until the test writes the content.
        File pipe = app.getFileStreamPath(FILE);
        pipe.getParentFile().mkdirs();
        // mkfifo must exit with 0. Opening a named pipe for reading blocks until a writer opens
        // it, so the load stays at LOADING.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        app.startService(Audio159150_PlaylistManager.createLoadIntent(app, FILE));
        // Waiting for LOADING makes the cancel reach a load that is already running.
        assertTrue(host.runUntil(() -> status() == PlaylistStatus.LOADING, 15000));
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio159150_PlaylistManager.class));
        host.deliver();
        // Opening the pipe for writing releases the blocked reader; if the load already gave up,
        // the write may fail, and the catch ignores that.
        Thread writer = new Thread(() -> {
            try {
                write(pipe, "{\"id\":\"Audio159150/playlist_0\",\"items\":[{\"uri\":\"a.wav\"}]}");
            } catch (Exception e) {
                // the load stopped before it opened the file
            }
        });
        writer.start();
        Intent error = await("ERROR");
        new RandomAccessFile(pipe, "rw").close(); // frees a writer that no load will read
        // The join is bounded at 5000 ms so a writer left blocked cannot hang the test.
        writer.join(5000);
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        // A cancelled load sends no LOADED and sets no current playlist.
        assertNull(find("PLAYLIST_LOADED"));
        assertNull(Audio159150_PlaylistManager.getCurrentPlaylist());

        // An expansion that the cancel reaches before its expander is made reports the cancel once.
        received.clear();
        // A playlist built with no tracks, so the EXPAND that follows has a current playlist to
        // work on.
        Audio159150_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        app.startService(new Intent(PREFIX + "action.EXPAND", null, app, Audio159150_PlaylistManager.class));
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Audio159150_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "after.json"));
        await("PLAYLIST_SAVED");
        // The cancelled expansion reports once and before SAVED; the SAVE to "after.json" queued
        // after it still completes.
        assertEquals(Arrays.asList("ERROR", "PLAYLIST_SAVED"), actions());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPlayRequestWaitingForThePlaylistPlaysOnceItIsLoaded() throws Exception {
        // Age 0 makes the file fresh; "One" and "Two" sit at indexes 0 and 1.
        saveFile(0, "One", "Two");
        Intent play = new Intent("com.qualaro.alsharaoui.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.qualaro.alsharaoui.extra.TRACK_INDEX", 1);
        play.putExtra("com.qualaro.alsharaoui.extra.PLAYLIST_ID", "Audio159150/playlist_0");
        // The PendingIntent lets AudioService have the manager load FILE when it lacks a playlist
        // with the requested id; request codes 1 and 2 keep the two PendingIntents distinct.
        play.putExtra("com.qualaro.alsharaoui.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio159150_PlaylistManager.createLoadIntent(app, FILE), 0));
        app.startService(play);
        AudioService service = host.service(AudioService.class);
        // The current item appears only once the load has finished; index 1 is "Two".
        assertTrue(host.runUntil(() -> service.getCurrentItem() != null, 15000));
        assertEquals("Two", service.getCurrentItem().title);

        // One that waits for a playlist the manager expands plays from the expanded tracks.
        Playlist.Builder template = new Playlist.Builder(app);
        // This id matches the PLAYLIST_ID of the second play request, so the expanded playlist is
        // the one it waits for.
        template.id = "expanded";
        Audio159150_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio159150_PlaylistManager.class);
        // The shipped resource arrays, which expand to EXPANDED, where index 4 is "Night".
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio159150_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio159150_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio159150_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio159150_track_types);
        // The same play Intent is reused and its extras replaced, now naming index 4 of the
        // expanded playlist.
        play.putExtra("com.qualaro.alsharaoui.extra.TRACK_INDEX", 4);
        play.putExtra("com.qualaro.alsharaoui.extra.PLAYLIST_ID", "expanded");
        play.putExtra("com.qualaro.alsharaoui.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, expand, 0));
        app.startService(play);
        assertTrue(host.runUntil(() -> "Night".equals(service.getCurrentItem().title), 15000));
    }

    @Test
    public void loaderSavesAndLoadsAPlaylist() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "id";
        builder.title = "Title";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Only one title is given, so the second track's title falls back to its URI. Null
        // descriptions read back as "". The type "live_stream" becomes LIVE_STREAM.
        builder.setTracks(new String[] {"a.wav", "http://localhost:8159/stream"}, new String[] {"A"},
                null, new String[] {"audio", "live_stream"});
        Playlist playlist = builder.build();
        // The current index and an artist set after build must survive the round trip through the
        // file.
        playlist.setCurrentIndex(1);
        playlist.items.get(0).artist = "Artist";
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(app, FILE);
        // save stamps the time of saving, so the timestamp is at least the time taken just before.
        assertTrue(saver.timestamp >= before);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // load reads back the very timestamp that save wrote.
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist read = new Playlist(loader, app);
        assertEquals("id", read.id);
        assertEquals("Title", read.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(playlist.shuffleOrder, read.shuffleOrder);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Arrays.asList("A", "http://localhost:8159/stream"), titles(read));
        assertEquals("Artist", read.getItem(0).artist);
        assertEquals("", read.getItem(0).description);
        assertEquals(AudioItem.Type.LIVE_STREAM, read.getItem(1).type);
    }

    @Test
    public void savedPlaylistAgeDecidesBetweenFreshAndStale() throws Exception {
        // Without a limit (createLoadIntent) any age is fresh.
        saveFile(48 * HOUR, "Old");
        // createLoadIntent sets no MAX_AGE_MILLISECS, so a file 48 hours old still loads as FRESH.
        request(Audio159150_PlaylistManager.createLoadIntent(app, FILE), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        // A file saved in the future is stale.
        saveFile(-HOUR, "Future");
        // A timestamp one hour ahead gives a negative age, which counts as STALE even under a
        // 24-hour limit.
        assertEquals("STALE", request(loadIntent(24 * HOUR), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A file without a timestamp is as old as the file.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // With the timestamp removed, the file's modification time, set 2 hours back, serves as
        // its age: it is fresh under a 3-hour limit and stale under a 1-hour one.
        json.remove("timestamp");
        write(file, json.toString());
        file.setLastModified(System.currentTimeMillis() - 2 * HOUR);
        request(loadIntent(3 * HOUR), "PLAYLIST_LOADED");
        assertEquals("STALE", request(loadIntent(HOUR), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expanderReplacesAPlaylistFileEntryByItsTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.title = "Title";
        // The "playlist" entry "List" is replaced by the tracks fetched from its URL, here "Night"
        // and "Dawn" after "A". The result takes its id from the constructor, its title from the
        // field, and has source EXPANDED.
        Playlist playlist = expander.expand(new String[] {"a.wav", "http://localhost:8159/playlist.m3u"},
                new String[] {"A", "List"}, null, new String[] {"audio", "playlist"}).build();
        assertEquals(Playlist.PlaylistExpander.ExpandState.DONE, expander.state);
        assertEquals("id", playlist.id);
        assertEquals("Title", playlist.title);
        assertEquals(Playlist.Builder.Source.EXPANDED, playlist.source);
        assertEquals(Arrays.asList("A", "Night", "Dawn"), titles(playlist));
        assertEquals("http://localhost:8159/tracks/dawn.wav", playlist.getItemUri(2));
        assertEquals(AudioItem.Type.AUDIO, playlist.getItem(2).type);

        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "name");
        // A playlist entry whose URL cannot be fetched makes build() return null and leaves the
        // state at FAILED.
        assertNull(failing.expand(new String[] {"a.wav", "http://localhost:8159/missing.m3u"}, null, null,
                new String[] {"audio", "playlist"}).build());
        assertEquals(Playlist.PlaylistExpander.ExpandState.FAILED, failing.state);
    }

    private Intent loadIntent(long maxAge) {
        // MAX_AGE_MILLISECS sets the freshness limit that createLoadIntent leaves out.
        return Audio159150_PlaylistManager.createLoadIntent(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the manager with the intent and waits for the broadcast. */
    private Intent request(Intent intent, String action) {
        // Clearing first means await finds the reply to this intent and not an earlier broadcast.
        received.clear();
        app.startService(intent);
        return await(action);
    }

    /** Stops the screen and waits for the save that onStop asks for. */
    private void stop(ActivityController<Audio159150> controller) {
        received.clear();
        // An activity is paused before it is stopped; clearing after the save leaves only later
        // broadcasts for the caller.
        controller.pause().stop();
        await("PLAYLIST_SAVED");
        received.clear();
    }

    private Intent await(String action) {
        // Allows up to 15 s; on failure the message lists the actions seen so far.
        assertTrue(action + " after " + actions(), host.runUntil(() -> find(action) != null, 15000));
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            // Returns the earliest matching broadcast, or null when none has arrived.
            if (intent.getAction().equals(PREFIX + "broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Strips PREFIX + "broadcast.", so ".../broadcast.ERROR" becomes "ERROR".
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }

    private PlaylistStatus status() {
        return Audio159150_PlaylistManager.getStatus(app);
    }

    private static MenuItem refreshItem(Audio159150 screen) {
        // The refresh entry lives in the toolbar's menu, not in an options menu.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static List<String> rows(Audio159150 screen) {
        // Reads the titles from the adapter, which is what the screen shows, rather than from the
        // manager.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private Playlist load(String fileName) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, fileName);
        return new Playlist(loader, app);
    }

    /** Saves the screen's playlist with these tracks, as saved that long ago. */
    private void saveFile(long age, String... titles) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The id of the screen's playlist, the same id the play request names.
        builder.id = "Audio159150/playlist_0";
        String[] files = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Track i gets the URL ".../tracks/i.wav", so two titles give 0.wav and 1.wav.
            files[i] = "http://localhost:8159/tracks/" + i + ".wav";
        }
        builder.setTracks(files, titles, null, null);
        new Playlist.PlaylistLoader(builder.build()).save(app, FILE);
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Replaces the stamped time with now minus age; a negative age puts the save in the
        // future.
        write(file, json.put("timestamp", System.currentTimeMillis() - age).toString());
    }

    private static void write(File file, String text) throws Exception {
        // Truncates and rewrites the file; on a named pipe, opening it for writing blocks until a
        // reader opens it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
