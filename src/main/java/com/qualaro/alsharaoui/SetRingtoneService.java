/*
 * Handles each request intent on the IntentService worker thread, one at a time. onHandleIntent
 * checks the type and track, makes the public folder for that type, and names the target file with
 * getFileName. copyTrack then fills the file from an asset, the shared download cache, an HTTP
 * download or a device path, and register adds it to the media store. Finally the stored URI
 * becomes the system default for the type. Every outcome after the null-intent check is reported
 * as one local broadcast, either RINGTONE_SET or ERROR.
 */
package com.qualaro.alsharaoui;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the shared ringtones, notifications or alarms folder, registers it with the
 * media store as that kind of sound and makes it the default of that type. The result comes back
 * as a local broadcast: RINGTONE_SET (RINGTONE_TYPE, RINGTONE_URI) or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    /**
     * The audio item, folder and type extras are read from the request. The URI and message extras
     * appear only on result broadcasts, and the type extra is echoed back on success.
     */
    static final String EXTRA_AUDIO_ITEM = "com.qualaro.alsharaoui.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.qualaro.alsharaoui.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.qualaro.alsharaoui.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = "com.qualaro.alsharaoui.SetRingtoneService.RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = "com.qualaro.alsharaoui.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this process get them.
     */
    static final String ACTION_RINGTONE_SET = "com.qualaro.alsharaoui.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.qualaro.alsharaoui.SetRingtoneService.ERROR";

    /** The cache file whose downloaded tracks are copied instead of fetched again. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Timeouts for the HTTP download, in milliseconds: 15 seconds to connect and 30 seconds for
     * each read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directoryName = getDirectoryName(type);
        // The type is checked before the track, so an unsupported type is reported even when the
        // track is missing too.
        if (directoryName == null) {
            sendError(getString(R.string.unable_to_set_sound_unknown_type, type));
            return;
        }
        if (item == null || item.uri == null || item.uri.length() == 0) {
            sendError(getString(R.string.unable_to_set_sound_no_track, getTypeName(type)));
            return;
        }

        File file = null;
        try {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // An existing directory is used as it is. If it cannot be created, the IOException
            // ends in an error broadcast.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            // A track with the same derived name as an earlier copy overwrites that file.
            file = new File(directory, getFileName(item.uri));

            copyTrack(item, audioFolder, file);

            // Runs only after copyTrack returned normally, so the media store is given a complete
            // file.
            Uri uri = register(item, file, type);
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }

            // The default changes only after registration succeeded. If any earlier step fails,
            // the old default stays.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(ACTION_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        } catch (Exception e) {
            e.printStackTrace();
            // Some exceptions carry no message. toString then gives at least the class name.
            String detail = e.getMessage() != null ? e.getMessage() : e.toString();
            sendError(getString(R.string.unable_to_set_sound, getTypeName(type), detail));
        }
    }

    /**
     * Writes the track to the given file: an asset, the cache's downloaded copy, or else the
     * remote file. A partial file is deleted on failure.
     */
    private void copyTrack(AudioItem item, String audioFolder, File file) throws IOException {
        InputStream in = null;
        HttpURLConnection connection = null;
        boolean copied = false;
        try {
            // Asset paths are relative to the asset root. For example, folder "sounds" and uri
            // "bell.mp3" open "sounds/bell.mp3", and with no folder "bell.mp3" is opened directly.
            if (item.isAsset()) {
                String path = item.uri;
                if (audioFolder != null && audioFolder.length() > 0) {
                    path = audioFolder + "/" + item.uri;
                }
                in = getAssets().open(path);
            } else {
                // The cache is checked before the network, so a track that has already been
                // downloaded is copied instead of fetched again.
                File cached = getCachedFile(item.uri);
                if (cached != null) {
                    in = new FileInputStream(cached);
                } else if (item.isUrl()) {
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    // getResponseCode sends the request. Any status other than 200 fails the copy,
                    // and the finally block deletes the empty file.
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + item.uri);
                    }
                    in = connection.getInputStream();
                } else {
                    // A local path, as a file of the device.
                    in = new FileInputStream(item.uri);
                }
            }

            OutputStream out = new FileOutputStream(file);
            try {
                // The copy uses 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output has its own finally, so the file handle is closed even when a read or
                // write throws.
                out.close();
            }
            // Set only after the whole stream is written and closed. Any exception before this
            // point leaves it false.
            copied = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (!copied) {
                // Removes a partial or empty file so that a failed copy leaves nothing in the
                // shared folder. The delete result is ignored.
                file.delete();
            }
        }
    }

    /**
     * The downloaded copy of the track in the shared cache, or null when there is none.
     */
    private File getCachedFile(String uri) {
        // A null cache means there is no cached copy to use, and copyTrack falls back to the URL
        // or the device path.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null) {
            return null;
        }
        CacheItem cacheItem = cache.item(uri);
        // An entry counts only if it is marked downloaded and has a path, and that path must still
        // be a regular file.
        if (cacheItem == null || !cacheItem.downloaded || cacheItem.filePath == null) {
            return null;
        }
        File file = new File(cacheItem.filePath);
        return file.isFile() ? file : null;
    }

    /**
     * Adds the file to the media store as a sound of the given type, replacing an earlier entry
     * for the same path. Returns null when the media store refuses it.
     */
    private Uri register(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        // The audio table (internal or external storage) is chosen from the file's path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        String title = item.title != null && item.title.length() > 0 ? item.title : file.getName();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // Exactly one of the three sound flags matches the requested type. The type was already
        // limited to these three by getDirectoryName.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        try {
            // Deleting the row for the same path first stops repeated requests for one file from
            // leaving duplicate rows. A failure here is ignored so the insert is still tried.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (RuntimeException e) {
            // No earlier entry to replace.
        }
        // insert returns null when the provider refuses the row, and onHandleIntent turns that
        // into an IOException.
        return getContentResolver().insert(contentUri, values);
    }

    private void sendError(String message) {
        Intent result = new Intent(ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Any type other than ringtone, notification or alarm gives null, which onHandleIntent reports
     * as an unknown type.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Unknown types fall back to the ringtone label. The label is used only inside error messages.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    /**
     * The last path segment of the URI without query or fragment, with characters that do not
     * belong in a file name replaced. Example: "http://host/a/b%20c.mp3?x=1" gives "b_c.mp3".
     */
    static String getFileName(String uri) {
        // Each run of disallowed characters becomes a single underscore.
        String name = AudioItem.fileNameOf(uri).replaceAll("[^A-Za-z0-9._-]+", "_");
        // An empty name, or one that starts with a dot, gets a prefix so it never becomes a hidden
        // file. For example, "" gives "track" and ".mp3" gives "track.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "track" + name;
        }
        return name;
    }

    static String getMimeType(String fileName) {
        String mimeType = null;
        // The extension after the last dot is lowercased before lookup. A name with no dot, or an
        // extension MimeTypeMap does not know, gives "audio/mpeg".
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
