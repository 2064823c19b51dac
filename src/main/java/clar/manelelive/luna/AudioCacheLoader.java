/*
 * Each intent is handled on the service's worker thread and yields a single outcome word, which is
 * appended to the broadcast action. MERGE_AND_DELETE is not used here; it is only echoed back to
 * the receiver.
 */
package clar.manelelive.luna;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map stored in FILENAME, registers it with AudioCacheService under that name and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheFileService {

	private static final String BROADCAST = "clar.manelelive.luna.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false);
		String outcome;
		// A missing or empty name skips the read entirely and reports ERROR.
		if (filename == null || filename.length() == 0) {
			outcome = "ERROR";
		} else {
			try {
				final AudioCacheMap map = this.readMap(filename);
				// Checked after the read so that a service stopped during the read does not
				// register the map.
				if (this.cancelled) {
					outcome = "CANCELLED";
				} else {
					AudioCacheService.registerMap(filename, map);
					outcome = "LOADED";
				}
			} catch (final FileNotFoundException ex) {
				// A missing file gets its own outcome, separate from other read errors.
				outcome = "FILE_NOT_FOUND";
			} catch (final IOException ex) {
				ex.printStackTrace();
				outcome = "ERROR";
			}
		}
		final Intent broadcast = result(BROADCAST + outcome);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", mergeAndDelete);
		this.send(broadcast);
	}
}
