/*
 * Records one downloaded cache item per queued intent on the IntentService worker thread, one
 * intent at a time. Each start command first puts the service in the foreground and then queues
 * the intent. The worker takes the map held in memory if there is one, otherwise reads it from the
 * file or starts an empty one. It then updates the map, writes it out, registers it, and echoes
 * the request's extras back in a local broadcast. The only state shared between the main thread
 * and the worker is the cancelled flag that onDestroy sets.
 */
package com.qualaro.alsharaoui;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else
 * a new one), saves the file, registers the map, and broadcasts SAVED, CANCELLED or ERROR with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Started with startForegroundService from API 26, so it
 * runs in the foreground there.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Passed to AudioCacheSaver.startInForeground on every start command as this service's
     * foreground notification id.
     */
    private static final int NOTIFICATION_ID = 1591502;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so broadcast always
     * finds it set.
     */
    private LocalBroadcastManager broadcaster;

    /** Set when the service is stopped; an update not yet begun then is dropped. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super.onStartCommand queues the intent, so the foreground call is made even
        // for intents that are later ignored.
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Written here on the main thread and read by the worker thread in onHandleIntent, hence
        // volatile.
        cancelled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or another action is dropped without any broadcast.
        if ((intent == null) || !"com.qualaro.alsharaoui.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(
                "com.qualaro.alsharaoui.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.qualaro.alsharaoui.extra.KEY");
        String path = intent.getStringExtra("com.qualaro.alsharaoui.extra.PATH");
        // Any missing or empty extra gives ERROR; the broadcast copies the request's extras, so
        // listeners see which ones were null.
        if ((filename == null) || filename.isEmpty() || (key == null) || key.isEmpty()
                || (path == null) || path.isEmpty()) {
            broadcast("ERROR", intent);
            return;
        }
        // Checked once, before any work; a stop that comes after this point does not interrupt the
        // read and write below.
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        try {
            // The registered in-memory map takes precedence over the file. A missing file starts
            // an empty map with the default capacity; any other IOException from the read ends in
            // ERROR.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.addItem(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // The file is written before registering; if the write throws, registerCache and SAVED
            // are skipped and ERROR is sent instead.
            AudioCacheSaver.writeFile(this, filename, map);
            AudioCacheService.registerCache(filename, map);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }

    /**
     * Builds the action from the name: "SAVED" gives
     * "com.qualaro.alsharaoui.AudioCacheUpdater.broadcast.SAVED". AUTOPLAY defaults to false, and
     * AUTOPLAY_INTENT is added only when the request carried one.
     */
    private void broadcast(String name, Intent request) {
        Intent intent = new Intent("com.qualaro.alsharaoui.AudioCacheUpdater.broadcast." + name);
        // An intent that carries a category only matches filters that list it, so receivers must
        // add the default category to their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualaro.alsharaoui.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.qualaro.alsharaoui.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.qualaro.alsharaoui.extra.KEY",
                request.getStringExtra("com.qualaro.alsharaoui.extra.KEY"));
        intent.putExtra("com.qualaro.alsharaoui.extra.PATH",
                request.getStringExtra("com.qualaro.alsharaoui.extra.PATH"));
        intent.putExtra("com.qualaro.alsharaoui.extra.AUTOPLAY",
                request.getBooleanExtra("com.qualaro.alsharaoui.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(
                "com.qualaro.alsharaoui.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.qualaro.alsharaoui.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        broadcaster.sendBroadcast(intent);
    }
}
