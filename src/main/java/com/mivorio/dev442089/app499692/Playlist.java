/*
 * Holds a page's tracks with the navigation state used to step through them, and builds, saves and
 * expands such lists. previous(), next() and shuffle() work on positions in the order array, and
 * displayIndexAt turns each position into a display index, so SEQUENTIAL ignores the stored
 * shuffle. Builder makes a list from resource arrays. PlaylistExpander does the same on a worker
 * thread but replaces each feed entry with its RSS episodes. PlaylistLoader round-trips a list
 * through a JSON file. Loader and expander each keep a state where advance() refuses any change
 * once CANCELLED.
 */
package com.mivorio.dev442089.app499692;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A page's list of tracks. Items are kept in display order (the list rows); a separate play order
 * holds the shuffle. The current index is a display index, -1 for none.
 */
public class Playlist {

    /**
     * Only COMPLETED changes next(): it lets ONE_TRACK stay on the current item.
     */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    /** Stored by name in preferences. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Stored by name in preferences. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Copied by Builder and saved by name in the JSON file; no navigation method reads it.
     */
    public enum CreationMode { AUTOMATIC, MANUAL }

    private static final Random RANDOM = new Random();

    /**
     * The list's identity: isSameList and matches compare by it, and the constructor also seeds
     * title and assetFolder with it.
     */
    public String id;
    public String title;
    public String assetFolder;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String activityClassName;
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Display order. The constructor keeps the list it is given, so Builder and the expander each
     * pass in a fresh ArrayList.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1, where order[p] is the display index played at position p. It is
     * read only in SHUFFLE mode.
     */
    private int[] order;
    /**
     * Either -1 or a valid display index: setCurrentIndex ignores out-of-range values, and
     * fromJson maps them to -1.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.title = id;
        this.assetFolder = id;
        this.items = items;
        // Starts unshuffled: order[p] == p until shuffle() runs.
        this.order = identityOrder(items.size());
    }

    private static int[] identityOrder(int size) {
        final int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    public int size() {
        return items.size();
    }

    public boolean isSameList(Playlist other) {
        // A null id never matches, not even another null id.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** A playlist with the same id and the same item uris in the same display order. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !isSameList((Playlist) other)) {
            return false;
        }
        final Playlist that = (Playlist) other;
        if (that.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            final String uri = items.get(i).uri;
            // Null-aware comparison: two null uris count as equal, while a null and a non-null uri
            // differ.
            if ((uri == null) ? (that.items.get(i).uri != null) : !uri.equals(that.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** matches() and the same play order, so a reshuffle can be skipped. */
    public boolean isIdenticalTo(Playlist other) {
        // Two matching lists with different orders differ here, even in SEQUENTIAL mode, where the
        // order is unused.
        return matches(other) && Arrays.equals(order, other.order);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index such as -1 leaves the current item as it was, so this method cannot
        // clear the selection.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Checking -1 first keeps isCurrentIndex(-1) false when nothing is selected.
        return (currentIndex != -1) && (index == currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        final AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    /**
     * Matches by AudioItem.isSameAs and returns the first hit in display order.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri ends the loop at once and yields -1.
        for (int i = 0; (uri != null) && (i < items.size()); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The display index at a play-order position: the shuffle only counts in SHUFFLE mode. */
    private int displayIndexAt(int position) {
        // Example: with order {2,0,1} in SHUFFLE, position 0 plays item 2. In SEQUENTIAL the same
        // position plays item 0.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /** The play-order position of the current item, -1 for none. */
    private int currentPosition() {
        if (currentIndex == -1) {
            return -1;
        }
        // Linear search for the position whose display index is current. In SEQUENTIAL the result
        // equals currentIndex.
        for (int p = 0; p < items.size(); p++) {
            if (displayIndexAt(p) == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    /** Moves to the previous item in play order; before the first it wraps only with ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        final int position = currentPosition();
        // Example in SEQUENTIAL with 3 items and current item 1: the position is 1, so the current
        // index becomes 0.
        if (position > 0) {
            currentIndex = displayIndexAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = displayIndexAt(items.size() - 1);
        } else if (position == -1) {
            currentIndex = displayIndexAt(0);
        }
    }

    /**
     * Moves to the next item in play order. ONE_TRACK repeats the current item only when it
     * completed; ALL_TRACKS wraps after the last. Returns false at the end of the list.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        final int position = currentPosition();
        // ONE_TRACK returns true without moving, so the caller replays the same item. A MANUAL or
        // ERROR advance moves on as usual.
        if ((position != -1) && (reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // With no current item the position is -1, so this picks position 0, the start of the play
        // order.
        if (position + 1 < items.size()) {
            currentIndex = displayIndexAt(position + 1);
            return true;
        }
        // ALL_TRACKS wraps back to position 0. Otherwise the last item stays current, and false
        // tells the caller the list has ended. Example: 3 items, OFF, at position 2 returns false
        // and leaves the current index unchanged.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = displayIndexAt(0);
            return true;
        }
        return false;
    }

    /** A new random play order with the current item first. */
    public void shuffle() {
        final int size = items.size();
        final int[] newOrder = identityOrder(size);
        // Fisher–Yates: each i from the end swaps with a random j in 0..i, so every permutation is
        // equally likely.
        for (int i = size - 1; i > 0; i--) {
            final int j = RANDOM.nextInt(i + 1);
            final int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Moves the current item to position 0. Example: newOrder {3,1,0,2} with current 0 finds
        // it at i=2 and becomes {0,1,3,2}. With no current item the random order stays as it is.
        for (int i = 0; (currentIndex != -1) && (i < size); i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        // Replaced even in SEQUENTIAL mode, where it takes effect once shuffleMode becomes
        // SHUFFLE.
        order = newOrder;
    }

    /** True when some entry of the arrays is a feed whose episodes become the tracks. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesArrayId);
        final String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            // The type array may be shorter than the file array; a missing type reaches
            // TrackType.parse as "".
            if (AudioItem.TrackType.parse(at(types, i), files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Debug hook. */
    public static void checkConsistency() {
    }

    private static String at(String[] values, int index) {
        // Returns "" for a null array, an index past the end or a null entry, so the titles,
        // descriptions and types arrays may be shorter than files.
        return ((values != null) && (index < values.length) && (values[index] != null)) ? values[index] : "";
    }

    /** One item per entry of the four resource arrays, as the pages and the expander read them. */
    static AudioItem itemFromResources(String[] files, String[] titles, String[] descs, String[] types, int i) {
        // The files array alone drives the count, so it is the only array that must have an entry
        // at i.
        return new AudioItem(at(titles, i), at(descs, i), files[i], AudioItem.TrackType.parse(at(types, i), files[i]));
    }

    /** Builds a page's list from its resource arrays, or the empty seed for an expansion. */
    public static class Builder {
        public String name;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int files, int titles, int descs, int types) {
            final Resources res = context.getResources();
            final String[] fileValues = res.getStringArray(files);
            final String[] titleValues = res.getStringArray(titles);
            final String[] descValues = res.getStringArray(descs);
            final String[] typeValues = res.getStringArray(types);
            // Appends to the items already collected, so calling fromResources twice concatenates
            // both lists.
            for (int i = 0; i < fileValues.length; i++) {
                items.add(itemFromResources(fileValues, titleValues, descValues, typeValues, i));
            }
            return this;
        }

        public Playlist build() {
            // The items are copied, so later Builder calls do not reach the built list. The name
            // becomes the id, title and assetFolder.
            final Playlist playlist = new Playlist(name, new ArrayList<>(items));
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }
    }

    /**
     * Reads and writes one playlist as a JSON file in app-private storage. The state may be set to
     * CANCELLED from another thread; the work stops at its next step.
     */
    public static class PlaylistLoader {
        /**
         * Moves from PENDING to RUNNING, then to DONE or FAILED; advance() never leaves CANCELLED.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written as "format" in each file; open() does not read it back.
         */
        private static final int FORMAT = 1;

        /**
         * Public and volatile, so another thread can set CANCELLED and the worker sees it at its
         * next check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (epoch ms). */
        public long timestamp;

        /**
         * Set by the constructor for save(), or by a successful open() for read().
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Moves to a new state unless cancelled meanwhile; returns false when cancelled. */
        private synchronized boolean advance(LoaderState next) {
            // Once cancelled, the state stays cancelled and the caller is told to stop.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public void open(Context context, String fileName) throws IOException {
            // A cancelled loader returns quietly without reading. No exception is thrown, so
            // callers must check isCancelled().
            if (!advance(LoaderState.RUNNING)) {
                return;
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            final File file = context.getFileStreamPath(fileName);
            final byte[] data;
            try (InputStream in = new FileInputStream(file)) {
                data = readAll(in);
            } catch (IOException e) {
                // A read failure marks the loader FAILED, unless it was cancelled, and passes the
                // original IOException on.
                advance(LoaderState.FAILED);
                throw e;
            }
            // If a cancel arrived during the read, the data is dropped without parsing.
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject root = new JSONObject(new String(data, "UTF-8"));
                final Playlist parsed = fromJson(root.getJSONObject("playlist"));
                // A file without a positive savedAt falls back to its modification time.
                final long savedAt = root.optLong("savedAt", 0);
                timestamp = (savedAt > 0) ? savedAt : file.lastModified();
                // Assigned only after every field has parsed, so a malformed file leaves any
                // earlier playlist in place.
                playlist = parsed;
                advance(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                advance(LoaderState.FAILED);
                throw new IOException("Malformed playlist file " + fileName, e);
            }
        }

        /** The list parsed by open(). */
        public Playlist read(Context context) throws IOException {
            // Still null here when the no-argument constructor was used and open() has not
            // succeeded.
            if (playlist == null) {
                throw new IOException("No playlist was read");
            }
            return playlist;
        }

        /** Writes the list whole or not at all: a temporary file is renamed over the old one. */
        public void save(Context context, String fileName) throws IOException {
            // Unlike open(), a cancelled save throws, so the caller knows nothing was written.
            if (!advance(LoaderState.RUNNING)) {
                throw new IOException("Saving was cancelled");
            }
            final File file = context.getFileStreamPath(fileName);
            // The write goes to a ".tmp" sibling. The real file changes only at the rename, so an
            // interrupted write leaves the old file intact.
            final File temp = new File(file.getPath() + ".tmp");
            try {
                final long savedAt = System.currentTimeMillis();
                final JSONObject root = new JSONObject();
                root.put("format", FORMAT);
                root.put("savedAt", savedAt);
                root.put("playlist", toJson(playlist));
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(root.toString().getBytes("UTF-8"));
                    out.flush();
                }
                // A cancel during the write skips the rename, and the catch below deletes the temp
                // file.
                if (isCancelled()) {
                    throw new IOException("Saving was cancelled");
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                timestamp = savedAt;
                advance(LoaderState.DONE);
            } catch (IOException | JSONException | RuntimeException e) {
                temp.delete();
                advance(LoaderState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("assetFolder", p.assetFolder);
            json.put("author", p.author);
            json.put("description", p.description);
            json.put("imageUrl", p.imageUrl);
            json.put("link", p.link);
            json.put("activityClassName", p.activityClassName);
            json.put("creationMode", p.creationMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("playerState", p.playerState.name());
            // The index and order are saved in every mode, and fromJson validates both on reading.
            json.put("currentIndex", p.currentIndex);
            final JSONArray order = new JSONArray();
            for (int position : p.order) {
                order.put(position);
            }
            json.put("order", order);
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                final JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("uri", item.uri);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static String string(JSONObject json, String key) {
            // JSONObject.put removes a key whose value is null, so null fields are absent from the
            // file. isNull is true for a missing key or a JSON null, and both read back as null.
            return json.isNull(key) ? null : json.optString(key, null);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject entry = array.getJSONObject(i);
                // uri and type are required: getString throws when either is missing, which fails
                // the whole file.
                final AudioItem item = new AudioItem(string(entry, "title"), string(entry, "description"),
                        entry.getString("uri"), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = string(entry, "artist");
                item.album = string(entry, "album");
                item.year = string(entry, "year");
                items.add(item);
            }
            // The constructor sets title and assetFolder to the id; the lines below overwrite them
            // from the file.
            final Playlist p = new Playlist(json.getString("id"), items);
            p.title = string(json, "title");
            p.assetFolder = string(json, "assetFolder");
            p.author = string(json, "author");
            p.description = string(json, "description");
            p.imageUrl = string(json, "imageUrl");
            p.link = string(json, "link");
            p.activityClassName = string(json, "activityClassName");
            p.creationMode = CreationMode.valueOf(json.getString("creationMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            final JSONArray order = json.getJSONArray("order");
            // The order must be a permutation of the item indexes: same length, each index in
            // range and used once. Example with 3 items: {0,2,2} fails at the second 2, while
            // {0,2,1} is accepted.
            if (order.length() != items.size()) {
                throw new JSONException("Play order does not match the items");
            }
            final boolean[] seen = new boolean[items.size()];
            for (int i = 0; i < order.length(); i++) {
                final int index = order.getInt(i);
                if (!p.isValidIndex(index) || seen[index]) {
                    throw new JSONException("Bad play order");
                }
                seen[index] = true;
                // The constructor sized p.order to items.size(), and the length check above
                // guarantees each i fits.
                p.order[i] = index;
            }
            // An out-of-range saved index becomes -1.
            p.currentIndex = p.isValidIndex(json.getInt("currentIndex")) ? json.getInt("currentIndex") : -1;
            return p;
        }
    }

    /**
     * Builds a page's full list from its four resource arrays, turning each podcast feed entry into
     * the feed's episodes. Blocking: it runs on a worker thread, and cancel() may come from another.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Only a four-digit run bounded by word breaks matches, so two-digit days and clock times
         * are skipped.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /**
         * Page details set before expand(); readFeed fills any that are still null or empty from
         * the feed's channel.
         */
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String activityClassName;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() runs on another thread while the worker checks state between
         * entries.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The request in flight, kept so cancel() can disconnect it and break a blocking read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Shares a lock with the opening step in fetch(). A cancel therefore either comes before
         * opening, and fetch() throws, or sees the new connection and disconnects it.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            final HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private synchronized boolean advance(PlaylistLoader.LoaderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            // A cancelled expander returns at once with no items, so build() yields null.
            if (!advance(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            // Cancellation is checked before each entry; a cancel during a fetch makes that feed
            // fail.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                final AudioItem entry = itemFromResources(files, titles, descs, types, i);
                // Plain entries keep their resource position, and each feed entry is replaced in
                // place by its episodes in feed order.
                if (!entry.type.isExpandable()) {
                    items.add(entry);
                    continue;
                }
                try {
                    items.addAll(readFeed(entry.uri));
                } catch (IOException | XmlPullParserException e) {
                    // a feed that cannot be had is skipped; the other entries still make the list
                }
            }
            // After a cancel, advance refuses DONE, so the state stays CANCELLED.
            advance(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /** The expanded list, or null when cancelled or nothing was produced. */
        public Playlist build() {
            // If every feed failed and there were no plain entries, the result is null rather than
            // an empty list.
            if (isCancelled() || items.isEmpty()) {
                return null;
            }
            // Unlike Builder, the modes and creationMode keep the Playlist defaults.
            final Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.activityClassName = activityClassName;
            return playlist;
        }

        private byte[] fetch(String feedUrl) throws IOException {
            final HttpURLConnection http;
            synchronized (this) {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                http = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection = http;
            }
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 fails this feed, and expand() then skips it.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + feedUrl);
                }
                try (InputStream in = http.getInputStream()) {
                    return readAll(in);
                }
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /** The episodes of an RSS 2.0 feed: one REMOTE item per item with an audio enclosure. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the pull parser work the encoding out from the stream itself.
            parser.setInput(new ByteArrayInputStream(fetch(feedUrl)), null);
            final List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null;
            String channelAuthor = null;
            String channelDescription = null;
            String channelImage = null;
            String channelLink = null;
            AudioItem episode = null;
            // True inside <image>, so the image's own title and link are not taken as the
            // channel's.
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG) {
                    // An item is kept only if an enclosure gave it an audio url.
                    if ("item".equals(parser.getName())) {
                        if (episode.uri != null) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                final String tag = parser.getName();
                if ("item".equals(tag)) {
                    // Each episode starts as a REMOTE track with an empty title and description
                    // and no uri; its child tags fill them in.
                    episode = new AudioItem("", "", null, AudioItem.TrackType.REMOTE);
                } else if ("image".equals(tag)) {
                    inImage = true;
                } else if ("itunes:image".equals(tag) && (episode == null) && (channelImage == null)) {
                    channelImage = parser.getAttributeValue(null, "href");
                } else if (episode == null) {
                    // Outside items, only the first title, link and description count, while an
                    // author tag overwrites, so the last one wins.
                    if ("title".equals(tag) && !inImage && (channelTitle == null)) {
                        channelTitle = parser.nextText().trim();
                    } else if ("url".equals(tag) && inImage) {
                        channelImage = parser.nextText().trim();
                    } else if ("link".equals(tag) && !inImage && (channelLink == null)) {
                        channelLink = parser.nextText().trim();
                    } else if ("description".equals(tag) && (channelDescription == null)) {
                        channelDescription = parser.nextText().trim();
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        channelAuthor = parser.nextText().trim();
                    }
                } else if ("title".equals(tag)) {
                    episode.title = parser.nextText().trim();
                } else if ("description".equals(tag)) {
                    episode.description = parser.nextText().trim();
                } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                    episode.artist = parser.nextText().trim();
                } else if ("pubDate".equals(tag)) {
                    // nextText consumes the element's text. If no year is found, year is null.
                    final Matcher year = YEAR.matcher(parser.nextText());
                    episode.year = year.find() ? year.group(1) : null;
                } else if ("enclosure".equals(tag)) {
                    final String type = parser.getAttributeValue(null, "type");
                    final String url = parser.getAttributeValue(null, "url");
                    // An enclosure without a type is accepted and one with a non-audio type is
                    // ignored; a later accepted enclosure replaces an earlier one.
                    if ((url != null) && ((type == null) || type.startsWith("audio/"))) {
                        episode.uri = url;
                    }
                }
            }
            for (AudioItem item : episodes) {
                // Every episode's album is the channel title, and an episode without an author
                // takes the channel author.
                item.album = channelTitle;
                if (item.artist == null) {
                    item.artist = channelAuthor;
                }
            }
            // Values set before expand() win. Across several feeds, the first feed to supply a
            // value keeps it.
            author = isEmpty(author) ? channelAuthor : author;
            description = isEmpty(description) ? channelDescription : description;
            imageUrl = isEmpty(imageUrl) ? channelImage : imageUrl;
            link = isEmpty(link) ? channelLink : link;
            return episodes;
        }

        private static boolean isEmpty(String value) {
            return (value == null) || value.isEmpty();
        }
    }

    /**
     * Reads to the end of the stream into memory; the caller still owns and closes the stream.
     */
    static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB blocks until read returns -1; neither stream is flushed or closed here.
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
