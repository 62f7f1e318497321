/*
 * Tests AudioCacheService through the intents and calls the app uses, with FileDownloader fetching
 * over HTTP. A LocalBroadcastManager receiver records every cache broadcast and the download
 * notification's progress. Each test starts services, then lets ServiceHost deliver the intents or
 * poll until a broadcast, file or item status appears. Downloads, cancel, failures, delete, save
 * and load, a download that ends after a file switch, and repeated requests are covered. Most
 * tests also check that the service has left the foreground.
 */
package com.qualaro.alsharaoui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** AudioCacheService with FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key the services read, joined to names such as FROM_URI or FILENAME.
     */
    private static final String X = "com.qualaro.alsharaoui.extra.";
    private static final String TRACK = "http://localhost:8159/tracks/a.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Broadcasts of the cache service by name, status changes as "=STATUS". */
    private final List<String> heard = new ArrayList<>();
    /** Progress and maximum of the download notification at each PROGRESS broadcast. */
    private final List<Integer> progress = new ArrayList<>();
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        TrackServer.start();
        host = new ServiceHost();
        cache = host.service(AudioCacheService.class);
        // One filter takes the downloader's progress action and every cache broadcast.
        // CATEGORY_DEFAULT is added because every category on an intent must appear in the filter
        // for it to match.
        IntentFilter filter = new IntentFilter("com.qualaro.alsharaoui.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction("com.qualaro.alsharaoui.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("PROGRESS")) {
                    // Reads the notification as it stands at each progress broadcast, so progress
                    // grows by one value/max pair per broadcast.
                    Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                    progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                    progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else {
                    // STATUS_CHANGE is kept as "=" plus its STATUS extra, e.g. "=QUEUED". Any
                    // other action is kept as its last dotted segment, e.g. "DOWNLOADED".
                    heard.add(action.endsWith("STATUS_CHANGE") ? "=" + intent.getStringExtra(X + "STATUS")
                            : action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
    }

    /**
     * A null value still puts the extra key, holding null.
     */
    private void start(String action, String extra, String value) {
        app.startService(new Intent("com.qualaro.alsharaoui.AudioCache.action." + action, null, app,
                AudioCacheService.class).putExtra(X + extra, value));
    }

    private void download(String uri) {
        start("DOWNLOAD", "FROM_URI", uri);
    }

    /** Makes name the current cache file; it does not exist yet, so its load ends in ERROR. */
    private void useCacheFile(String name) {
        cache.switchCache(name, false);
        assertTrue(host.runUntil(() -> heard.contains("ERROR"), 5000));
        // Cleared so later checks see only broadcasts from the test itself.
        heard.clear();
    }

    @Test
    public void downloadIntentFetchesTrackIntoCacheWithProgress() {
        // Expected for the first download: the changes QUEUED then DOWNLOADING, a file in the pack
        // directory, and a last progress pair of 8044 of 8044.
        download(TRACK);
        assertTrue(host.runUntil(() -> heard.contains("DOWNLOADED"), 10000));
        File file = new File(cache.getFilePath(TRACK));
        assertEquals(8044, file.length());
        assertEquals(cache.getPackDirectory(), file.getParent());
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getItem(TRACK).status);
        assertTrue(heard.containsAll(List.of("=QUEUED", "=DOWNLOADING", "DOWNLOADING")));
        assertEquals(List.of(8044, 8044), progress.subList(progress.size() - 2, progress.size()));
        assertTrue(shadowOf(cache).isForegroundStopped());

        heard.clear();
        // The same track again is answered, after one deliver, with READY and ALREADY_IN_CACHE and
        // no fetch.
        download(TRACK);
        host.deliver();
        assertEquals(List.of("=READY", "ALREADY_IN_CACHE"), heard);
        // Nothing is downloaded, so no notification comes up and the next download still ends it.
        assertTrue(shadowOf(cache).isForegroundStopped());
        download("http://localhost:8159/tracks/b.wav");
        assertTrue(host.runUntil(() -> heard.contains("DOWNLOADED"), 10000));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelActionStopsRunningDownload() throws Exception {
        // TrackServer answers at once; this server holds its answer until the cancel is in.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            String uri = "http://127.0.0.1:" + server.getLocalPort() + "/slow.wav";
            download(uri);
            host.deliver();
            try (Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reads header lines up to the blank one, so the cancel goes in while the request
                // is still waiting for its answer.
                while (!request.readLine().isEmpty()) {
                    // The request head
                }
                assertTrue(cache.isDownloading(uri));
                // The cancel goes to FileDownloader directly. The four body bytes are written only
                // after it has been delivered.
                app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                        .putExtra(X + "FROM_URI", uri));
                host.deliver();
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\n"
                        + "Content-Length: 4\r\n\r\nRIFF").getBytes(StandardCharsets.US_ASCII));
                assertTrue(host.runUntil(
                        () -> cache.getItem(uri).status == CacheItem.CacheItemStatus.CANCELLED, 10000));
            }
            String path = cache.getFilePath(uri);
            // A cancelled download may leave neither the target file nor its .part file.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
            assertFalse(cache.isPending(uri));
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void failedDownloadsEndInError() {
        // One path the server should not have and one HTML page; both must end in ERROR, and the
        // page must leave no file.
        String missing = "http://localhost:8159/missing.wav";
        String page = "http://localhost:8159/page.html";
        download(missing);
        download(page);
        assertTrue(host.runUntil(() -> cache.getItem(missing).status == CacheItem.CacheItemStatus.ERROR
                && cache.getItem(page).status == CacheItem.CacheItemStatus.ERROR, 10000));
        assertFalse(cache.isCached(missing) || cache.isCached(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesFileAndResetsItem() throws Exception {
        // Files.write does not create directories, so the parent is made first. The entry then
        // gets this path and the cached flag.
        File file = new File(cache.cache.createFilePath(TRACK));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        cache.cache.addItem(TRACK, file.getPath());
        cache.setItemFlag(TRACK, true);
        start("DELETE", "FROM_URI", TRACK);
        assertTrue(host.runUntil(() -> heard.contains("DELETED"), 5000));
        assertFalse(file.exists());
        assertFalse(cache.isCached(TRACK));
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getItem(TRACK).status);
    }

    @Test
    public void saveAndLoadIntentsRoundTripTheCacheFile() {
        useCacheFile("a.dat");
        cache.setPosition(TRACK, 1234);
        // A null FILENAME saves the current file, a.dat.
        start("SAVE_CACHE", "FILENAME", null);
        assertTrue(host.runUntil(() -> heard.contains("SAVED"), 5000));
        File file = app.getFileStreamPath("a.dat");
        assertTrue(file.delete());
        // With the file deleted and nothing changed since, ONLY_IF_CHANGED must not write it
        // again. The 300 ms wait on a never-true condition only gives the service time to act.
        app.startService(new Intent("com.qualaro.alsharaoui.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class).putExtra(X + "ONLY_IF_CHANGED", true));
        host.runUntil(() -> false, 300);
        assertFalse(file.exists());
        // Naming the file saves it even though nothing changed.
        start("SAVE_CACHE", "FILENAME", "a.dat");
        assertTrue(host.runUntil(file::exists, 5000));

        // Zeroing the position in memory lets the load be seen restoring 1234 from disk.
        cache.setPosition(TRACK, 0);
        start("LOAD_CACHE", "FILENAME", null);
        assertTrue(host.runUntil(() -> heard.contains("LOADED"), 5000));
        assertEquals(1234, cache.getItem(TRACK).position);
        assertSame(AudioCacheService.getCache("a.dat"), cache.cache);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        useCacheFile("a.dat");
        cache.requestDownload(TRACK);
        // The download starts for a.dat, then the service moves to b.dat. The result must land in
        // a.dat's saved file and not in the map now in use.
        cache.switchCache("b.dat", false);
        assertTrue(host.runUntil(() -> heard.contains("DOWNLOADED"), 10000));
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "a.dat");
        assertTrue(saved.isCached(TRACK));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, saved.getStatus(TRACK));
        assertTrue(new File(saved.filePath(TRACK)).exists());
        assertFalse(cache.hasCacheItem(TRACK));
        assertFalse(cache.isPending(TRACK));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void repeatedRequestsCountOnceAndLastEndSavesCache() throws Exception {
        useCacheFile("a.dat");
        String other = "http://localhost:8159/tracks/b.wav";
        // Each call returns true, but the duplicate counts once. After two DOWNLOADED broadcasts
        // nothing is pending, and the last to end saves a.dat with both tracks.
        assertTrue(cache.requestDownload(TRACK));
        assertTrue(cache.requestDownload(TRACK));
        assertTrue(cache.requestDownload(other));
        assertTrue(cache.isPending(TRACK) && cache.isPending(other));
        assertTrue(host.runUntil(() -> Collections.frequency(heard, "DOWNLOADED") == 2, 10000));
        assertFalse(cache.isPending(TRACK) || cache.isPending(other));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(host.runUntil(() -> app.getFileStreamPath("a.dat").exists(), 5000));
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "a.dat");
        assertTrue(saved.isCached(TRACK) && saved.isCached(other));
    }
}
