/*
 * Tests the row context menu that makes a track the ringtone, notification or alarm sound.
 * select(group, row) fires a menu item on a row; the group picks the sound, with 1 ringtone, 2
 * notification, 3 alarm and 12 a download into the cache. SetRingtoneService copies the track into
 * the public folder for that sound, inserts it in the media store, makes it the default and
 * broadcasts RINGTONE_SET or ERROR into results. launch waits for the six expanded rows, then
 * mounts storage, grants the storage permission and replaces the media provider. Other tests cover
 * the write-settings screen, the storage permission dialogs, toasts, and a device without
 * telephony.
 */
package com.qualaro.alsharaoui;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES;
import static android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.*;
import static com.qualaro.alsharaoui.SetRingtoneService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

/** A row's context menu makes its track the ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Granted in launch; the permission tests deny it again.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Every RINGTONE_SET and ERROR broadcast in arrival order; awaitResult returns the first.
     */
    private final List<Intent> results = new ArrayList<>();
    private ServiceHost host;
    private Audio159150 activity;
    private RecyclerView rows;

    @Before
    public void launch() throws Exception {
        TrackServer.start();
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio159150.class).setup().get();
        rows = activity.findViewById(R.id.recycler);
        // The shipped playlist expanded: Morning, Evening, Remote track, Live radio, Night, Dawn.
        assertTrue(host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 6
                && !Audio159150_PlaylistManager.isLoadingOrExpanding(activity), 60000));
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // Robolectric's media store refuses the _data column as Android 10 did; Android 11 on
        // takes it again, so a store that only records the inserts stands in.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
        filter.addAction(ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void ringtoneCopiesTheAssetAndBecomesTheDefault() throws Exception {
        select(1, 0);
        // Row 0, "Morning", is copied from the asset track1.wav, so the file's bytes equal wav().
        String path = assertSound(TYPE_RINGTONE, DIRECTORY_RINGTONES, "track1.wav", "Morning", wav());
        // Any earlier entry of the file goes first.
        assertArrayEquals(new String[]{path}, shadowOf(activity.getContentResolver()).getDeleteStatements().get(0).getSelectionArgs());
    }

    @Test
    public void notificationSoundFetchesTheRemoteFile() throws Exception {
        // Row 2, "Remote track", is fetched over HTTP and stored as remote.wav.
        select(2, 2);
        assertSound(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "remote.wav", "Remote track", wav());
    }

    @Test
    public void alarmSoundCopiesTheDownloadedFile() throws Exception {
        // The cache is keyed by the track URI, so the URI is read before the download starts.
        String uri = item(4).uri;
        select(12, 4);
        assertTrue(host.runUntil(() -> {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            return cache != null && cache.item(uri) != null && cache.item(uri).downloaded;
        }, 30000));
        // Overwriting the cached file with different bytes shows that the alarm copy comes from
        // the cache and not from the network.
        byte[] cached = "the cached copy".getBytes("UTF-8");
        Files.write(Paths.get(AudioCacheService.getCache("audio_cache.dat").item(uri).filePath), cached);
        select(3, 4);
        assertSound(TYPE_ALARM, DIRECTORY_ALARMS, "night.wav", "Night", cached);
    }

    @Test
    public void failureBroadcastsErrorAndLeavesNoFile() {
        // Pointing row 2 at a missing URL makes the fetch fail with 404. The error names the sound
        // and the URL, no partial file is left, and no default alarm is set.
        item(2).uri = "http://localhost:8159/tracks/missing.txt";
        select(3, 2);
        Intent error = awaitResult();
        assertEquals(ACTION_ERROR, error.getAction());
        assertEquals("Unable to set the alarm sound: HTTP 404 for http://localhost:8159/tracks/missing.txt",
                error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertFalse(new File(getExternalStoragePublicDirectory(DIRECTORY_ALARMS), "missing.txt").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, TYPE_ALARM));
    }

    @Test
    public void writeSettingsScreenResultCarriesOnTheRequest() {
        // MODE_ERRORED denies write-settings, so the app first shows its dialog and then opens the
        // settings screen for its own package.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        select(1, 0);
        answer(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
        assertEquals("package:com.qualaro.alsharaoui", screen.intent.getDataString());
        // Allowed before the result arrives, so the pending ringtone request can go on.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertEquals(TYPE_RINGTONE, awaitType());
    }

    @Test
    public void writeSettingsDenialOrCancelDropsTheRequest() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        select(2, 0);
        answer(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled settings screen, a negative answer and a cancelled dialog each drop their
        // request.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        select(3, 0);
        answer(R.string.write_settings_permission_request, BUTTON_NEGATIVE);
        select(1, 0);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // A late grant finds nothing pending.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void storagePermissionRequestThenGrantSetsTheSound() {
        // The permission is denied with no rationale, so the system request goes out with the
        // group as its request code: 2, then 3. A denial starts nothing; a grant sets the alarm.
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        select(2, 0);
        answerPermission(2, false);
        assertFalse(ringtoneServiceStarted());
        select(3, 0);
        answerPermission(3, true);
        assertEquals(TYPE_ALARM, awaitType());
    }

    @Test
    public void storageRationaleComesFirstAndItsDenialDropsTheRequest() {
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        // With a rationale due, the app shows its own dialog first and asks the system only after
        // a positive answer.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(1, 0);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        answer(R.string.file_save_permission_request, BUTTON_POSITIVE);
        answerPermission(1, true);
        assertEquals(TYPE_RINGTONE, awaitType());
        results.clear();
        select(2, 0);
        answer(R.string.file_save_permission_request, BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A stray grant now has no track to set.
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{0});
        // The stray grant only shows the error toast; after deliver, no broadcast has arrived.
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        host.deliver();
        assertTrue(results.isEmpty());
    }

    @Test
    public void noStorageOrLiveStreamShowsToasts() {
        // Row 3, "Live radio", is a live stream and cannot become a sound. With storage removed,
        // the toast appears before any service is started.
        select(3, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        select(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void deviceWithoutTelephonyHasNoRingtoneEntry() {
        // PHONE_TYPE_NONE removes the ringtone entry from the long-press menu, leaving four
        // entries.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        rows.getChildAt(0).performLongClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.append(menu.getAdapter().getItem(i)).append('|');
        }
        assertEquals("Track info|Set as notification sound|Set as alarm sound|Share|", entries.toString());
        // A request that comes later meets the check again; other sounds need no phone.
        select(1, 0);
        // A ringtone request still meets the telephony check and only shows a toast, while a
        // notification sound goes ahead.
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        select(2, 0);
        assertEquals(TYPE_NOTIFICATION, awaitType());
    }

    /** Checks the RINGTONE_SET result, the copied file and its media store entry. */
    private String assertSound(int type, String folder, String name, String title, byte[] bytes) throws Exception {
        Intent result = awaitResult();
        // Cleared so a later awaitResult waits for a new broadcast.
        results.clear();
        assertEquals(ACTION_RINGTONE_SET, result.getAction());
        assertEquals(type, result.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        // The URI in the broadcast must equal the system default for that type.
        assertEquals(result.getStringExtra(EXTRA_RINGTONE_URI),
                RingtoneManager.getActualDefaultRingtoneUri(activity, type).toString());
        File file = new File(getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The last insert is the entry for the file just copied.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString("_data"));
        assertEquals(title, values.getAsString("title"));
        assertEquals("audio/x-wav", values.getAsString("mime_type"));
        // Exactly one of the three sound flags is true for the type, and is_music is always false.
        assertEquals(type == TYPE_RINGTONE, values.getAsBoolean("is_ringtone"));
        assertEquals(type == TYPE_NOTIFICATION, values.getAsBoolean("is_notification"));
        assertEquals(type == TYPE_ALARM, values.getAsBoolean("is_alarm"));
        assertFalse(values.getAsBoolean("is_music"));
        return file.getAbsolutePath();
    }

    private void select(int group, int row) {
        // The item id carries the row and the group id picks the sound, which is how the activity
        // reads a selection.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Runs the main-looper work the selection posts, such as dialogs and toasts.
        idle();
    }

    /** Clicks a button of the permission dialog, which shows the given message. */
    private void answer(int message, int button) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the dialog shows the expected message before its button is clicked.
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /** Answers the system's storage permission request as the user would. */
    private void answerPermission(int requestCode, boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        String[] names = request.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{STORAGE}, names);
        // Plays the system permission screen's answer: RESULT_OK with the names and 0 for granted
        // or -1 for denied.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant ? 0 : -1}));
    }

    private void allowWriteSettings(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private Intent awaitResult() {
        // Up to 30 s, since copying may need a download.
        assertTrue(host.runUntil(() -> !results.isEmpty(), 30000));
        return results.get(0);
    }

    private int awaitType() {
        return awaitResult().getIntExtra(EXTRA_RINGTONE_TYPE, 0);
    }

    /**
     * Looks at every service start recorded so far, so a start from earlier in the test also
     * counts.
     */
    private boolean ringtoneServiceStarted() {
        for (Intent intent : shadowOf(activity.getApplication()).getAllStartedServices()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private AudioItem item(int row) {
        return (AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(row);
    }

    /** The asset track1.wav, which the track server also serves for every track. */
    private static byte[] wav() throws Exception {
        // The path is relative to the project directory the tests run in.
        return Files.readAllBytes(Paths.get("src/main/assets/audio/track1.wav"));
    }

    private static void idle() {
        // Runs every main-looper task that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
