package clar.manelelive.luna;

/**
 * Receives the progress and status of cache entries, keyed by their URI.
 */
public interface ProgressTracker {

	void setProgress(String key, int value);

	void setStatus(String key, CacheItem.Status value);

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
