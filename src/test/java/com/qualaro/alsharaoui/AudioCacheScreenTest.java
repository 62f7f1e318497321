/*
 * Drives the Audio159150 screen against the AudioCacheService and AudioService instances from
 * ServiceHost. Each test launches the screen and waits until its six rows are final. It then picks
 * context-menu actions by group id and row position and checks the resulting cache entries, files
 * and player state. One test checks instead that launch binds two service connections and merges
 * an older per-screen cache file into the shared one, with no merge asked for again on a later
 * start.
 */
package com.qualaro.alsharaoui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {

    /**
     * Index i is the URI of row i; the tests pair URIS[4] with row 4 and so on. The first two are
     * bare file names, the rest are http URIs on localhost.
     */
    private static final String[] URIS = {"track1.wav", "track2.wav", "http://localhost:8159/tracks/remote.wav",
            "http://localhost:8159/stream", "http://localhost:8159/tracks/night.wav",
            "http://localhost:8159/tracks/dawn.wav"};
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioCacheService cache;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        TrackServer.start();
        host = new ServiceHost();
        // The tests read these instances directly to see what the screen's intents and bindings
        // did.
        cache = host.service(AudioCacheService.class);
        player = host.service(AudioService.class);
    }

    /**
     * Waits up to 15 s, through the host, until the adapter holds six rows and the playlist
     * manager is neither loading nor expanding, so row positions no longer move.
     */
    private ActivityController<Audio159150> launch() {
        ActivityController<Audio159150> screen = Robolectric.buildActivity(Audio159150.class).setup();
        RecyclerView rows = screen.get().findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 6
                && !Audio159150_PlaylistManager.isLoadingOrExpanding(screen.get()), 15000));
        return screen;
    }

    /** Chooses a context-menu action for a row; the started intents stay queued. */
    private static void select(Audio159150 screen, int action, int row) {
        // The item id carries the row position and the group id the action; onContextItemSelected
        // must report the selection as handled.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(action);
        assertTrue(screen.onContextItemSelected(item));
    }

    private void choose(Audio159150 screen, int action, int row) {
        select(screen, action, row);
        // Hands the queued intents to the services, so their effects can then be awaited.
        host.deliver();
    }

    @Test
    public void screenBindsCacheServiceAndMergesOldCacheOnce() throws Exception {
        // Each file holds one entry with its own position: URIS[4] in the shared file, URIS[2] in
        // the old one. After the merge both positions should be readable from the one cache.
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setItemPosition(URIS[4], 300);
        AudioCacheSaver.writeFile(app, "audio_cache.dat", shared);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemPosition(URIS[2], 500);
        AudioCacheSaver.writeFile(app, "Audio159150_cache.dat", old);
        // The service starts on other.dat. Launch must switch it to audio_cache.dat, write
        // other.dat out, and leave that map with no status listener.
        cache.switchCache("other.dat", false);
        ActivityController<Audio159150> screen = launch();
        // The old file vanishing marks the end of the merge.
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("Audio159150_cache.dat").exists(), 10000));
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertSame(AudioCacheService.getCache("audio_cache.dat"), cache.cache);
        assertEquals(300, cache.getItem(URIS[4]).position);
        assertEquals(500, cache.getItem(URIS[2]).position);
        assertTrue(host.runUntil(app.getFileStreamPath("other.dat")::exists, 5000));
        assertNull(AudioCacheService.getCache("other.dat").statusListener);
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        screen.stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // The old file is written again before the restart. Yet none of the intents started
        // afterwards may carry the merge extra.
        AudioCacheSaver.writeFile(app, "Audio159150_cache.dat", old);
        screen.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.hasExtra("com.qualaro.alsharaoui.extra.MERGE_AND_DELETE"));
        }
    }

    @Test
    public void cacheSyncReconcilesRowsWithFilesAndPlayer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File present = new File(app.getFilesDir(), "night.wav");
        Files.write(present.toPath(), new byte[] {1});
        // One case per row. Row 0 is flagged cached but its file is gone, and row 1 is PLAYING.
        // Row 3 is DOWNLOADED with a missing file, row 4 is DOWNLOADED with a real file, and row 5
        // is QUEUED.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.addItem(URIS[0], "/gone/morning.wav");
        map.setItemFlag(URIS[0], true);
        map.setItemStatus(URIS[1], CacheItem.CacheItemStatus.PLAYING);
        map.addItem(URIS[3], "/gone/live.wav");
        map.setItemStatus(URIS[3], CacheItem.CacheItemStatus.DOWNLOADED);
        map.addItem(URIS[4], present.getPath());
        map.setItemStatus(URIS[4], CacheItem.CacheItemStatus.DOWNLOADED);
        map.setItemStatus(URIS[5], CacheItem.CacheItemStatus.QUEUED);
        AudioCacheService.registerCache("audio_cache.dat", map);
        ActivityController<Audio159150> screen = launch();
        // Row 2 is made to play, so the sync that follows finds the player busy with the remote
        // track.
        choose(screen.get(), 14, 2);
        assertTrue(host.runUntil(player::isPlaying, 5000));
        // The stop/start cycle runs the sync. Row 0 loses its cached flag, and row 1 drops from
        // PLAYING to STOPPED. Row 3 falls to NONE, row 4 stays cached, row 5 ends cached, and the
        // playing row 2 becomes STREAMING.
        screen.stop().start();
        assertTrue(host.runUntil(() -> cache.isCached(URIS[5])
                && cache.getItem(URIS[2]).status == CacheItem.CacheItemStatus.STREAMING, 10000));
        assertFalse(cache.isCached(URIS[0]));
        assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getItem(URIS[1]).status);
        assertEquals(CacheItem.CacheItemStatus.NONE, cache.getItem(URIS[3]).status);
        assertTrue(cache.isCached(URIS[4]));
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsAndDeletes() {
        Audio159150 screen = launch().get();
        // This action must leave row 2's track cached in an existing file. The next one must
        // delete the file and reset the entry to READY.
        choose(screen, 12, 2);
        assertTrue(host.runUntil(() -> cache.isCached(URIS[2]), 10000));
        File file = new File(cache.getFilePath(URIS[2]));
        assertTrue(file.exists());
        choose(screen, 19, 2);
        assertTrue(host.runUntil(() -> !file.exists() && !cache.isCached(URIS[2]), 5000));
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(URIS[2]).status);

        // Row 4 must be cached and then played from its file, not streamed.
        choose(screen, 11, 4);
        assertTrue(host.runUntil(player::isPlaying, 10000));
        assertTrue(cache.isCached(URIS[4]));
        assertEquals(URIS[4], player.getCurrentItem().uri);
        assertFalse(player.isStreaming());

        // Nothing is queued for row 5 yet, so this action starts no service. select keeps the
        // later intents queued so they can be read in order: first the FileDownloader request,
        // then the cancel for row 5's URI and the shared cache file.
        select(screen, 13, 5);
        assertNull(shadowOf(app).getNextStartedService());
        select(screen, 12, 5);
        select(screen, 13, 5);
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(URIS[5], cancel.getStringExtra("com.qualaro.alsharaoui.extra.FROM_URI"));
        assertEquals("audio_cache.dat", cancel.getStringExtra("com.qualaro.alsharaoui.extra.AUDIO_CACHE_FILENAME"));
    }

    @Test
    public void contextMenuPlaysPausesStopsAndResets() {
        Audio159150 screen = launch().get();
        // A stored position of 700 on row 4 lets the reset on that row be seen later.
        cache.setPosition(URIS[4], 700);
        choose(screen, 14, 2);
        assertTrue(host.runUntil(player::isPlaying, 5000));
        // Acting on row 4 while row 2 plays must leave playback running. The same action on row 2
        // pauses it.
        choose(screen, 16, 4);
        assertTrue(player.isPlaying());
        choose(screen, 16, 2);
        assertTrue(player.isPaused());
        choose(screen, 15, 2);
        assertTrue(host.runUntil(player::isPlaying, 5000));
        // 400 ms of looper time moves the position past 0 before the reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(player.getCurrentPosition() > 0);
        // On the playing row the reset moves the player to 0. On row 4, which is not playing, it
        // clears the stored 700.
        choose(screen, 18, 2);
        assertEquals(0, player.getCurrentPosition());
        choose(screen, 18, 4);
        assertEquals(0, cache.getItem(URIS[4]).position);
        choose(screen, 17, 2);
        assertTrue(player.isStopped());
    }
}
