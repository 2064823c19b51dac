package clar.manelelive.luna;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thread safe map from a track URI (the key) to its CacheItem. Stored paths are file names under
 * getDirectory() (or absolute paths). Status changes are reported to statusListener, and a cached
 * file that a new path replaces is deleted and reported to deleteListener.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int FILE_VERSION = 1;

	public volatile ProgressTracker.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(final String key) {
		return this.items.containsKey(key);
	}

	/** True when the map knows the key: it has an entry, whatever its status. */
	public synchronized boolean isCachedKey(final String key) {
		return this.items.containsKey(key);
	}

	/** The stored item, or CacheItem.empty() when the key has none. */
	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(final String key) {
		final CacheItem item = this.items.get(key);
		return item != null ? item.status : CacheItem.Status.NONE;
	}

	/** Sets the status, adding the entry if needed; statusListener hears of a change. */
	public void setStatus(final String key, final CacheItem.Status status) {
		final CacheItem.Status old;
		synchronized (this) {
			final CacheItem item = this.obtain(key);
			old = item.status;
			item.status = status;
		}
		if (old != status) {
			this.notifyStatus(key, status);
		}
	}

	/** Sets the downloaded (overwrite) flag, adding the entry if needed. */
	public synchronized void setFlag(final String key, final boolean flag) {
		this.obtain(key).overwrite = flag;
	}

	public synchronized void setProgress(final String key, final int progress) {
		this.obtain(key).progress = progress;
	}

	/**
	 * Stores a path for the key. If it names another file than the one stored before and that
	 * file exists, the old file is deleted and deleteListener is told the outcome.
	 */
	public void setPath(final String key, final String path) {
		final String old;
		synchronized (this) {
			final CacheItem item = this.obtain(key);
			old = item.path;
			item.path = path;
		}
		if (old == null || old.length() == 0) {
			return;
		}
		final File oldFile = this.toFile(old);
		if (oldFile.exists() && !oldFile.getAbsolutePath().equals(this.toFile(path).getAbsolutePath())) {
			final String oldPath = oldFile.getAbsolutePath();
			new FileDeleteTask(success -> {
				final DeleteListener listener = AudioCacheMap.this.deleteListener;
				if (listener != null) {
					listener.onDelete(key, oldPath, success);
				}
			}).execute(oldPath);
		}
	}

	/**
	 * Absolute path of the file stored for the key, or "" when there is none.
	 */
	public String resolvePath(final String key) {
		final String path;
		synchronized (this) {
			final CacheItem item = this.items.get(key);
			path = item != null ? item.path : null;
		}
		return path == null || path.length() == 0 ? "" : this.toFile(path).getAbsolutePath();
	}

	/**
	 * A new file name under getDirectory(), made from the last segment of the key's URL, that
	 * neither an entry nor a file there uses yet ("song.mp3", then "song-1.mp3", ...).
	 */
	public synchronized String generatePath(final String key) {
		String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
		name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
		if (name.length() == 0) {
			name = "audio";
		}
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		final Set<String> used = new HashSet<>();
		for (final CacheItem item : this.items.values()) {
			if (item.path != null && item.path.length() > 0) {
				used.add(this.toFile(item.path).getAbsolutePath());
			}
		}
		String candidate = name;
		for (int n = 1; used.contains(this.toFile(candidate).getAbsolutePath()) || this.toFile(candidate).exists(); ++n) {
			candidate = base + "-" + n + extension;
		}
		return candidate;
	}

	/** The cache folder: the public music folder's "clar.manelelive.luna" sub-folder. */
	public String getDirectory() {
		return new File(
			  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "clar.manelelive.luna"
		).getAbsolutePath();
	}

	/**
	 * Takes in the other map's entries that this one lacks, and the downloaded flags (with their
	 * path and status) of entries this one has not downloaded.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		final Map<String, CacheItem> theirs = other.snapshot();
		final List<String> changedKeys = new ArrayList<>();
		final List<CacheItem.Status> changedStatuses = new ArrayList<>();
		synchronized (this) {
			for (final Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
				final CacheItem their = entry.getValue();
				CacheItem mine = this.items.get(entry.getKey());
				final CacheItem.Status old;
				if (mine == null) {
					old = CacheItem.Status.NONE;
					this.items.put(entry.getKey(), their);
					mine = their;
				} else if (their.overwrite && !mine.overwrite) {
					old = mine.status;
					mine.overwrite = true;
					mine.path = their.path;
					mine.status = their.status;
				} else {
					continue;
				}
				if (old != mine.status) {
					changedKeys.add(entry.getKey());
					changedStatuses.add(mine.status);
				}
			}
		}
		for (int i = 0; i < changedKeys.size(); ++i) {
			this.notifyStatus(changedKeys.get(i), changedStatuses.get(i));
		}
	}

	public void write(final DataOutputStream out) throws IOException {
		final Map<String, CacheItem> entries = this.snapshot();
		out.writeInt(FILE_VERSION);
		out.writeInt(entries.size());
		for (final Map.Entry<String, CacheItem> entry : entries.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path != null ? item.path : "");
			out.writeUTF(item.status.name());
			out.writeBoolean(item.overwrite);
			out.writeInt(item.progress);
		}
	}

	/** Reads a map written by write(); it has no listeners. */
	public static AudioCacheMap read(final DataInputStream in) throws IOException {
		final int version = in.readInt();
		if (version != FILE_VERSION) {
			throw new IOException("Unknown audio cache file version " + version);
		}
		final AudioCacheMap map = new AudioCacheMap(null);
		final int count = in.readInt();
		for (int i = 0; i < count; ++i) {
			final String key = in.readUTF();
			final CacheItem item = new CacheItem();
			item.path = in.readUTF();
			final String status = in.readUTF();
			try {
				item.status = CacheItem.Status.valueOf(status);
			} catch (final IllegalArgumentException ex) {
				throw new IOException("Unknown cache status " + status);
			}
			item.overwrite = in.readBoolean();
			item.progress = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}

	/** Copies of all entries, taken under the lock. */
	private synchronized Map<String, CacheItem> snapshot() {
		final Map<String, CacheItem> copy = new LinkedHashMap<>();
		for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			copy.put(entry.getKey(), new CacheItem(entry.getValue()));
		}
		return copy;
	}

	/** The entry for the key, added when missing. Called with the lock held. */
	private CacheItem obtain(final String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	private File toFile(final String path) {
		final File file = new File(path);
		return file.isAbsolute() ? file : new File(this.getDirectory(), path);
	}

	private void notifyStatus(final String key, final CacheItem.Status status) {
		final ProgressTracker.StatusListener listener = this.statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}
}
