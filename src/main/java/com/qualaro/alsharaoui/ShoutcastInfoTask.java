package com.qualaro.alsharaoui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, "7.html" at the root of the stream's host and port, and
 * parses it. Any failure gives ShoutcastMetadata.empty().
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);
    }

    private static final int TIMEOUT = 5000;

    /** The status page is a few hundred bytes; more means the server sent something else. */
    private static final int MAX_PAGE_SIZE = 16 * 1024;

    /** Shoutcast servers send the stream itself, not the page, to clients that are no browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        String streamUri = params.length > 0 ? params[0] : null;
        if (streamUri == null || streamUri.length() == 0) {
            return ShoutcastMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastMetadata.empty();
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                    if (bytes.size() > MAX_PAGE_SIZE) {
                        return ShoutcastMetadata.empty();
                    }
                }
            } finally {
                in.close();
            }
            return ShoutcastMetadata.parse(bytes.toString(getCharset(connection.getContentType())));
        } catch (Exception e) {
            e.printStackTrace();
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }

    /**
     * The charset named in a Content-Type header, else ISO-8859-1 (the HTTP default for text).
     * Example: "text/html; charset=UTF-8" gives "UTF-8".
     */
    private static String getCharset(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.regionMatches(true, 0, "charset=", 0, 8) && p.length() > 8) {
                    return p.substring(8).replace("\"", "").trim();
                }
            }
        }
        return "ISO-8859-1";
    }
}
