package clar.manelelive.luna;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in that file, else a new one) and writes that file, in the
 * foreground. Broadcasts SAVED, CANCELLED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

	static final String ACTION_SET_DOWNLOADED = "clar.manelelive.luna.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "clar.manelelive.luna.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		final String path = intent.getStringExtra(EXTRA + "PATH");
		String outcome;
		this.startInForeground(R.id.audio_cache_updater_notification, R.string.audio_cache_updating);
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				try {
					map = this.readMap(filename);
				} catch (final FileNotFoundException ex) {
					map = new AudioCacheMap(null);
				}
			}
			if (this.cancelled) {
				outcome = "CANCELLED";
			} else {
				map.setFlag(key, true);
				map.setPath(key, path);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				outcome = this.writeMap(filename, map) ? "SAVED" : "CANCELLED";
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
			outcome = "ERROR";
		} finally {
			this.stopInForeground();
		}
		final Intent broadcast = result(BROADCAST + outcome);
		broadcast.putExtra(EXTRA + "KEY", key);
		broadcast.putExtra(EXTRA + "PATH", path);
		broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		if (autoplayIntent != null) {
			broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		this.send(broadcast);
	}
}
