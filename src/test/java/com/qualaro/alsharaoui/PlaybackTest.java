/*
 * Drives the audio screen's playback controls against AudioService through ServiceHost.
 * Robolectric's MediaPlayer shadow gives every track 5000 ms. Helpers tap rows, click buttons and
 * pick menu items, then deliver queued intents and advance the main looper, so player time passes
 * only when a test asks. Tests read back the service's state, the screen's texts, visibility and
 * tints, stored preferences and share intents. They cover transport controls, seeking, shuffle and
 * repeat, track ends, sharing, errors and reconnecting to a service that already plays.
 */
package com.qualaro.alsharaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** The playback jobs of the audio screen, with AudioService behind it through the host. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String REMOTE = "http://localhost:8159/tracks/remote.wav";

    private ServiceHost host;
    private ActivityController<Audio159150> controller;
    private Audio159150 activity;
    private AudioService service;

    /** Launches the screen with 5 s tracks and waits for its six rows. */
    private void launch(Intent intent) throws IOException {
        TrackServer.start();
        host = new ServiceHost();
        // A duration of 5000 ms and no preparation delay, set before the service and screen are
        // created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio159150.class, intent).setup();
        activity = controller.get();
        waitForRows(6);
    }

    private void waitForRows(int count) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Polls up to 15 s for count rows with the playlist manager idle, and fails the test
        // otherwise.
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count
                && !Audio159150_PlaylistManager.isLoadingOrExpanding(activity), 15000));
    }

    /** LocalBroadcastManager outlives the test: the screen's receivers go, the player stops. */
    @After
    public void tearDown() {
        // The controller steps run in lifecycle order so the screen's receivers are removed. The
        // service is then destroyed by hand so its player stops.
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    /** Hands the started intents to the services, then lets that much player time pass. */
    private void run(long millis) {
        // Delivers twice: once for intents queued before time passes, once for any started while
        // the looper ran.
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.deliver();
    }

    private View row(int position) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Lays the list out at 480 by 2000 px so the rows get view holders to look up.
        rows.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        run(0);
    }

    private String rowState(int position) {
        return ((TextView) row(position).findViewById(R.id.row_state)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run(0);
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        run(0);
    }

    private String sharedText() {
        // The next activity the screen started must be an ACTION_SEND share; its text is returned.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareRow(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // The row's context menu is used with group 4; sharedText checks that this starts a share.
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        return sharedText();
    }

    /**
     * Filters are compared as objects: an indicator that is on must carry the same filter as the
     * play button.
     */
    private Object tint(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private String pref(String key) {
        // The same preferences file the repeat test writes before launch.
        return activity.getSharedPreferences("com.qualaro.alsharaoui.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private String playing() {
        // The playing item's title, else the player state's name, so one string compares both
        // cases.
        return service.isPlaying() ? service.getCurrentItem().title : service.getPlayerState().name();
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() throws IOException {
        launch(null);
        tap(1);
        // 2100 ms puts the position past 2 s, shown as 0:02 of 0:05, with the seek bar at 2000 or
        // more.
        run(2100);
        assertEquals("Evening", playing());
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals("Playing", rowState(1));
        assertEquals("", rowState(0));
    }

    @Test
    public void playButtonPlaysThePlaylistFromItsStart() throws IOException {
        launch(null);
        click(R.id.play);
        assertEquals("Morning", playing());
        assertEquals("Playing", rowState(0));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws IOException {
        launch(null);
        tap(0);
        run(1500);
        click(R.id.pause);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        assertTrue(visible(R.id.play));
        assertEquals("Paused", rowState(0));
        // While paused, the current time hides and shows every 500 ms. After play resumes it stays
        // visible.
        run(500);
        assertFalse(visible(R.id.time_current));
        run(500);
        assertTrue(visible(R.id.time_current));
        run(500);
        click(R.id.play);
        assertEquals("Morning", playing());
        // After resuming, the position may have stayed or moved on, but it never goes back.
        assertTrue(service.getCurrentPosition() >= position);
        run(500);
        assertTrue(visible(R.id.time_current));
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void stopFromTheOptionsMenu() throws IOException {
        launch(null);
        tap(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));
        assertEquals("Selected", rowState(0));
    }

    @Test
    public void nextAndPreviousMoveTheServiceWhileThisPlaylistPlays() throws IOException {
        launch(null);
        tap(1);
        click(R.id.next);
        assertEquals("Remote track", playing());
        assertEquals("Playing", rowState(2));
        // Two prevs from row 2 step back through row 1 to row 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning", playing());
        assertEquals("Morning", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveOnlyTheSelectionWhileAnotherPlaylistPlays() throws IOException {
        launch(null);
        Playlist.Builder other = new Playlist.Builder(activity);
        other.id = "Other/playlist_0";
        other.setTracks(new String[] {"track2.wav"}, new String[] {"Other"}, null, null);
        // A one-track playlist is given to the service and played, so the screen's own playlist is
        // not the one playing.
        service.setPlaylist(other.build());
        activity.startService(new Intent(service.getPlayAction(), null, activity, AudioService.class));
        run(0);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // The buttons move only this screen's selection, which must end on row 0, while the
        // service keeps playing Other.
        assertEquals("Other", playing());
        assertEquals("Selected", rowState(0));
        assertEquals("", rowState(1));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws IOException {
        launch(null);
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged to 3000. The service, the bar and the time
        // text must all follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        run(0);
        assertEquals(3000, service.getCurrentPosition());
        assertEquals(3000, seekBar.getProgress());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeForScreenAndService() throws IOException {
        launch(null);
        Object off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        Playlist playing = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        // Tapping the first row in shuffleOrder and pressing next must land on its second,
        // whatever the order.
        List<Integer> order = playing.shuffleOrder;
        tap(order.get(0));
        click(R.id.next);
        assertEquals(playing.getItem(order.get(1)).title, playing());
        assertEquals("Playing", rowState(order.get(1)));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, tint(R.id.indicator_shuffle));
        // A fresh menu is created and prepared to read which mode item the screen checks.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonAndMenuSetTheStoredModeForScreenAndService() throws IOException {
        // Written before launch, so the screen starts in ALL_TRACKS and passes it to the service.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.qualaro.alsharaoui.AudioActivity",
                Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        launch(null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        // Each click moves the mode: ALL_TRACKS to OFF, then OFF to ONE_TRACK. The indicator
        // shares the play tint except when OFF.
        click(R.id.indicator_repeat);
        assertEquals("OFF", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void atATracksEndTheServiceMovesAsTheRepeatModeSays() throws IOException {
        launch(null);
        tap(0);
        // 5 s ends a 5000 ms track. In the starting mode, row 0 moves on to row 1, while row 5,
        // the last, stops the service.
        run(5000);
        assertEquals("Evening", playing());
        tap(5);
        run(5000);
        assertTrue(service.isStopped());
        // With single-track repeat, row 5 starts again at its end. Switching to all tracks then
        // wraps to row 0.
        menu(R.id.repeat_mode_single);
        tap(5);
        run(5000);
        assertEquals("Dawn", playing());
        menu(R.id.repeat_mode_all);
        run(5000);
        assertEquals("Morning", playing());
        assertEquals("Playing", rowState(0));
    }

    @Test
    public void shareFromTheOptionsMenuTellsWhatPlaysElseTheSelectionElseTheTitle() throws IOException {
        launch(null);
        menu(R.id.share);
        // With nothing playing or selected, only the screen title is shared.
        assertEquals("Listening to Audio", sharedText());
        service.getPlaylist().getItem(2).artist = "Ann";
        tap(2);
        menu(R.id.share);
        // The playing track's text has its title and URI but not the artist set just before. After
        // stop, the selected row's text includes it.
        assertEquals("Listening to Remote track " + REMOTE, sharedText());
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Remote track (Ann) " + REMOTE, sharedText());
    }

    @Test
    public void shareFromARowsContextMenu() throws IOException {
        launch(null);
        assertEquals("Listening to Evening", shareRow(1));
    }

    @Test
    public void shareTextForms() throws IOException {
        launch(null);
        Playlist playlist = service.getPlaylist();
        AudioItem item = playlist.getItem(0);
        item.artist = "Ann";
        item.album = "Live";
        item.year = "1999";
        // Set fields among artist, album and year go in the parentheses, comma-separated. Null or
        // empty ones are dropped, and the parentheses go when none remain. Remote rows end with
        // their URI, and an empty title leaves only the URI.
        assertEquals("Listening to Morning (Ann, Live, 1999)", shareRow(0));
        item.artist = null;
        assertEquals("Listening to Morning (Live, 1999)", shareRow(0));
        item.album = "";
        assertEquals("Listening to Morning (1999)", shareRow(0));
        playlist.getItem(2).album = "Live";
        assertEquals("Listening to Remote track (Live) " + REMOTE, shareRow(2));
        playlist.getItem(2).title = "";
        assertEquals("Listening to " + REMOTE, shareRow(2));
    }

    @Test
    public void serviceErrorsReachTheScreen() throws IOException {
        launch(null);
        // The shadow player throws for the remote data source. Tapping row 2 must stop the service
        // and show the exception's message on the screen.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        tap(2);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote track (refused)", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void aServiceHoldingAnEqualPlaylistIsAdoptedOnConnect() throws IOException {
        launch(null);
        tap(1);
        controller.stop();
        // While the screen is stopped, the service gets an equal playlist built from the same
        // resources and id and plays track 3. On restart the screen must take it over: five rows,
        // row 3 playing, and a last row shared as More tracks with a playlist URI.
        Playlist.Builder copy = new Playlist.Builder(activity);
        copy.id = "Audio159150/playlist_0";
        copy.setTracks(activity.getResources().getStringArray(R.array.Audio159150_track_files),
                activity.getResources().getStringArray(R.array.Audio159150_track_titles), null, null);
        service.setPlaylist(copy.build());
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class);
        activity.startService(play.putExtra("com.qualaro.alsharaoui.extra.TRACK_INDEX", 3));
        host.deliver();
        controller.restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Playing", rowState(3));
        assertEquals("Live radio", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertEquals("Listening to More tracks http://localhost:8159/playlist.m3u", shareRow(4));
    }

    @Test
    public void autoPlayTrackInTheLaunchIntentStartsThatTrackOnce() throws IOException {
        // AutoPlayTrack 1 plays row 1 at launch. After stop and restart the service must stay
        // stopped, so the extra acts only once.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Evening", playing());
        menu(R.id.stop);
        controller.stop();
        controller.restart();
        waitForRows(6);
        run(0);
        assertTrue(service.isStopped());
    }
}
