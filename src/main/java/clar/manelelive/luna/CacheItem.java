package clar.manelelive.luna;

/**
 * One entry of an AudioCacheMap: where a track is cached, its state and its saved position.
 */
public class CacheItem {

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** File name under AudioCacheMap.getDirectory(), or an absolute path; "" when none. */
	public String path = "";
	public Status status = Status.NONE;
	/** Set once the file at path has been downloaded; cleared when it is deleted or found missing. */
	public boolean overwrite;
	public int progress;

	public CacheItem() {
	}

	CacheItem(final CacheItem other) {
		this.path = other.path;
		this.status = other.status;
		this.overwrite = other.overwrite;
		this.progress = other.progress;
	}

	/** A new item with no path, status NONE, no flag and progress 0. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
