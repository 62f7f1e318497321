package com.qualaro.alsharaoui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the app's private cache file FILENAME into an AudioCacheMap, registers it with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;

    /** Set when the service is stopped; a load still running then is not registered. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file from the app's private files.
     *
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when it cannot be read or holds no cache map
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCapacity(), null);
        } finally {
            in.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.qualaro.alsharaoui.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
                "com.qualaro.alsharaoui.extra.MERGE_AND_DELETE", false);
        if ((filename == null) || filename.isEmpty()) {
            broadcast("ERROR", "", mergeAndDelete, "No file name");
            return;
        }
        try {
            AudioCacheMap map = readFile(this, filename);
            if (cancelled) {
                broadcast("CANCELLED", filename, mergeAndDelete, null);
                return;
            }
            AudioCacheService.registerCache(filename, map);
            broadcast("LOADED", filename, mergeAndDelete, null);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete, null);
        } catch (IOException e) {
            broadcast("ERROR", filename, mergeAndDelete, e.toString());
        }
    }

    private void broadcast(String name, String filename, boolean mergeAndDelete,
            String errorMessage) {
        Intent intent = new Intent("com.qualaro.alsharaoui.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualaro.alsharaoui.extra.FILENAME", filename);
        intent.putExtra("com.qualaro.alsharaoui.extra.MERGE_AND_DELETE", mergeAndDelete);
        if (errorMessage != null) {
            intent.putExtra("com.qualaro.alsharaoui.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcaster.sendBroadcast(intent);
    }
}
