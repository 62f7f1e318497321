package com.qualaro.alsharaoui;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file renamed to
 * TO_PATH at the end. Local broadcasts "com.qualaro.alsharaoui.FileDownloader.broadcast.*"
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) echo FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT; PROGRESS adds PROGRESS_BYTES and
 * TOTAL_BYTES (0 when the size is unknown), ERROR adds ERROR_MESSAGE. With OVERWRITE false a
 * non-empty file already at TO_PATH counts as downloaded. The CANCEL action is handled in
 * onStartCommand.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.qualaro.alsharaoui.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.qualaro.alsharaoui.FileDownloader.broadcast.";
    private static final String EXTRA = "com.qualaro.alsharaoui.extra.";

    /** Least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    private LocalBroadcastManager broadcaster;

    private final Object lock = new Object();
    /** The URI of every request queued or running, once per request; guarded by lock. */
    private final List<String> pending = new ArrayList<>();
    /** URIs whose queued and running requests are cancelled; guarded by lock. */
    private final Set<String> cancelled = new HashSet<>();
    /** Set when the service is stopped, which ends a running download. */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while a download
     * runs. A cancel for a URI with no request here is answered with CANCELLED at once, so a
     * stale QUEUED or DOWNLOADING entry can be cleared. The CANCEL intent is still queued and does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                boolean known;
                synchronized (lock) {
                    known = pending.contains(fromUri);
                    if (known) {
                        cancelled.add(fromUri);
                    }
                }
                if (!known && (fromUri != null) && !fromUri.isEmpty()) {
                    broadcaster.sendBroadcast(broadcastIntent("CANCELLED", intent));
                }
            } else if (fromUri != null) {
                synchronized (lock) {
                    pending.add(fromUri);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        try {
            download(intent, fromUri, intent.getStringExtra(EXTRA + "TO_PATH"));
        } finally {
            synchronized (lock) {
                pending.remove(fromUri);
                if (!pending.contains(fromUri)) {
                    cancelled.remove(fromUri);
                }
            }
        }
    }

    private void download(Intent request, String fromUri, String toPath) {
        if ((fromUri == null) || fromUri.isEmpty() || (toPath == null) || toPath.isEmpty()) {
            error(request, getString(R.string.download_error, "no source or destination"));
            return;
        }
        if (isCancelled(fromUri)) {
            broadcaster.sendBroadcast(broadcastIntent("CANCELLED", request));
            return;
        }
        File target = new File(toPath);
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.isFile()
                && (target.length() > 0)) {
            broadcaster.sendBroadcast(broadcastIntent("DOWNLOADED", request));
            return;
        }
        broadcaster.sendBroadcast(broadcastIntent("DOWNLOADING", request));

        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            URLConnection urlConnection = new URL(fromUri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                error(request, getString(R.string.download_error, fromUri));
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if ((accept != null) && !accept.isEmpty()) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                error(request, getString(R.string.download_error_http, code));
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, request.getStringArrayListExtra(
                    EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                error(request, getString(R.string.download_error_type, type));
                return;
            }
            long total = contentLength(connection);

            long done = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    long lastProgress = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled(fromUri)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        long now = SystemClock.elapsedRealtime();
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            progress(request, done, total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (isCancelled(fromUri)) {
                broadcaster.sendBroadcast(broadcastIntent("CANCELLED", request));
                return;
            }
            progress(request, done, total);
            if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                error(request, getString(R.string.download_error, toPath));
                return;
            }
            broadcaster.sendBroadcast(broadcastIntent("DOWNLOADED", request));
        } catch (IOException | RuntimeException e) {
            error(request, getString(R.string.download_error, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Left only by a failed or cancelled download
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    private boolean isCancelled(String fromUri) {
        if (stopped) {
            return true;
        }
        synchronized (lock) {
            return cancelled.contains(fromUri);
        }
    }

    /**
     * Whether the media type of contentType (parameters ignored) is one of the given types; a
     * type "text/*" covers every text type.
     */
    static boolean isUnacceptable(String contentType, List<String> unacceptableTypes) {
        if ((contentType == null) || (unacceptableTypes == null)) {
            return false;
        }
        String type = contentType;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim();
        for (String unacceptable : unacceptableTypes) {
            if (unacceptable == null) {
                continue;
            }
            if (unacceptable.endsWith("/*")) {
                String prefix = unacceptable.substring(0, unacceptable.length() - 1);
                if (type.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    return true;
                }
            } else if (type.equalsIgnoreCase(unacceptable.trim())) {
                return true;
            }
        }
        return false;
    }

    private static long contentLength(HttpURLConnection connection) {
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                return Math.max(0, Long.parseLong(length.trim()));
            } catch (NumberFormatException e) {
                // Unknown
            }
        }
        return 0;
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = broadcastIntent("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcaster.sendBroadcast(intent);
    }

    private void error(Intent request, String message) {
        Intent intent = broadcastIntent("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A broadcast of the given name echoing the request's extras.
     */
    private static Intent broadcastIntent(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }
}
