package com.qualaro.alsharaoui;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for the adapter. onCreate registers it with each button, and
 * refreshPlaylistAdapter passes it into the AudioListAdapter constructor.
 */
public class Audio159150 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * A single static resolver shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached with the "material" style.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    //
    // Constants
    //

    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id passed to showDialog while track details are being fetched. onPrepareDialog starts
     * the fetch for this id, and the fetch later swaps this dialog for DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Permission request codes 1 to 3 name which system sound is being set. They are stored in
     * pendingRequestCode, sent to requestPermissions, and matched again in setSoundWithPermission
     * and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;

    /**
     * Numerically equal to the notification context-menu group, but onContextItemSelected maps
     * groups to these codes explicitly, so the two sets of numbers do not have to stay aligned.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;

    /**
     * Alarm-sound request code. setSoundWithPermission maps it to RingtoneManager.TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system "modify system settings" screen. onActivityResult recognises it
     * and retries the pending sound request if the permission is now held.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean logEnabled = true;

    /**
     * Lowercases the type name and appends a suffix, which yields "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Fields
    //

    int activityIndex = -1;

    /**
     * Holds the toolbar swatch color after onToolbarSwatchReady receives a value other than -1. It
     * is painted as the background of the music-controls bar.
     */
    private int toolbarColor;

    /**
     * Which sound request (ringtone, notification or alarm) is waiting on a permission answer. The
     * value -1 means none is waiting, and every denial, cancel or completion path resets it to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist row that the waiting sound request applies to. It is set together with
     * pendingRequestCode and cleared together with it, so the pair is either both valid or both
     * -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so fast repeated mode toggles replace the text on screen
     * rather than queueing a series of toasts.
     */
    private Toast toast = null;

    /**
     * Mirror of the text last written to the track title view. It is kept even when the view is
     * missing, saved across recreation, and compared with the no-track string to decide whether
     * incoming text may overwrite it.
     */
    private String statusText;

    /**
     * Tint for the transport buttons and time labels. applyThemeColors overwrites this initial
     * value in onCreate when the theme defines a toolbar theme, and again when a toolbar swatch
     * arrives.
     */
    private int themeColor = -536870913;

    // Used for the inactive filter.
    private int inactiveColor = -536870913;

    //
    // Service
    //

    private boolean serviceBound = false;

    /**
     * Set only by playerConnection when the bind completes, and set to null in onDestroy. Nearly
     * every use checks it for null, because clicks and broadcasts can arrive before the bind
     * finishes.
     */
    private AudioService audioService;

    /**
     * Guards against issuing a second bindService for the player while one is still pending.
     * onStart and playTrack set it; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * True between a completed cache bind and either onStop or a service disconnect. onStart binds
     * the cache again only when it is false.
     */
    private boolean cacheServiceBound;

    /**
     * Bound cache service. Download, delete and position actions call it directly when it is
     * non-null, and otherwise fall back to starting AudioCacheService with an explicit action
     * intent.
     */
    private AudioCacheService cacheService;

    /**
     * All receivers here register through this manager, so they only receive broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null exactly while registered. onStart registers only when it is null and onStop
     * unregisters and nulls it, so at most one registration exists at a time.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The four menu flags are all true here. Each one gates one context-menu entry when the menu
     * is built, and gates the same action again when it is selected.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Registered in onStart and unregistered in onStop, with the same null-means-unregistered rule
     * as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the load, expand, save and error results of the playlist manager, and is registered
     * and unregistered like the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    //
    // Cache query helper
    //

    private AudioCacheApi cacheRequest;

    //
    // Sync cache status helper
    //

    private CacheSyncTask cacheSyncTask;

    //
    // Track info dialog
    //

    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState, reset
     * to 0 for each newly fetched track, and applied after the description text is laid out.
     */
    int trackInfoScrollY;

    /**
     * Each trackInfo string fills one section of the info dialog. onPrepareDialog hides the
     * heading, divider and text of any section whose string is null or empty; only the title falls
     * back to a placeholder.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True while the info dialog is open; its OK button and its cancel listener set it back to
     * false. A restore with this flag set makes onCreate load a saved playlist of any age.
     */
    boolean showingTrackInfo;

    /**
     * The item whose details are being fetched. It is parceled into the saved state, so after
     * recreation the re-shown progress dialog runs the fetch again for the same item.
     */
    AudioItem pendingItem;

    /**
     * The running detail fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared whenever a result or failure is shown.
     */
    TrackInfoTask pendingTask;

    /**
     * Stream URI that isDifferentFromLast compares against. It is volatile because it may be read
     * from other threads, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    //
    // Playlist
    //

    private Playlist playlist;

    /**
     * Chooses how the playlist is obtained. When true, the playlist manager loads or expands it
     * and a refresh action is shown; when false, it is built directly from the resource arrays in
     * onCreate.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or adapter refresh starts track 0. onCreate sets it
     * to false, and every path that starts a track clears it.
     */
    private boolean startPlayback;

    /**
     * Set when the activity hands over a non-configuration instance and cleared by the next
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    /**
     * Kept so the first fully visible row can be saved in onPause and scrolled back to when the
     * adapter is refreshed.
     */
    protected LinearLayoutManager layoutManager;

    //
    // Refresh playlist action
    //

    private MenuItem refreshMenuItem;

    // Start the progress spinner when the refresh menu item becomes ready?
    private boolean startProgressWhenActionReady;

    // Do we need to show the refresh menu item?
    private boolean needRefreshAction;

    //
    // Controls
    //

    private ImageButton playButton;

    /**
     * Play and pause occupy the same place in the layout; updatePlayPauseButtons makes exactly one
     * of them visible.
     */
    private ImageButton pauseButton;

    /**
     * Current phase of the blink: true means the next tick shows the time label, false means the
     * next tick hides it.
     */
    private boolean timeLabelVisible = false;

    /**
     * View lookups are cached on first use. onStop clears seekBar and trackTitleView, so the next
     * refresh finds them in the current layout again.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Its progress is in the same units as the service position and duration, since both are fed
     * straight into setProgress and setMax.
     */
    private SeekBar seekBar;

    /**
     * Nulled in onStop and in playTrack, so setTrackTitle and refreshPlaybackUi look it up again.
     */
    private TextView trackTitleView;

    //
    // Message helper for UI thread
    //
    private final Handler handler = new Handler();

    //
    // Blink helper
    //
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time label according to timeLabelVisible, then
        // flips the flag, so successive ticks alternate the label on and off.
        @Override
        public void run() {
            // Ticks before the time label has been looked up do nothing, and they leave the blink
            // phase unchanged.
            if (currentTimeView != null) {
                if (timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    //
    // Variables to track the rotation of the activity.
    //
    private int displayRotation = -1;

    // Index of thing to play on startup
    private int autoPlayTrack = -1;

    //
    // Service Connections
    //

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on bind. It takes the service from the binder, reconciles the service playlist with
        // this one, and then starts any autoplay requested when the activity was created.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object. get() on that reference
            // supplies the instance used for direct calls from this activity.
            ServiceBinder binder = (ServiceBinder) service;
            Audio159150.this.audioService = (AudioService) binder.serviceReference.get();
            Audio159150.this.serviceBound = true;

            // Redraws the seek bar, times, title and buttons now that the service state can be
            // read.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time label, as it would
            // after a Paused broadcast.
            if (Audio159150.this.audioService != null && isPlayingPlaylist()
                    && Audio159150.this.audioService.getPlayerState() == AudioService.State.Paused) {
                startBlinking();
            }

            // If data influencing the playlist DOM has changed, notify the adapter.
            if (Audio159150.this.playlist != null && Audio159150.this.audioService != null) {

                // The service may already hold a playlist from an earlier session or from another
                // screen.
                Playlist audioServicePlaylist = Audio159150.this.audioService.getPlaylist();

                // A non-empty service playlist is the one that may be adopted. A null or empty one
                // is replaced by ours in the else branch.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {

                    // When both represent the same playlist, the service's instance is adopted, so
                    // the list shows its current index and player state rather than the copy built
                    // here.
                    boolean update = Audio159150.this.playlist.isSame(audioServicePlaylist);
                    if (update) {
                        Audio159150.this.playlist = audioServicePlaylist;
                        // Playback started from this screen begins at position 0, not at a resumed
                        // position.
                        Audio159150.this.audioService.startPosition = 0;
                        Audio159150.this.audioService.setResumeEnabled(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }

                } else {

                    // There is no playlist loaded in the audio service, so hand it ours.

                    Audio159150.this.audioService.setPlaylist(Audio159150.this.playlist);
                    // Same reset as above after giving the service our playlist: start at 0 and do
                    // not resume.
                    Audio159150.this.audioService.startPosition = 0;
                    Audio159150.this.audioService.setResumeEnabled(false);
                }

                // Start playback from activity creation options?
                if (autoPlayTrack >= 0) {

                    // Plays the track index passed in the launch intent once. Resetting both
                    // autoPlayTrack and startPlayback stops later reconnects from starting it
                    // again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;

                } else if (startPlayback) {

                    // With no explicit track, a startPlayback request begins at the first row.
                    playTrack(0);
                    startPlayback = false;
                }
            }

            // Both toggle icons are redrawn from the effective modes, which come from preferences
            // first.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Makes "audio_cache.dat" the loaded cache, starts a one-time merge of this activity's
        // older cache file, and then starts a background pass that reconciles row states.
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            ServiceBinder binder = (ServiceBinder) boundService;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Switch to the shared cache file, saving the one currently loaded first.
            AudioCacheService service = cacheService;
            if ("audio_cache.dat".length() > 0) {
                // A different cache is already loaded. If it has no filename it is switched with
                // the flag set to true; otherwise it is saved and unloaded under its own name
                // first, so its data is written before the switch.
                if (service.cache != null) {
                    if (!"audio_cache.dat".equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.switchCache("audio_cache.dat", true);
                        } else {
                            service.save(service.currentFilename);
                            service.unloadCache(service.currentFilename);
                            service.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    // No cache is loaded at all, so the shared file is loaded directly.
                    service.switchCache("audio_cache.dat", false);
                }
            }

            // Merge and delete the old cache of this activity.
            // Folds this activity's older per-activity cache into the shared one, at most once. It
            // is skipped when that file is the one currently loaded, so the live cache is never
            // merged into itself and deleted.
            if ("Audio159150_cache.dat".length() > 0 && !AudioCacheService.isNotFound(service, "Audio159150_cache.dat")
                    && !"Audio159150_cache.dat".equals(service.currentFilename)) {
                // The merge runs in AudioCacheLoader as a started service, so it continues even
                // after this activity unbinds.
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.qualaro.alsharaoui.extra.FILENAME", "Audio159150_cache.dat");
                intent.putExtra("com.qualaro.alsharaoui.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // Reconcile the rows' cache states with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            cacheSyncTask.activity = Audio159150.this;
            // Runs in the background; onPostExecute redraws the list only when a status actually
            // changed.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheRequest is dropped together with the bound flag; cacheService itself is left as
            // it was.
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    //
    // Runnables
    //

    private Runnable progressUpdater = new Runnable() {

        // Updates the seek bar and time once, then schedules itself 1000 ms later only while the
        // service reports playing. Pausing or stopping therefore ends the loop without an explicit
        // cancel.
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {

                    // The service reports -1 when it has no position. In that case the bar
                    // receives -1 and the label shows "0:00" instead of a formatted time.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so it runs on the UI thread. Each refresh of the
                        // playback UI may add one more pending post.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    //
    // Setup helper functions
    //

    private String getListeningText(AudioItem item) {

        // Builds the share text for one item. With a title, details follow in parentheses; without
        // one, only the URI is used.
        String listeningText = "";

        if (item != null) {
            String itemTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            // A non-empty title is required before artist, album or year are appended; otherwise
            // the else branch falls back to the URI.
            if (itemTitle != null && itemTitle.length() > 0) {
                listeningText = itemTitle;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {

                    // Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                    // 1999)". With only an album "B" it gives "Song (B)".
                    String details = "";
                    details += " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";

                    listeningText += details;
                }

                if (item.isUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                // Without a title the URI stands alone and is not appended a second time.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        // Even for a null item the result is the listening_to format string with an empty
        // argument.
        return getString(R.string.listening_to, listeningText);
    }

    //
    // Callbacks
    //

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as the adapter's "no position" value, are ignored.
        if (position < 0) {
            return;
        }

        // playTrack both selects the row and asks the service to play it. The analytics event is
        // logged whether or not playback actually starts.
        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio159150");
    }

    /**
     * Builds the row menu. The group id chooses the action in onContextItemSelected, and the item
     * id carries the row position, so the handler needs no other state to find the row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {

        // An invalid index produces an empty menu, with no header and no items.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item == null) {

                // A null item gets a generic header and no track-info entry, because there is
                // nothing to fetch details for.
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            } else {
                menu.setHeaderTitle(item.title);
                // Group 6 requests track info for this row.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }

            // Group 1 (ringtone) appears only when the device reports a phone type; notification,
            // alarm and share (groups 2 to 4) depend only on their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    //
    // Broadcast receivers
    //

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Translates player broadcasts into UI updates. Only the five actions registered in
         * onStart arrive here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // We can only accept intents whose positions are stored in the playlist.
            if (!isPlayingPlaylist()) {
                // Every broadcast, including errors, is dropped unless the service is playing this
                // activity's playlist, because positions and titles refer to the service's own
                // list.
                return;
            }

            if ("com.qualaro.alsharaoui.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.qualaro.alsharaoui.extra.STATE");
                intent.getIntExtra("com.qualaro.alsharaoui.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum name. A missing or unknown state extra throws
                // instead of being skipped.
                AudioService.State playerState = AudioService.State.valueOf(state);

                switch (playerState) {

                // Preparing shows the service's now-playing text and the pause button, stops any
                // blinking, and rewinds the bar and the time label to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    // A full refresh picks up the new duration and restarts progressUpdater,
                    // because the updater stops rescheduling itself whenever playback halts.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    // Paused shows play and starts blinking the current time; the position stays
                    // where it is.
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    String noTrack = getString(R.string.no_track);
                    // The title is blanked only if it currently shows something other than the
                    // no-track text. Example: after an error message it becomes "", while "no
                    // track" stays as it is.
                    if (statusText != null && !statusText.equals(noTrack)) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // Row views show per-item state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.qualaro.alsharaoui.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing extra is treated as position 0.
                    int seekPosition = intent.getIntExtra("com.qualaro.alsharaoui.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormat.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("com.qualaro.alsharaoui.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newText = intent.getStringExtra("com.qualaro.alsharaoui.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Non-empty text sent while the player is
                // stopped is replaced by "" when the title currently holds something other than
                // no-track.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.State playerState = audioService.getPlayerState();
                        String noTrack = getString(R.string.no_track);
                        if (playerState == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(noTrack))
                                newText = "";
                        }
                    }
                }
                setTrackTitle(newText);

            } else if ("com.qualaro.alsharaoui.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do.

            } else if ("com.qualaro.alsharaoui.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.qualaro.alsharaoui.extra.ERROR_MESSAGE");
                // Error text from the service replaces the title; it stays there until a later
                // state or text broadcast overwrites it.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualaro.alsharaoui.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.qualaro.alsharaoui.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist, NOT_LOADED
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or is playing the old version of ours, which is when the new one
                // should be handed over.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // Modes are read before the swap. The saved preference normally decides, and
                // otherwise the old playlist's modes are the fallback.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static current playlist rather than
                // in the intent.
                Playlist loadedPlaylist = Audio159150_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Repeat and shuffle keep the modes the user chose.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new playlist while keeping its playing track selected.
                    // The later setPlaylist call repeats the hand-off only when
                    // updateServicePlaylist is true.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // Saves the loaded playlist back through the manager, which also publishes it
                    // as the manager's current playlist.
                    savePlaylist();

                    // Hand the new playlist to the audio service if it was playing ours.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Unlike EXPANDED, a load also redraws the controls and restarts blinking for
                    // a paused service.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, for example none exists or it is older than the
                // requested maximum age, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same reasoning as in the LOADED branch: decide whether to hand over before the
                // field changes.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio159150_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Repeat and shuffle keep the modes the user chose.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // Hand the new playlist to the audio service if it was playing ours.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager published no playlist.
                stopRefreshSpinner();

            } else if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do.

            } else if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING has a visible effect here: it stops the spinner that
                // expandPlaylist started. A missing status extra is ignored.
                String statusString = intent.getStringExtra("com.qualaro.alsharaoui.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;

                    }
                }
            }
        }
    }

    //
    // Events
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        setToolbarTitle(R.string.Audio159150_activity_title);

        // The controls bar is inflated from a stub. With NO_ID the inflated root keeps the id from
        // its own layout rather than taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been looked up by an earlier helper call, so they are only
        // searched for when still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }


        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all route through onClick, which tells them apart by
        // view id.
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain this view; there is no null check, and later code calls methods
        // on it directly.
        recyclerView = findViewById(R.id.recycler);
        // Row count changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Position of this class in R.array.activity_000_classes. Entries are matched after
        // prefixing the package, so "Audio159150" matches "com.qualaro.alsharaoui.Audio159150".
        // It stays -1 when absent, and it feeds the title used as the share fallback.
        if (activityIndex == -1) {
            // The full class name is compared with each array entry after the package prefix is
            // added.
            String fqn = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            int numActivities = activities.length;
            // Reset before the search so a missing entry leaves -1.
            activityIndex = -1;
            for (int i = 0; i < numActivities; ++i) {
                if (fqn.equals(packagePrefix + activities[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean onCreateShowTrackInfo = false;

        if (savedInstanceState != null) {
            // The keys read here are the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            onCreateShowTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An in-flight fetch that was saved also counts as showing track info, so the playlist
            // is loaded without an age limit.
            if (pendingItem != null) {
                onCreateShowTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title text is written straight back into the title view.
                setTrackTitle(statusText);
            }
            // Restoring startProgressWhenActionReady lets onCreateOptionsMenu restart a refresh
            // spinner that was running before recreation.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent can name a track to start once the service and playlist are ready.
            // The default -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A plain launch never starts playback by itself; only AutoPlayTrack does.
        startPlayback = false;

        // When the manager is idle this screen decides how to get the playlist. When it is busy,
        // its broadcast will deliver the result.
        if (!Audio159150_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether the playlist is expanded by the manager or built here from fixed resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(Audio159150.this);

            if (playlistExpandable) {

                // Expandable playlists get the refresh menu item.
                needRefreshAction = true;

                // Load the saved playlist; accept any age while the track info is being shown.
                boolean elapsed = true;
                if (showingTrackInfo || onCreateShowTrackInfo) {
                    elapsed = false;
                }
                long maxAge = 0;
                // Example: no dialog was showing, so the age limit is DAY_IN_MILLIS, 86,400,000
                // ms. Otherwise maxAge stays 0.
                if (elapsed) {
                    // One day, as in onRestart.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // The result comes back as a LOADED or NOT_LOADED broadcast; a NOT_LOADED answer
                // leads to an expansion.
                loadPlaylistFile(maxAge);

            } else {

                Playlist.Builder builder = new Playlist.Builder(this);
                // Same id as expandPlaylist uses, so isSame can match a playlist built here with
                // the service's copy.
                builder.id = "Audio159150/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;

                Resources resources = getResources();
                String[] trackUrls = resources.getStringArray(R.array.Audio159150_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio159150_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio159150_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio159150_track_types);
                // The four arrays are parallel: entry i of each describes the same track.
                builder.setTracks(trackUrls, trackTitles, trackDescriptions, trackTypes);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // The built playlist takes the user's saved shuffle and repeat modes.
                playlist = builder.build();

                // Creates the adapter on first use and also runs any autoplay set up above.
                refreshPlaylistAdapter();
            }

        } else {

            if (savedInstanceState == null) {
                // On a fresh start during a busy manager, the expandable flag and refresh action
                // are computed. After recreation the restored values are kept.
                playlistExpandable = Playlist.isExpandable(Audio159150.this);
                needRefreshAction = playlistExpandable;
            }

            // Show the spinner while the playlist is expanding.
            if (Audio159150_PlaylistManager.isExpanding(this)) {
                // Shows the spinner for an expansion that is already running.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is only recorded when a default display is available.
            displayRotation = display.getRotation();
        }

        // -1 means no text color was supplied, so applyThemeColors derives one from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    /**
     * Saves the list position and player state to activity preferences whenever the screen leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();
        retainingConfig = false;
    }

    /**
     * Inflates the options menu and keeps a handle to the refresh item, so the spinner can be
     * attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {

            // The share item is shown on the toolbar with the share icon whenever it exists in the
            // inflated menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {

            // When the share action is hidden, the item is removed entirely rather than just
            // hidden.
            menu.removeItem(R.id.share);

        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed (startProgressWhenActionReady) starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int index = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    index = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(index);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int index = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS have their own entries; every other mode checks "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    default:
                        index = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(index);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // false lets the item also reach the superclass handler. The shuffle cases leave it false,
        // so those items are passed on after being handled here.
        boolean returnValue = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first, so it can be restored when the expanded
                // playlist replaces the adapter contents.
                saveListScroll();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio159150");
                returnValue = true;
                break;
            case R.id.shuffle_mode_on:
                // A null message means no toast for menu-driven changes; the toggle button
                // supplies one.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnValue = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnValue = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes from the menu need a playlist. Without one the item falls through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.goto_current_track:
                // This action only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            case R.id.share:
                // Share text comes from, in order: the prepared service's now-playing text plus
                // the URI of a URL item; else the playlist's current item; else the activity
                // title.
                String nowListening = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!nowPlayingText.equals(noTrack)) {
                            // Example: now playing "Song" with current item URL u gives
                            // listening_to("Song") + " " + u. The no-track text itself is never
                            // shared.
                            nowListening = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowListening.length() > 0) {
                            nowListening += " ";
                        }
                        nowListening += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowListening = getListeningText(currentItem);
                }
                if (nowListening.length() == 0) {
                    // The fallback names the activity, using the index found in onCreate.
                    nowListening = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowListening);
                startActivity(intent);
                returnValue = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a started-service action to the service's own class, so it
                    // works through the service's intent handling rather than a direct call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                returnValue = true;
                break;
            default:
                break;
        }

        // Items handled here stop at this point; all others go to the superclass.
        if (returnValue) {
            return returnValue;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position given to menu.add, not a resource id.
        int contextItemIndex = item.getItemId();

        // A position of -1 cannot refer to any row.
        if (contextItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem contextItem;
        Intent intent;

        // Group ids select the action; each branch checks its own enable flag or state before
        // acting.
        switch (item.getGroupId()) {

            case 1:
                // ringtone
                if (ringtoneMenuEnabled) {
                    // Writing a system sound needs the write-settings permission first. Without it
                    // the user is sent to the settings screen, and onActivityResult resumes the
                    // request.
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, contextItemIndex);
                    }
                }
                break;

            case 2:
                // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, contextItemIndex);
                    }
                }
                break;

            case 3:
                // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, contextItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, contextItemIndex);
                    }
                }
                break;

            case 4:
                // share
                if (shareMenuEnabled) {
                    String shareText;

                    // Shares one row's text. A missing playlist or item shows an error toast and
                    // starts no activity.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(contextItemIndex);
                        if (shareItem != null) {
                            shareText = getListeningText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;

                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // track info
                if (playlist != null) {

                    AudioItem contextMenuItem = playlist.getItem(contextItemIndex);
                    if (contextMenuItem != null) {
                        // Recording the item before showDialog matters, because onPrepareDialog
                        // reads pendingItem to decide what to fetch.
                        pendingItem = contextMenuItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 12:
                // download
                if (playlist != null) {

                    contextItem = playlist.getItem(contextItemIndex);
                    // Only downloadable items that are not live streams can be queued.
                    if (contextItem != null && contextItem.isDownloadable()) {
                        if (!contextItem.type.isLiveStream()) {

                            if (cacheService != null) {
                                // When bound, the request goes to the service directly; otherwise
                                // a DOWNLOAD intent with AUTOPLAY false starts the service with
                                // the URI.
                                cacheService.requestDownload(contextItem.uri);
                            } else {
                                intent = new Intent("com.qualaro.alsharaoui.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualaro.alsharaoui.extra.FROM_URI", contextItem.uri);
                                intent.putExtra("com.qualaro.alsharaoui.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // cancel a queued or running download
                if (playlist != null && cacheService != null) {

                    contextItem = playlist.getItem(contextItemIndex);
                    if (contextItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = contextItem.uri;
                        if (service.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheItemStatus status = service.cache.getStatus(uri);
                            // Only queued or running downloads are cancelled. The cancel intent
                            // carries the time of the request and the cache file the status
                            // belongs to.
                            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.qualaro.alsharaoui.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.qualaro.alsharaoui.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.qualaro.alsharaoui.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.qualaro.alsharaoui.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case 16:
                // pause
                if (audioService != null && playlist != null) {

                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is actually playing.
                    if (playlist.isSame(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(contextItemIndex)) {

                            // Resume is turned off before pausing, so the next play starts at
                            // position 0.
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null) {

                    if (playlist.isSame(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(contextItemIndex)) {

                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            // Stop for the current row, with the same checks and reset as pause.
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 18:
                // reset

                boolean updated = false;

                if (audioService != null && playlist != null) {

                    // For the track playing now, the player seeks to 0 and the cached position is
                    // also reset. For any other row only the cached position is reset, which needs
                    // the bound cache service.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex)) {

                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(contextItemIndex), 0);
                        }

                        updated = true;

                    } else if (cacheService != null) {

                        cacheService.setPosition(playlist.getItemUri(contextItemIndex), 0);

                        updated = true;

                    }

                    // Rows display saved positions, so the list is redrawn only when something was
                    // reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11:
                // download and play
                if (playlist != null) {

                    contextItem = playlist.getItem(contextItemIndex);
                    if (contextItem != null && contextItem.isDownloadable()) {
                        if (!contextItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own request code. PendingIntents that
                            // differ only in extras would otherwise be matched to an existing one
                            // and reuse its intent.
                            int pendingIntentRequestCode = RequestCodes.next();

                            // Set up pending intent for play
                            String itemTitle = contextItem.title;
                            // The play intent names the track index, the playlist id and the
                            // manager's action prefix, so the service can find the track later
                            // without this activity.
                            Intent playIntent = new Intent("com.qualaro.alsharaoui.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.qualaro.alsharaoui.extra.TRACK_INDEX", contextItemIndex);
                            playIntent.putExtra("com.qualaro.alsharaoui.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.qualaro.alsharaoui.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.qualaro.alsharaoui.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio159150_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.qualaro.alsharaoui.extra.TITLE", itemTitle);
                            }

                            // The service also receives a PendingIntent that reloads this playlist
                            // file, in case it must rebuild the playlist before playing.
                            Intent loadIntent = Audio159150_PlaylistManager.createLoadIntent(this, "Audio159150_playlist.json");
                            PendingIntent playListIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.qualaro.alsharaoui.extra.PLAYLIST_LOAD_INTENT", playListIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);

                            if (pendingIntent != null) {

                                if (cacheService != null) {
                                    // The bound cache service gets the play intent to fire after
                                    // the download; otherwise the DOWNLOAD intent carries it as
                                    // AUTOPLAY_INTENT.
                                    cacheService.download(contextItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.qualaro.alsharaoui.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.qualaro.alsharaoui.extra.FROM_URI", contextItem.uri);
                                    intent.putExtra("com.qualaro.alsharaoui.extra.AUTOPLAY", true);
                                    intent.putExtra("com.qualaro.alsharaoui.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio159150");

                            } else {
                                // Reached only if no PendingIntent was returned; the download is
                                // not started.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }
                break;
            case 19:
                // delete
                if (playlist != null) {

                    contextItem = playlist.getItem(contextItemIndex);
                    if (contextItem != null) {
                        if (cacheService != null) {
                            // Deletes the cached file through the bound service, or by a DELETE
                            // intent when not bound.
                            cacheService.delete(contextItem.uri);
                        } else {
                            intent = new Intent("com.qualaro.alsharaoui.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualaro.alsharaoui.extra.FROM_URI", contextItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // play
                playTrack(contextItemIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio159150");
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Returning from the write-settings screen. The result code is not consulted; the
            // permission is checked again instead.
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                boolean canWrite;
                canWrite = canWriteSettings();
                if (canWrite) {
                    // The request stored before leaving is retried, which may now ask for the
                    // storage permission.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Still not allowed, so the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-driven playlists are refreshed on return. A playlist built from resources
        // stays as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio159150_PlaylistManager.getStatus(this);
            // An EXPANDED status is handled by expanding again; the method returns before trying
            // to load.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // A SAVED playlist is reloaded only if it is at most one day old; an older one
                // leads to a NOT_LOADED broadcast and an expansion.
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed here, before the binds below.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart or playTrack does not bind again before
            // the connection arrives.
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service for the binding; this call does not start it as
            // a started service.
            Intent prepareIntent = new Intent(
                    "com.qualaro.alsharaoui.audio.action.START", null,
                    this, AudioService.class);
            prepareIntent.putExtra("com.qualaro.alsharaoui.extra.PLAYER_TYPE", 0);
            bindService(prepareIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the cache service and bind to it
        if (!cacheServiceBound) {
            // The cache service is started as well as bound, so it keeps running for downloads
            // after onStop unbinds it.
            Intent cacheIntent = new Intent("com.qualaro.alsharaoui.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for intents from the service
        if (audioReceiver == null) {
            // The filter lists the five player actions that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.qualaro.alsharaoui.broadcast.STATE_CHANGED");
            filter.addAction("com.qualaro.alsharaoui.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualaro.alsharaoui.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualaro.alsharaoui.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualaro.alsharaoui.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register receiver for intents from ringtone service
        if (ringtoneReceiver == null) {
            // Ringtone results arrive as local broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.qualaro.alsharaoui.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualaro.alsharaoui.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register receiver for intents from playlist manager
        if (playlistReceiver == null) {
            // Each playlist manager action is prefixed with this activity's name, so results for
            // other screens are not received here.
            IntentFilter filter = new IntentFilter("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Update the playlist
        if (playlistExpandable) {
            // A manager that is already saving or expanding will save on its own, so a second save
            // is not queued.
            if (!Audio159150_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // The sync task is cancelled before the cache service is unbound; its loops check
            // isCancelled on every row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // bindRequested is cleared only when a bind had completed.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            // The cache service keeps running because it was also started.
            cacheServiceBound = false;
        }

        // Unregister broadcast receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next refresh looks up views in the current layout.
        trackTitleView = null;
        seekBar = null;

        // The refresh spinner is removed on every stop; onCreate and the expansion broadcasts
        // restart it when needed.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {

        // An unfinished detail fetch is cancelled, and its item and the service reference are
        // dropped with the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate rerun the detail fetch after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner and refresh-action state survive recreation together with the expandable flag.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being carried over for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container used in onCreate.
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        // Sets the main audio layout as this screen's content.
        setContentView(R.layout.audio_main);
    }

    //
    // Helper functions
    //

    // Used by Audio159150_TrackLookupListener, Audio159150_TrackInfoListener and
    // Audio159150_ShowItemInfo.

    static void showLoadedTrackInfo(Audio159150 activity, AudioItem item, Track track) {
        // Helper for the track-info classes: builds a listener for the item and hands it the
        // loaded track.
        new Audio159150_TrackInfoListener(activity, item).onTrackInfoReady(track);
    }

    static void resetTrackInfoScroll(Audio159150 activity) {
        // Static helpers let those classes reset scroll state and pending fetch state without
        // direct field access.
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTask(Audio159150 activity) {
        activity.pendingTask = null;
    }

    static void clearPendingItem(Audio159150 activity) {
        activity.pendingItem = null;
    }

    /**
     * A null URI counts as not different. Example: lastBadHtml null and uri "x" gives true, while
     * uri equal to lastBadHtml gives false.
     */
    private boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when both sides exist and the service's playlist isSame as ours. Most playback UI
     * is gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Only an explicit PHONE_TYPE_NONE means no telephony; a missing TelephonyManager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so it is reported as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Checks the file at the cache service's resolved path; a missing service, or a null or empty
     * path, counts as absent.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Private preferences that hold the PLAYLIST_MODE and REPEAT_MODE names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.qualaro.alsharaoui.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only storage is treated as unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Writes the sound only when external storage write permission is held. Otherwise it asks,
     * possibly after a rationale dialog, and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int req, int pos) {

        // The request is recorded first, so the permission callbacks know which sound and which
        // row to set.
        pendingRequestCode = req;
        pendingTrackIndex = pos;

        int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises explaining the permission, a dialog is shown before
            // asking; declining or cancelling it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is reused as the permission request code, so
                                // onRequestPermissionsResult switches on the same value.
                                ActivityCompat.requestPermissions(Audio159150.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });

            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, req);

            }
            // The pending request stays recorded while the permission prompt is open.
            return;
        }

        // Request codes map to ringtone types; any other code sets nothing but still clears the
        // pending request.
        switch (req) {
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setRingtoneForItem(pos, RingtoneManager.TYPE_ALARM);
                break;
            case PERMISSION_REQUEST_SET_RINGTONE:
                setRingtoneForItem(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneForItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen; the result
     * returns through onActivityResult.
     */
    private void requestWriteSettingsPermission(int req, int pos) {
        pendingRequestCode = req;
        pendingTrackIndex = pos;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app.
                        permissionIntent.setData(Uri.parse("package:com.qualaro.alsharaoui"));
                        startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The maximum age of the saved playlist is passed to the manager unchanged.
     */
    private void loadPlaylistFile(long maxAgeMillis) {

        // Check for saved playlist.
        Intent intent = new Intent("com.qualaro.alsharaoui.Audio159150.PlaylistManager.action.LOAD", null, this,
                Audio159150_PlaylistManager.class);
        // The file name matches the one used when saving and expanding.
        intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME", "Audio159150_playlist.json");
        // The manager decides whether the saved copy is too old and answers with LOADED or
        // NOT_LOADED.
        intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshPlaybackUi() {

        // Looked up fresh on every call, because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            // Without a seek bar nothing is updated, not even the title or the buttons.
            return;
        }

        // The bar only accepts drags while the service plays our playlist.
        boolean playingPlaylist = this.audioService != null && isPlayingPlaylist();
        boolean audioServiceReachable = false;

        if (playingPlaylist) {
            seekBar.setEnabled(true);
            audioServiceReachable = true;
        } else {
            seekBar.setEnabled(false);
        }

        if (audioServiceReachable) {

            if (audioService.isPrepared()) {
                // The bar's maximum is the track duration, so progress and position share one
                // scale.
                seekBar.setMax(audioService.getDuration());

                String noTrack = getString(R.string.no_track);
                // The title is replaced with the service text only when it is unknown or shows
                // no-track, so error messages and other titles are kept.
                if (trackTitleView == null || statusText == null || statusText.equals(noTrack)) {
                    String trackName = audioService.getNowPlayingText();
                    setTrackTitle(trackName);
                }

                String currentTime = "0:00";
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormat.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);

                // A duration of -1 keeps the total time at "0:00".
                String totalTime = "0:00";
                int trackDuration = audioService.getDuration();
                if (trackDuration != -1) {
                    totalTime = TimeFormat.format(trackDuration);
                }
                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    // Starts the one-second updater only while playing; it stops rescheduling on
                    // its own when playback halts.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each refresh; only drags by the user seek the player.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // The label follows the drag even when the service is not on our playlist,
                        // though the player is only asked to seek when it is.
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String currentTime = TimeFormat.format(progress);
                        setCurrentTime(currentTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {

            // Not playing our playlist: the controls are reset to an idle no-track state.
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Row states may have changed with the service, so the list is redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String trackName) {
        // statusText is stored even when no title view exists, so later comparisons and saved
        // state still see it.
        statusText = trackName;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackName);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is visible only while playing our playlist; play is shown in every other case.
        boolean playingCurrentPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time) {
        // The time label is looked up once and reused afterwards.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void resetSeekBar() {
        // Used when playback stops: the bar and the current-time label go back to zero.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies a shuffle mode to our playlist and the service's playlist, updates the icon, saves
     * the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE generates a new order; SEQUENTIAL keeps the existing order
                // list untouched.
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Give the service our shuffle order when it fits its playlist.
                boolean reorderedShuffleList = false;
                // The service gets a copy of our order when its item count matches or it has no
                // items. Example: 10 and 10 items copy the order, while 10 and 12 make the service
                // shuffle on its own.
                if (playlist != null) {
                    if (playlist.shuffleOrder != null && (audioServicePlaylist.items == null
                            || audioServicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                        audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        reorderedShuffleList = true;
                    }
                }
                if (!reorderedShuffleList) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {

            int color;

            // SHUFFLE keeps the current drawable and only takes the theme tint; SEQUENTIAL
            // restores the shuffle drawable with the inactive tint.
            switch (shuffleMode) {

                case SEQUENTIAL:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = themeColor;
                    break;

                default:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

            }

            shuffleToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }

    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {

            int color;

            // OFF and ALL_TRACKS share the repeat drawable and differ only in tint; ONE_TRACK
            // switches to the repeat-one drawable.
            switch (repeatMode) {

                case OFF:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;

                case ALL_TRACKS:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;

                default:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

            }

            repeatToggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    private void updateModeIcons() {
        // Both icons follow the effective modes, which come from saved preferences first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The saved name must match a ShuffleMode constant, since valueOf throws otherwise.
            // With no saved value the default is SEQUENTIAL, so the result is null only when no
            // preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Applies a repeat mode to the service and our playlist, then updates the icon, saves the mode
     * and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by constant name and read back with valueOf in loadSavedRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Falls back to OFF when nothing is saved.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // The saved preference wins. The playlist, the service and the default are consulted only
        // when no preference value could be read.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {

        // Same order as getShuffleMode: preference, then playlist, then service, then OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return repeatMode;
    }

    private void showToast(String msg) {
        // Empty or null messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //
    // Toolbar
    //

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        // -1 means no swatch color; the controls background then stays unchanged, but the text
        // color is still applied.
        if (color != -1) {

            toolbarColor = color;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);

    }

    private void applyThemeColors(int color) {

        // With -1, the text color comes from the toolbar theme attribute. If that attribute is 0,
        // themeColor keeps its previous value.
        if (color == -1) {

            int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtil.getTextColor(ThemeUtil.createTheme(this, toolbarTheme));
                themeColor = color;
            }

        } else {
            themeColor = color;
        }

        // The inactive color starts equal to themeColor and is replaced by the theme's inactive
        // variant when a toolbar theme exists.
        inactiveColor = themeColor;

        int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {

            inactiveColor = ThemeUtil.getInactiveColor(ThemeUtil.createTheme(this, toolbarTheme), themeColor);

        }

        // Transport buttons and time labels take themeColor. Both mode toggles start with the
        // inactive color until updateModeIcons tints any active one.
        ImageView controlIcon = findViewById(R.id.play);
        if (controlIcon != null) {
            controlIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = findViewById(R.id.pause);
        if (controlIcon != null) {
            controlIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        controlIcon = findViewById(R.id.prev);
        if (controlIcon != null) {
            controlIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = findViewById(R.id.next);
        if (controlIcon != null) {
            controlIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = findViewById(R.id.indicator_shuffle);
        if (controlIcon != null) {
            controlIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        controlIcon = findViewById(R.id.indicator_repeat);
        if (controlIcon != null) {
            controlIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

    }

    //
    // Playlist
    //

    private void playTrack(int index) {

        if (playlist != null) {
            // The index is set on the playlist first, so the service sees the chosen track when it
            // receives the playlist.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is read from the adapter; without an adapter, or when the service is not bound,
        // nothing is played.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Playing from this screen always hands the service our playlist, starting at 0 and
            // without resuming.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);

            // The play action carries the track index; the service starts the track by handling
            // this intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualaro.alsharaoui.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces a fresh title-view lookup on the next update.
            trackTitleView = null;

            // If the service is not yet bound, the play intent is also used to bind; otherwise the
            // UI is refreshed immediately.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the track it is playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Hands newPlaylist to the service. When the service was playing a different version of
        // the same playlist, its playing track is located in the new one and selected first.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // The comparison uses the playlist field. Callers assign newPlaylist to that field
                // first, so this checks the new playlist against the service's copy.
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        // Any difference in these ten fields counts as a changed playlist.
                        if (!EqualsUtil.equal(servicePlaylist.title, current.title)
                                || !EqualsUtil.equal(servicePlaylist.id, current.id)
                                || !EqualsUtil.equal(servicePlaylist.source, current.source)
                                || !EqualsUtil.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsUtil.equal(servicePlaylist.loadedAt, current.loadedAt)
                                || !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.equal(servicePlaylist.expandMode, current.expandMode)
                                || !EqualsUtil.equal(servicePlaylist.items, current.items)
                                || !EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {

                    // If the service is playing some other playlist, nothing is handed over and
                    // the method returns.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is playing in the new playlist.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at its playing item, the item is
                    // searched in the new list, first by equals and then by case-insensitive URI.
                    // Example: playing "A.mp3" found at row 3 selects 3.
                    if (currentTrackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (playingItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int index = 0; index < size; index++) {
                                if (playingItem.equals(newPlaylist.items.get(index))) {
                                    currentTrackIndex = index;
                                    break;
                                }
                            }
                            if (currentTrackIndex == -1 && playingItem.uri != null) {
                                for (int index = 0; index < size; index++) {
                                    if (playingItem.uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                        currentTrackIndex = index;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The player state is copied, so rows show playing or paused on the new instance.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Without the menu item yet, startProgressWhenActionReady stays true so onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {

        // Without a refresh menu item, the request is remembered in startProgressWhenActionReady.
        boolean getReadyLater = true;

        if (refreshMenuItem != null) {
            // The refresh item's action view becomes the progress layout, which shows the spinner
            // in the toolbar.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
            getReadyLater = false;
        }

        startProgressWhenActionReady = getReadyLater;
    }

    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {
            // Clearing the action view restores the normal refresh icon; the remembered request is
            // cleared too.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenActionReady = false;
    }

    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and only gets a new playlist afterwards, so listeners and
        // scroll stay attached.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListScroll, or row 0.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist; a
            // pause on ours is kept as it is.
            if (autoPlayTrack >= 0) {
                boolean update = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !update)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayback) {
                boolean update = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !update)) {
                    playTrack(0);
                }
            } else {
                // Returning here skips the reset below, since no start was requested.
                return;
            }
            startPlayback = false;
        }
    }

    private void restoreListScroll() {

        // Activity-scoped preferences, separate from the mode preferences in getPrefs.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListScroll() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so row 0 is saved.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.State playerState = playlist.playerState;
                        // The player state name and current track index of our playlist are saved
                        // next to the scroll position.
                        editor.putString("playerState", playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.qualaro.alsharaoui.Audio159150.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio159150_PlaylistManager.class);

        // The builder describes only id, modes and owner. The manager gets the track arrays as
        // resource ids and builds the tracks itself.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio159150/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist sourcePlaylist = builder.build();
        // The source playlist is published through the manager's static slot before the service
        // starts reading it.
        Audio159150_PlaylistManager.setCurrentPlaylist(sourcePlaylist);

        intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159150_track_files);
        intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159150_track_titles);
        intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159150_track_descriptions);
        intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159150_track_types);

        intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME", "Audio159150_playlist.json");
        // The manager saves the expanded playlist itself, which is why the EXPANDED branch does
        // not call savePlaylist.
        intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until an EXPANDED broadcast or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.qualaro.alsharaoui.Audio159150.PlaylistManager.action.SAVE", null, this,
                Audio159150_PlaylistManager.class);
        intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME", "Audio159150_playlist.json");
        // The manager reads the playlist to save from its static slot, so it is set before the
        // intent is sent.
        Audio159150_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //
    // Other functions
    //

    private void startBlinking() {
        // Schedules the first blink tick and marks the timer running, so repeated calls do not
        // queue several tick chains.
        if (blinkHelper != null) {
            BlinkTimer timer = blinkHelper;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Blinking is stopped only when the time view exists. The label is then left visible,
        // whatever phase the blink was in.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets a playlist item as a system sound. It checks storage, the index, that the item is not a
     * live stream, and telephony for ringtones, then hands the work to SetRingtoneService.
     */
    private void setRingtoneForItem(int index, int type) {

        boolean hasStorage = isExternalStorageMounted();

        // Without mounted external storage the user is told which sound could not be set.
        if (!hasStorage) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem targetItem = null;
            boolean isValidIndex = playlist.isValidIndex(index);
            if (isValidIndex) {
                targetItem = playlist.getItem(index);
            }

            if (targetItem != null) {

                if (targetItem.type.isLiveStream()) {

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                } else {

                    boolean hasPhone = hasTelephony();
                    // Only ringtones require a phone. Example: on a device without telephony,
                    // TYPE_NOTIFICATION proceeds while TYPE_RINGTONE shows the Wi-Fi message.
                    if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {

                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist's audio folder and the
                        // ringtone type.
                        setRingtoneIntent.putExtra("com.qualaro.alsharaoui.SetRingtoneService.AUDIO_ITEM", targetItem);
                        setRingtoneIntent.putExtra("com.qualaro.alsharaoui.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        setRingtoneIntent.putExtra("com.qualaro.alsharaoui.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);

                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    //
    // Dialogs
    //

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs call this before each showing, so the info dialog is filled again from
        // the trackInfo fields every time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while the info view exists and the dialog is meant to show.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows a placeholder instead of a blank title.
                        if (!(title != null && title.length() > 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows or hides its heading, divider and text together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Scrolling is posted, so it runs after the description text has
                                // been laid out and the saved offset can be reached.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Returns here once the info dialog is filled.
                    return;
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // The progress dialog starts the fetch for pendingItem. When there is none, it is
                // removed again below.
                if (pendingItem != null) {

                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {

                        // A live stream is queried again only when its URI differs from
                        // lastBadHtml. Otherwise an empty metadata object is shown at once.
                        final boolean queueUpTrackInfo = isDifferentFromLast(item.uri);

                        if (queueUpTrackInfo) {

                            pendingItem = item;
                            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            // Stream metadata loads asynchronously; the listener hands the result
                            // to showTrackInfo.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);

                        } else {

                            // Show whatever the last tag was for this stream
                            ShoutcastMetadata metadata = ShoutcastMetadata.empty();
                            showTrackInfo(item, metadata);
                        }

                    } else {

                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                                // A finished fetch clears the pending state, replaces the progress
                                // dialog with the info dialog, and uses the item's own
                                // description.
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Asset tracks are read through a file descriptor from the APK assets;
                        // other tracks are fetched from their URI.
                        if (item.isAsset()) {

                            AssetTrackInfoTask aTask = new AssetTrackInfoTask(listener);
                            pendingTask = aTask;

                            try {
                                String filename = item.uri;

                                // A non-empty audio folder is prefixed. Example: "audio" and
                                // "a.mp3" give "audio/a.mp3". A fetch restored with the activity
                                // runs before the playlist is loaded again: the default folder.
                                String audioFolder = playlist != null ? playlist.audioFolder : "audio";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }

                                // openFd throws IOException for a missing or unreadable asset,
                                // which leads to the fallback below.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                aTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // On failure the info dialog still opens, with only the title
                                    // and description. The change is posted, so it runs after this
                                    // callback returns.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            // A title equal to the URI is shown as blank rather
                                            // than repeating the URI.
                                            trackInfoTitle = item.title == null || item.uri.equals(item.title) ? "" : item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                                // Returns before any remote fetch is started.
                                return;
                            }

                        } else {

                            RemoteTrackInfoTask aTask = new RemoteTrackInfoTask(listener);

                            pendingTask = aTask;

                            // The remote fetch is keyed by the item URI and reports through the
                            // same listener as the asset fetch.
                            aTask.execute(item.uri);

                        }

                    }

                } else {
                    // No item is pending, for example when the progress dialog was re-shown after
                    // recreation, so it is removed on the next message cycle.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo, so the dialog is not
                            // treated as open after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            // An indeterminate progress dialog; cancelling it ends the fetch.
            ProgressDialog pDialog = new ProgressDialog(this);
            dialog = pDialog;
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel stops the fetch and drops the dialog only while a task is pending.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Handles transport and mode buttons. Play always hands the service our playlist; previous and
     * next go to the service only when it is playing our playlist.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // Play starts from position 0, without the resume reset that playTrack also
                // applies.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                // The playlist's current index is played, or 0 when there is no playlist.
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.qualaro.alsharaoui.extra.TRACK_INDEX", index);
                intent.putExtra("com.qualaro.alsharaoui.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio159150");
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // When the service is not on our playlist, only the local selection moves and the list
            // is redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {

            // Next works like previous, advancing the local selection with the MANUAL reason when
            // the service is elsewhere.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {

            // The toggle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (repeatMode) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fills the info fields for a stream. Non-empty metadata adds the current song under the item
     * title and a block of listener statistics; empty metadata gives the title alone.
     */
    private void setStreamTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcast;
        // The empty marker is compared by identity, so only that shared instance counts as no
        // metadata.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item "Radio" with song "Tune" gives "Radio", two line breaks, then "Tune";
            // an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? (item.title + nl + nl + metadata.getSongTitle()) : item.title;
            // A nonzero status reads as online. The statistics lines follow, separated by the
            // platform line separator.
            shoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem trackItem, final ShoutcastMetadata metadata) {
        // The pending state is cleared at once; the dialog swap is posted to the handler, which
        // runs on the thread that created the activity.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setStreamTrackInfo(trackItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(trackItem.uri);
                }
            });
        }
    }

    //
    // Analytics
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics use the localized activity title.
        return getString(R.string.Audio159150_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //
    // Override parent
    //
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared resolver with the "material" style name.
        return parentResolver.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class list is used in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishes a storage-permission request. A grant sets the recorded row as the matching sound;
     * in every case the pending request is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_REQUEST_SET_RINGTONE: {

                // Only the first result is checked, because each request asks for one permission.
                final boolean canSetRingtone = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (canSetRingtone) {

                    // The row comes from pendingTrackIndex, which was recorded before the prompt
                    // was shown.
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case PERMISSION_REQUEST_SET_ALARM_SOUND: {

                final boolean canUseAlarms = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (canUseAlarms) {

                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {

                final boolean canUseNotifications = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (canUseNotifications) {

                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            default: {

                // Codes not listed here go to the superclass, but the pending pair is still
                // cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //
    // Cache status sync
    //

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background code reads the playlist and both services through it.
         */
        Audio159150 activity;

        /**
         * Reconciles cache entries with the files on disk and with the player. It returns true
         * when any entry was changed, so onPostExecute can redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since the check only needs to see that the files
                // exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean connected = ConnectivityUtil.isAvailable();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is not on our playlist, an empty item is used, so no
                        // row can match as current.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                // URIs are normalized and compared case-insensitively, so small
                                // spelling differences still match the playing item.
                                isCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // An item marked downloaded whose file is gone, or whose
                                    // storage is unavailable, loses the flag.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A DOWNLOADED status without the flag gets the flag when the
                                    // file exists; otherwise the status is reset to NONE.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // While online, queued downloadable items that are not live
                                // streams are requested again.
                                if (connected && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheItemStatus newStatus;
                                // The current row takes its status from the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // skips the row.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the downloaded flag and file existence are
                    // reconciled.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                // Reached only after a flag or status was changed for this row.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The list is redrawn only when the task was not cancelled and
            // something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
