/*
 * Each intent runs one save on the worker thread. The service goes into the foreground for the
 * write and leaves it in the finally block whatever happens, then reports one outcome word
 * appended to the broadcast action.
 */
package clar.manelelive.luna;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, in the
 * foreground, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheFileService {

	private static final String BROADCAST = "clar.manelelive.luna.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String outcome;
		this.startInForeground(R.id.audio_cache_saver_notification, R.string.audio_cache_saving);
		try {
			final AudioCacheMap map = AudioCacheService.getMap(filename);
			// When nothing is registered under the name, nothing is written and ERROR is reported.
			if (map == null) {
				outcome = "ERROR";
			} else if (this.cancelled || !this.writeMap(filename, map)) {
				outcome = "CANCELLED";
			} else {
				outcome = "SAVED";
			}
		} catch (final IOException ex) {
			ex.printStackTrace();
			outcome = "ERROR";
		} finally {
			this.stopInForeground();
		}
		final Intent broadcast = result(BROADCAST + outcome);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		this.send(broadcast);
	}
}
