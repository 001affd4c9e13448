/*
 * In-memory table of download-cache records keyed by source uri and kept in insertion order. It
 * serialises itself to one byte form, used both for Parcel transport and for the file
 * AudioCacheLoader reads and AudioCacheSaver writes. Unknown uris read as CacheItem.empty();
 * setStatus and setLocalPath create records on demand, while setProgress and setCached only change
 * existing ones, and state changes go to the optional listener after the lock is released.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by uri. All methods may be called from any thread. The listener is not
 * parcelled or saved.
 */
public class AudioCacheMap implements CacheRequest, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Guarded by this object's monitor; add runs only with the lock held or, in fromBytes, before
     * the map is shared.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Volatile rather than locked, so setStatus can read it after leaving its synchronized block.
     */
    private volatile CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The cache folder in the app's external files, or in its internal files without one. */
    @Override
    public String getDirectory() {
        final Context context = AndromoApplication.getAppContext();
        // Without an application context the directory is the empty string, and buildFilePath then
        // gives a path starting with the separator.
        if (context == null) return "";
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        return new File(dir, "audio_cache").getPath();
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(final String uri) {
        return getItem(uri).cached;
    }

    @Override
    public synchronized CacheItem.CacheItemState getStatus(final String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getFilePath(final String uri) {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getSource(final String filePath) {
        // Linear reverse lookup by local path: the first match in insertion order wins, and an
        // unknown path gives the empty string.
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(filePath)) return entry.getKey();
        }
        return "";
    }

    /** A file name unique to the uri that keeps the uri's last path segment (and so its extension). */
    @Override
    public String buildFilePath(final String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Long names keep their last 100 characters so the extension survives the cut.
        if (name.length() > 100) name = name.substring(name.length() - 100);
        // The uri's hash as eight hex digits comes first, so equal names from different uris get
        // different files unless the hashes collide; e.g. a hash of 255 gives
        // 000000ff_My_Song.mp3.
        return getDirectory() + File.separator + String.format("%08x_", uri.hashCode()) + name;
    }

    @Override
    public synchronized void setProgress(final String uri, final int progress) {
        final CacheItem item = items.get(uri);
        if (item != null) item.progress = progress;
    }

    @Override
    public void setItemProgress(final String uri, final int progress, final CacheItem.CacheItemState state) {
        // The steps take the lock separately; for a uri without a record the progress is ignored
        // and only the state is stored, because setStatus creates the record.
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    @Override
    public void setStatus(final String uri, final CacheItem.CacheItemState status) {
        synchronized (this) {
            add(uri).state = status;
        }
        // Read once into a local so a concurrent setListener(null) cannot slip in between check
        // and call; the callback runs without the lock.
        final CacheListener l = listener;
        if (l != null) l.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setLocalPath(final String uri, final String path) {
        add(uri).path = path;
    }

    @Override
    public synchronized void setCached(final String uri, final boolean cached) {
        final CacheItem item = items.get(uri);
        if (item != null) item.cached = cached;
    }

    private CacheItem add(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The records in the form AudioCacheSaver writes and AudioCacheLoader reads. */
    synchronized byte[] toBytes() throws IOException {
        // Layout: an int count, then for each record the uri, path, cached flag, state name and
        // progress, in the order fromBytes reads them; writeUTF limits each string to 65535
        // encoded bytes.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().cached);
            out.writeUTF(entry.getValue().state.name());
            out.writeInt(entry.getValue().progress);
        }
        out.flush();
        return bytes.toByteArray();
    }

    static AudioCacheMap fromBytes(final byte[] bytes) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        final AudioCacheMap map = new AudioCacheMap();
        // Reading stops after the counted records: a zero or negative count gives an empty map and
        // trailing bytes are ignored.
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = map.add(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            // valueOf needs the exact constant name, so a renamed CacheItemState makes older saved
            // data fail with IllegalArgumentException.
            item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        try {
            // The map travels as one byte array; an IOException from toBytes, such as a string too
            // long for writeUTF, becomes an IllegalStateException.
            dest.writeByteArray(toBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            try {
                return fromBytes(source.createByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
