/*
 * Holds one screen's tracks in a list plus a cursor, and moves that cursor through a play order.
 * The play order is the identity order, or in SHUFFLE mode a stored random permutation that is
 * rebuilt whenever its length no longer matches the list. PlaylistBuilder fills the list from
 * resource arrays, expanding M3U files into tracks, and hands it to the private constructor;
 * building may run on one thread and be cancelled from another. PlaylistStorage saves a playlist
 * with a timestamp as JSON in private app files, and restores it with its cursor and shuffle order
 * through toJson and fromJson.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with a cursor (the current index) and the shuffle and repeat
 * modes. In SHUFFLE mode the cursor follows a random play order that holds every item once.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** TRACK_COMPLETED repeats the track in ONE_TRACK mode; MANUAL always moves on. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String name;
    /** Asset folder of the ASSET items: the part of id before its last '/', or null. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.AudioPlaybackState playerState = AudioService.AudioPlaybackState.Stopped;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public String ownerClassName;
    public String description, flags, options, state;

    /**
     * Filled only by the builder constructor or by fromJson and never changed afterwards, so the
     * indices held in order and currentIndex stay meaningful.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order for SHUFFLE mode, as list indices; null until shuffled. */
    private int[] order;
    /**
     * -1 means no current item; setCurrentIndex turns any invalid index into -1.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    private Playlist(PlaylistBuilder b) {
        setId(b.path);
        name = b.name;
        loadMode = b.loadMode;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        ownerClassName = b.ownerClassName;
        description = b.description;
        flags = b.flags;
        options = b.options;
        state = b.state;
        items.addAll(b.items);
    }

    private void setId(String id) {
        this.id = id;
        // folder is always recomputed together with id, so the two never disagree.
        folder = folderOf(id);
    }

    private static String folderOf(String id) {
        int slash = id == null ? -1 : id.lastIndexOf('/');
        // slash > 0 excludes a leading '/': "music/list.m3u" gives "music", while "/list.m3u" and
        // "list.m3u" give null.
        return slash > 0 ? id.substring(0, slash) : null;
    }

    /** True when an entry of the arrays is a PLAYLIST file that the manager's EXPAND must read. */
    public static boolean isExpandable(Context c, int trackTypesRes, int trackFilesRes) {
        Resources r = c.getResources();
        String[] types = r.getStringArray(trackTypesRes);
        String[] files = r.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length; i++) {
            // An index past the files array or an empty file name does not count, so a PLAYLIST
            // type with no file needs no expansion.
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST
                    && i < files.length && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Consistency hook; the model keeps itself consistent, so there is nothing to do. */
    public static void sync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        // Out-of-range indices, including -1, give null rather than throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // An index past the end becomes -1 rather than being clamped.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item
            // without a uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares only ids, so two playlists with the same id but different tracks still count as
        // the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean matches(Playlist other) {
        // Full match: same id, equal items in the same list order, the same cursor and modes, and
        // equal items in play order.
        return other == this || (other != null && isSamePlaylist(other) && items.equals(other.items)
                && currentIndex == other.currentIndex && shuffleMode == other.shuffleMode
                && repeatMode == other.repeatMode && hasSameOrder(other));
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // playOrder may shuffle either playlist here if its stored order is missing or stale, so
        // in SHUFFLE mode this check can change state.
        int[] mine = playOrder(), theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            // Compares the items reached in play order, not raw indices, so two orders match when
            // they visit equal items in the same sequence.
            if (!items.get(mine[i]).equals(other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /** New random play order; the current item, if any, comes first so every other one follows once. */
    public void shuffle() {
        Random random = new Random();
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            // Inside-out Fisher-Yates: each i goes into a random slot j in 0..i and the old value
            // of j moves to i, giving a uniform permutation of 0..n-1. For example, with n = 3 and
            // j = 0, 0, 1 the steps give [0], then [1,0], then [1,2,0].
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // Swaps the current index to the front, e.g. current 2 in [1,2,0] gives [2,1,0]; with no
        // current item (-1) nothing matches and the order stays as it is.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /** Moves back in play order; at the start it wraps to the end unless repeat is OFF. */
    public void previous() {
        int[] o = playOrder();
        if (o.length == 0) {
            currentIndex = -1;
            return;
        }
        // position is -1 when there is no current item, which also lands in the else branch below.
        int pos = position(o);
        if (pos > 0) {
            currentIndex = o[pos - 1];
        } else {
            // With repeat OFF the first item stays current, e.g. order [2,0,1] at position 0 stays
            // on 2; otherwise it wraps to 1.
            currentIndex = repeatMode == RepeatMode.OFF ? o[0] : o[o.length - 1];
        }
    }

    /**
     * Moves on in play order. After the last item it wraps to the first, or with repeat OFF leaves
     * no current item (-1). A completed track in ONE_TRACK mode stays current.
     */
    public void advance(AdvanceReason r) {
        // Only TRACK_COMPLETED in ONE_TRACK mode with a valid current item keeps the cursor; with
        // no current item it falls through and starts the order.
        if (r == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        int[] o = playOrder();
        if (o.length == 0) {
            currentIndex = -1;
            return;
        }
        int pos = position(o);
        // From no current item (pos -1) this picks the first item in play order; e.g. order
        // [2,0,1] with current 0 (position 1) moves to 1.
        if (pos + 1 < o.length) {
            currentIndex = o[pos + 1];
        } else {
            // Past the end, repeat OFF clears the cursor to -1, while ONE_TRACK and ALL_TRACKS
            // both wrap to the first item in play order.
            currentIndex = repeatMode == RepeatMode.OFF ? -1 : o[0];
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one left from a different list size such as a restored one, is
            // rebuilt, and a fresh shuffle puts the current item first.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // SEQUENTIAL builds the identity order on each call and leaves the stored shuffle order
        // untouched, so switching back to SHUFFLE resumes it.
        int[] identity = new int[items.size()];
        for (int i = 0; i < identity.length; i++) {
            identity[i] = i;
        }
        return identity;
    }

    /**
     * Linear search for the cursor in the given order; returns -1 when the cursor is -1 or absent.
     */
    private int position(int[] o) {
        for (int i = 0; i < o.length; i++) {
            if (o[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes every public field, the cursor, the shuffle order when one exists and each item's
     * fields; folder is not stored because setId rebuilds it from id.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("shuffleMode", shuffleMode.name());
        o.put("repeatMode", repeatMode.name());
        o.put("loadMode", loadMode.name());
        o.put("ownerClassName", ownerClassName);
        o.put("description", description);
        o.put("flags", flags);
        o.put("options", options);
        o.put("state", state);
        o.put("currentIndex", currentIndex);
        if (order != null) {
            JSONArray a = new JSONArray();
            for (int i : order) {
                a.put(i);
            }
            o.put("order", a);
        }
        JSONArray a = new JSONArray();
        for (AudioItem item : items) {
            JSONObject j = new JSONObject();
            j.put("title", item.title);
            j.put("uri", item.uri);
            j.put("description", item.description);
            j.put("album", item.album);
            j.put("artist", item.artist);
            j.put("year", item.year);
            // Stored by enum name, which fromJson reads back with valueOf.
            j.put("type", item.type.name());
            a.put(j);
        }
        o.put("items", a);
        return o;
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        // Missing keys read back as null through optString's null default.
        p.setId(o.optString("id", null));
        p.name = o.optString("name", null);
        // valueOf throws IllegalArgumentException on an unknown name, and readPlaylist turns that
        // into an IOException.
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
        p.ownerClassName = o.optString("ownerClassName", null);
        p.description = o.optString("description", null);
        p.flags = o.optString("flags", null);
        p.options = o.optString("options", null);
        p.state = o.optString("state", null);
        JSONArray a = o.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            AudioItem item = new AudioItem(j.optString("title", null), j.optString("uri", null),
                    j.optString("description", null), AudioItem.TrackType.valueOf(j.getString("type")));
            item.album = j.optString("album", null);
            item.artist = j.optString("artist", null);
            item.year = j.optString("year", null);
            p.items.add(item);
        }
        JSONArray order = o.optJSONArray("order");
        if (order != null) {
            // The order is restored as saved, and playOrder reshuffles it if its length no longer
            // fits the items.
            p.order = new int[order.length()];
            for (int i = 0; i < p.order.length; i++) {
                p.order[i] = order.getInt(i);
            }
        }
        // Set last, after the items are added, so a saved index that is out of range becomes -1.
        p.setCurrentIndex(o.optInt("currentIndex", -1));
        return p;
    }

    /**
     * Builds a playlist from the four parallel arrays (files, titles, descriptions, track types).
     * A PLAYLIST entry is read as an M3U file and its entries become the tracks; cancel() may be
     * called from another thread while that runs, and stops it before the next entry or line.
     */
    public static class PlaylistBuilder {
        /**
         * progress moves from PENDING to RUNNING in addTracks, and to DONE when addTracks or build
         * ends.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        /**
         * Becomes the playlist id, and its folder locates bundled M3U files in expand.
         */
        public String path;
        public Playlist.LoadMode loadMode = LoadMode.AUTOMATIC;
        public Playlist.ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public Playlist.RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description, flags, options, state;

        private final Context context;
        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel and the progress checks may come from threads other than the one
         * building.
         */
        private volatile int progress = PENDING;
        private volatile boolean cancelled, failed;

        public PlaylistBuilder(Context c) {
            context = c;
        }

        public PlaylistBuilder(String id, String name) {
            // With no context, expand falls back to the application context for asset reads.
            context = null;
            path = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = c.getResources();
            return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        /**
         * titles, descriptions and types must each be at least as long as files, because entries
         * are read by the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            progress = RUNNING;
            try {
                // cancelled is checked before each entry, so a cancel keeps the items added so
                // far, but build then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expand(files[i], titles[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // A read failure after a cancel counts as cancellation, not failure; build returns
                // null either way.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                progress = DONE;
            }
            return this;
        }

        /**
         * Reads an M3U file, bundled (asset name under the folder) or remote (URL). Each entry line
         * becomes a track; "#EXTINF:seconds,title" before it gives its title (else the playlist
         * entry's) and its kind: a URL with seconds > 0 is a REMOTE file, any other URL a STREAM.
         * Entry paths are assets under the folder, or resolve against a remote playlist's URL.
         */
        private void expand(String file, String title, String description) throws IOException {
            boolean remote = isUrl(file);
            InputStream in;
            if (remote) {
                in = new URL(file).openStream();
            } else {
                // Assets are opened under the folder of the playlist id, or at the top of assets
                // when the id has none.
                String folder = folderOf(path);
                Context c = context != null ? context : AndromoApplication.getAppContext();
                in = c.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
            }
            // Reads the text as UTF-8 whatever charset the source declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line, entryTitle = null;
                boolean finite = false;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters, so substring(8) starts at the duration. For
                        // example, "#EXTINF:215,Song" gives seconds "215", title "Song" and finite
                        // true, while "#EXTINF:-1,Radio" gives finite false.
                        String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        try {
                            // A duration that is not a number counts as not finite.
                            finite = Double.parseDouble(seconds.trim()) > 0;
                        } catch (NumberFormatException e) {
                            finite = false;
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries of a remote playlist resolve against its URL, e.g.
                        // "a.mp3" in a list at .../dir/list.m3u becomes .../dir/a.mp3; entries of
                        // a local playlist are kept as written.
                        String uri = remote ? new URL(new URL(file), line).toString() : line;
                        // Non-URL entries become assets; a URL entry, even in a local playlist,
                        // becomes REMOTE or STREAM.
                        AudioItem.TrackType type = !isUrl(uri) ? AudioItem.TrackType.ASSET
                                : finite ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.STREAM;
                        items.add(new AudioItem(TextUtils.isEmpty(entryTitle) ? title : entryTitle,
                                uri, description, type));
                        // Each #EXTINF applies to the next entry only; both values are reset, so a
                        // bare entry takes the playlist entry's title and counts as a STREAM if it
                        // is a URL.
                        entryTitle = null;
                        finite = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private static boolean isUrl(String s) {
            return s.startsWith("http://") || s.startsWith("https://");
        }

        /** The new playlist, or null when building was cancelled or a playlist file could not be read. */
        public Playlist build() {
            // Marks DONE even when addTracks was never called, which gives an empty playlist.
            progress = DONE;
            return cancelled || failed ? null : new Playlist(this);
        }

        public boolean isPending() {
            return progress == PENDING;
        }

        public boolean isRunning() {
            return progress == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * A playlist and its save time as a JSON file in the app's private files:
     * {"timestamp": ms, "playlist": {...}}.
     */
    public static class PlaylistStorage {
        public enum StorageAction { NONE, CANCEL }

        /**
         * Setting CANCEL from another thread stops open at its next read; nothing in this class
         * resets it.
         */
        public volatile StorageAction action = StorageAction.NONE;
        /** Save time in epoch ms; set by open and save. */
        public long timestamp;

        /**
         * save serializes this playlist, so it needs a storage built with one; open and
         * readPlaylist do not use it.
         */
        private final Playlist playlist;
        /**
         * Set by a successful open, and readPlaylist parses from it.
         */
        private JSONObject content;
        private volatile boolean reading, writing, failed;

        public PlaylistStorage() {
            this(null);
        }

        public PlaylistStorage(Playlist p) {
            playlist = p;
        }

        /** Reads the file and its timestamp; stops early, leaving nothing read, when cancelled. */
        public void open(Context c, String filename) throws IOException {
            reading = true;
            try {
                InputStream in = c.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Checked before each read: a cancel stops copying and then skips parsing,
                    // leaving content and timestamp as they were.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    content = new JSONObject(bytes.toString("UTF-8"));
                    // A file without a numeric timestamp fails here with a JSONException, which is
                    // rethrown as an IOException with failed set.
                    timestamp = content.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                reading = false;
            }
        }

        public Playlist readPlaylist(Context c) throws IOException {
            if (content == null) {
                // open must succeed first; a cancelled or failed open leaves content null unless
                // an earlier open set it.
                throw new IOException("No playlist file open");
            }
            reading = true;
            try {
                // Parses the stored JSON again on each call, so every call returns a separate
                // Playlist.
                return fromJson(content.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                reading = false;
            }
        }

        public void save(Context c, String filename) throws IOException {
            writing = true;
            try {
                JSONObject o = new JSONObject();
                // The timestamp is taken before the file is written, so it marks when the save
                // began.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any existing file of that name.
                FileOutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                writing = false;
            }
        }

        public boolean isCancelled() {
            return action == StorageAction.CANCEL;
        }

        /**
         * Stays true after a failure; nothing here clears it.
         */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }
}
