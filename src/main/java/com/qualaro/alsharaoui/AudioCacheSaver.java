package com.qualaro.alsharaoui;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app's private file of
 * that name, and broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started through
 * ContextCompat.startForegroundService, so from API 26 it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1591501;

    private LocalBroadcastManager broadcaster;

    /** Set when the service is stopped; a save not yet begun then is dropped. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes map to the app's private file filename, through a temporary file renamed over it, so
     * a reader sees the old file or the new one. Writers of every cache file take turns.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map)
            throws IOException {
        synchronized (AudioCacheSaver.class) {
            String tempName = filename + ".tmp";
            FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                map.writeTo(out);
                out.getFD().sync();
            } finally {
                out.close();
            }
            File temp = context.getFileStreamPath(tempName);
            if (!temp.renameTo(context.getFileStreamPath(filename))) {
                temp.delete();
                throw new IOException("Unable to rename " + tempName + " to " + filename);
            }
        }
    }

    /**
     * From API 26, puts service in the foreground with a small notification on the audio cache
     * channel, creating the channel if it is missing.
     */
    static void startInForeground(Service service, int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) service.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if ((manager != null) && (manager.getNotificationChannel(
                AudioCacheService.AudioCache_channel_id) == null)) {
            NotificationChannel channel = new NotificationChannel(
                    AudioCacheService.AudioCache_channel_id,
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service,
                AudioCacheService.AudioCache_channel_id)
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Goes into the foreground on the main thread as each start arrives, as a service started
     * with startForegroundService must, even while an earlier save still runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.qualaro.alsharaoui.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast("ERROR", filename);
            return;
        }
        if (cancelled) {
            broadcast("CANCELLED", filename);
            return;
        }
        try {
            writeFile(this, filename, map);
            broadcast("SAVED", filename);
        } catch (IOException e) {
            broadcast("ERROR", filename);
        }
    }

    private void broadcast(String name, String filename) {
        Intent intent = new Intent("com.qualaro.alsharaoui.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualaro.alsharaoui.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
}
