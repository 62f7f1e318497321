package com.qualaro.alsharaoui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * A started and bound service that plays the tracks of one playlist with a MediaPlayer. Commands
 * arrive as startService intents (the action getters below), state goes out as local broadcasts,
 * and while a track prepares, plays or is paused the service stays in the foreground with an
 * ongoing notification that opens Audio159150. All of it runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Player states. They are broadcast by name, so the names must not change.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.qualaro.alsharaoui.audio.action.";

    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.qualaro.alsharaoui.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.qualaro.alsharaoui.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.qualaro.alsharaoui.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.qualaro.alsharaoui.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.qualaro.alsharaoui.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.qualaro.alsharaoui.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.qualaro.alsharaoui.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.qualaro.alsharaoui.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.qualaro.alsharaoui.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.qualaro.alsharaoui.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.qualaro.alsharaoui.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.qualaro.alsharaoui.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.qualaro.alsharaoui.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.qualaro.alsharaoui.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.qualaro.alsharaoui.broadcast.ERROR";

    /**
     * The shared cache file, as Audio159150 names it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Differs from R.id.audio_download_notification, the cache service's foreground id.
     */
    private static final int NOTIFICATION_ID = 159150;

    /**
     * The running instance, set in onCreate and cleared in onDestroy. Only the main thread reads
     * or writes it.
     */
    private static AudioService instance;

    //
    // Fields
    //

    /**
     * Where a track that starts fresh begins, in milliseconds, while resume is enabled.
     */
    public int startPosition = 0;

    private boolean resumeEnabled = false;

    private Playlist playlist;

    private State state = State.Stopped;

    private MediaPlayer player;

    /**
     * The item loaded into the player, null while stopped.
     */
    private AudioItem currentItem;

    /**
     * True while the player's data source is a network URI.
     */
    private boolean streaming = false;

    /**
     * False when a pause arrived while the track was still preparing.
     */
    private boolean startWhenPrepared = true;

    /**
     * Whether the track being prepared should begin at startPosition.
     */
    private boolean resumeWhenPrepared = false;

    /**
     * A play request waiting for Audio159150_PlaylistManager to load this playlist id.
     */
    private String pendingPlaylistId;

    private int pendingTrackIndex = -1;

    private String pendingTitle;

    private boolean foreground = false;

    private LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;

    private PendingIntent contentIntent;

    //
    // Service
    //

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }

        if (ACTION_PLAY.equals(action)) {
            // Only the stream player (type 0) exists.
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            handlePlay(intent);
            // A request that started nothing and waits for nothing does not keep the service
            // started.
            if (state == State.Stopped && pendingPlaylistId == null) {
                stopSelf(startId);
            }
        } else if (ACTION_START.equals(action)) {
            // Only starts the service.
        } else if (ACTION_PAUSE.equals(action)) {
            clearPendingPlay();
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPendingPlay();
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            clearPendingPlay();
            if (playlist != null) {
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1) {
                    startTrack(index, false);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            clearPendingPlay();
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1) {
                    startTrack(index, false);
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        clearPendingPlay();
        releasePlayer();
        currentItem = null;
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopForegroundNotification();
        super.onDestroy();
    }

    //
    // Playlist manager callbacks
    //

    /**
     * Called by Audio159150_PlaylistManager on its worker thread once a playlist is loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by Audio159150_PlaylistManager on its worker thread once a playlist is expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.adoptPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Takes the playlist a play request waits for, and plays the remembered track.
     */
    private void adoptPlaylist(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id) || loaded.size() == 0) {
            return;
        }
        int index = pendingTrackIndex;
        String title = pendingTitle;
        clearPendingPlay();

        setPlaylist(loaded);
        playIndex(findTrack(index, title));
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
    }

    //
    // Commands
    //

    private void handlePlay(Intent intent) {

        clearPendingPlay();

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);

        // A request for a playlist this service does not hold waits until the playlist manager
        // has loaded it (see onPlaylistLoaded).
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = title;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    clearPendingPlay();
                }
            }
            return;
        }

        playIndex(findTrack(index, title));
    }

    /**
     * Resolves a requested index against the service's playlist: a negative index means the
     * playlist's current index, or 0. When a title is given and the track at the index has
     * another title, the first track with that title is taken instead.
     */
    private int findTrack(int index, String title) {
        if (playlist == null) {
            return -1;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
            if (index < 0) {
                index = 0;
            }
        }
        if (title != null && title.length() > 0) {
            AudioItem item = playlist.getItem(index);
            if (item == null || !title.equals(item.title)) {
                int size = playlist.size();
                for (int i = 0; i < size; i++) {
                    AudioItem other = playlist.getItem(i);
                    if (other != null && title.equals(other.title)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Plays a track of the playlist. The current track resumes when paused and goes on when it is
     * already playing or preparing; any other track starts fresh.
     */
    private void playIndex(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (player != null && currentItem != null && AudioItem.isSameItem(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
                return;
            } else if (state == State.Playing) {
                return;
            } else if (state == State.Preparing) {
                startWhenPrepared = true;
                return;
            }
        }
        startTrack(index, resumeEnabled);
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            startWhenPrepared = false;
        }
    }

    private void stop() {
        boolean wasStopped = state == State.Stopped;
        releasePlayer();
        currentItem = null;
        if (!wasStopped) {
            setState(State.Stopped);
        }
        stopForegroundNotification();
        stopSelf();
    }

    //
    // Player
    //

    /**
     * Starts a track from its beginning (or from startPosition when resume is true).
     */
    private void startTrack(int index, boolean resume) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        startWhenPrepared = true;
        resumeWhenPrepared = resume;

        setState(State.Preparing);
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendLocalBroadcast(textIntent);

        player = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            String uri = item.uri;
            String cachedPath = getCachedFilePath(uri);
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                if (folder == null || folder.length() == 0) {
                    folder = "audio";
                }
                AssetFileDescriptor afd = getAssets().openFd(folder + "/" + uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = item.isUrl();
                player.setDataSource(uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers IllegalArgumentException and IllegalStateException from
            // setDataSource.
            fail(e.getMessage());
        }
    }

    /**
     * The file of a downloaded track, or null when the shared cache has none that exists.
     */
    private String getCachedFilePath(String uri) {
        if (uri == null || uri.length() == 0) {
            return null;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null) {
            return null;
        }
        CacheItem cacheItem = cache.item(uri);
        if (cacheItem == null || !cacheItem.downloaded || cacheItem.filePath == null
                || cacheItem.filePath.length() == 0) {
            return null;
        }
        return new File(cacheItem.filePath).exists() ? cacheItem.filePath : null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            try {
                player.reset();
            } catch (IllegalStateException e) {
                // Released below either way.
            }
            player.release();
            player = null;
        }
        streaming = false;
    }

    /**
     * Goes Stopped, then reports the error, so the message stays on screen after the Stopped
     * handling of the activity.
     */
    private void fail(String detail) {
        String text = currentItem != null ? getNowPlayingText() : "";
        String message = getString(R.string.playback_error, text);
        if (detail != null && detail.length() > 0) {
            message += " (" + detail + ")";
        }
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (resumeWhenPrepared && startPosition > 0) {
            int duration = mp.getDuration();
            if (duration <= 0 || startPosition < duration) {
                mp.seekTo(startPosition);
            }
        }
        if (startWhenPrepared) {
            mp.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index == -1) {
            stop();
        } else {
            startTrack(index, false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("" + what + ", " + extra);
        }
        // Handled, so no completion follows.
        return true;
    }

    //
    // State and broadcasts
    //

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        sendLocalBroadcast(intent);

        updateNotification();
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(intent);
        }
    }

    //
    // Notification
    //

    private void updateNotification() {
        if (state == State.Stopped) {
            stopForegroundNotification();
            return;
        }
        // Preparing counts too: the command that starts a track comes from the app in the
        // foreground, and between two tracks the notification must not go away.
        try {
            startForeground(NOTIFICATION_ID, buildNotification());
            foreground = true;
        } catch (IllegalStateException e) {
            // Not allowed from the background on newer systems; playback goes on without it.
        }
    }

    private Notification buildNotification() {
        if (contentIntent == null) {
            Intent intent = new Intent(this, Audio159150.class);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(this, RequestCodes.next(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.title != null && playlist.title.length() > 0) {
            builder.setContentText(playlist.title);
        }
        return builder.build();
    }

    private void stopForegroundNotification() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    //
    // Public API
    //

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist. The track already loaded keeps playing until the next command. A
     * playlist that isSame the old one takes over the player state shown in its rows.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null && newPlaylist.isSame(playlist)) {
            newPlaylist.playerState = state;
        }
        playlist = newPlaylist;
    }

    /**
     * When enabled, a track started by a play command begins at startPosition.
     */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public State getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * True when the current track plays from the network rather than from a local, asset or
     * cached file.
     */
    public boolean isStreaming() {
        return state != State.Stopped && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                return currentItem.title;
            }
            if (currentItem.uri != null && currentItem.uri.length() > 0) {
                return currentItem.uri;
            }
        }
        return getString(R.string.no_track);
    }

    /**
     * The position in milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        if (player == null || !isPrepared()) {
            return -1;
        }
        return player.getCurrentPosition();
    }

    /**
     * The duration in milliseconds, or -1 when no track is prepared or it is unknown.
     */
    public int getDuration() {
        if (player == null || !isPrepared()) {
            return -1;
        }
        return player.getDuration();
    }

    public void seekTo(int position) {
        if (player == null || !isPrepared()) {
            return;
        }
        player.seekTo(position);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendLocalBroadcast(intent);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
