package com.mivorio.dev442089.app499692;

/**
 * What is known of a track beyond its list entry: for a live stream the server's Shoutcast v1
 * stats, for a file only its tag title.
 */
public final class TrackData {
    /**
     * Identity matters, so use empty() rather than a new instance with an empty title.
     */
    private static final TrackData EMPTY = new TrackData("");
    private static final int FIELDS = 7;

    public int currentListeners;
    /** Not 0 when the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String streamTitle;

    TrackData(String streamTitle) {
        // A null title is stored as "", so getStreamTitle never returns null.
        this.streamTitle = (streamTitle == null) ? "" : streamTitle;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /** The one shared "nothing known" instance; pages compare it by identity. */
    public static TrackData empty() {
        return EMPTY;
    }

    /**
     * Parses a Shoutcast v1 "7.html" body: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS,
     * MAXLISTENERS, UNIQUELISTENERS, BITRATE and SONGTITLE (which may hold commas) inside the body.
     * Returns null when the body is not such a reply.
     */
    public static TrackData parse(String body) {
        if (body == null) {
            return null;
        }
        // The head block goes first, or its title text would stay behind once the tags are
        // removed. (?is) makes the match ignore case and span lines.
        final String text = body.replaceAll("(?is)<head>.*?</head>", "").replaceAll("<[^>]*>", "").trim();
        // The limit of seven keeps commas in the song title in the last field. For example,
        // "5,1,9,100,4,128,Song, Part 2" gives fields[6] = "Song, Part 2".
        final String[] fields = text.split(",", FIELDS);
        if (fields.length < FIELDS) {
            return null;
        }
        final TrackData data = new TrackData(fields[6].trim());
        try {
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.status = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return data;
    }
}
