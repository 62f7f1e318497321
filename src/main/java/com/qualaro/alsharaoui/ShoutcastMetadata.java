package com.qualaro.alsharaoui;

/**
 * The figures of a Shoutcast server's status page "7.html", whose body is one line:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,song title".
 * The song title may itself contain commas.
 */
final class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    private ShoutcastMetadata() {
    }

    /** The one "no metadata" value, compared by identity. */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Parses a 7.html page. Example: "<html><body>3,1,9,32,2,128,Artist - Song, Live</body></html>"
     * gives 3 current listeners, status 1, peak 9, max 32, 2 unique, 128 kbps and the song
     * "Artist - Song, Live". A page that does not fit gives empty().
     */
    static ShoutcastMetadata parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String body = html;
        String lower = html.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            int end = lower.indexOf("</body", start);
            body = html.substring(start, end >= 0 ? end : html.length());
        }
        String text = decodeEntities(body.replaceAll("<[^>]*>", "")).trim();

        String[] parts = text.split(",", 7);
        if (parts.length < 7) {
            return EMPTY;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.status = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = parts[6].trim();
        return metadata;
    }

    private static String decodeEntities(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }
}
