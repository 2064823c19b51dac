/*
 * Runs as an IntentService, so download requests are handled one at a time on a worker thread in
 * the order they arrive, while onStartCommand runs on the main thread before each intent is
 * queued. The two threads share only cancelTimes: onStartCommand records cancel times, and
 * isCancelled reads them before a download starts and after every chunk copied. Every broadcast is
 * local and carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so receivers can
 * match it to the request that caused it.
 */
package clar.manelelive.luna;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, through a temporary file
 * that is renamed on success. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR.
 * The CANCEL action is handled at once in onStartCommand: it cancels every download of its URI
 * that was requested (TIMESTAMP) no later than the cancel, whether running or still queued.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "clar.manelelive.luna.FileDownloader.action.CANCEL";

	private static final String BROADCAST = "clar.manelelive.luna.FileDownloader.broadcast.";
	private static final String EXTRA = "clar.manelelive.luna.extra.";
	private static final int TIMEOUT_MILLISECS = 30000;
	/**
	 * Progress is throttled to at most one broadcast per 250 ms of uptime, plus one at the start
	 * and one at the end of the copy.
	 */
	private static final long PROGRESS_INTERVAL_MILLISECS = 250;

	/** Latest cancel time per URI. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/**
	 * Set in onCreate, which runs before any intent is delivered, so send can always use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The CANCEL intent is still queued behind the running download and ignored there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null) {
				// A cancel without TIMESTAMP uses the current time, so it covers every request for
				// the URI stamped up to that moment.
				final long time = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
				final Long previous = this.cancelTimes.get(fromUri);
				// Only a later time replaces the stored one: with 2000 stored, a cancel stamped
				// 1500 changes nothing, and a download stamped 1800 stays cancelled.
				if (previous == null || previous < time) {
					this.cancelTimes.put(fromUri, time);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Cancel intents are queued by super.onStartCommand too and reach this method, but they
		// were already applied there.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// A request without TIMESTAMP gets 0, so any cancel recorded for its URI with a
		// non-negative time covers it.
		final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);

		if (this.isCancelled(fromUri, timestamp)) {
			this.send(this.result("CANCELLED", intent));
			return;
		}
		this.send(this.result("DOWNLOADING", intent));

		final File toFile = new File(toPath);
		// An existing file is reported as DOWNLOADED without any network access unless OVERWRITE
		// is true; DOWNLOADING has already been sent either way.
		if (toFile.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			this.send(this.downloaded(intent));
			return;
		}
		final File parent = toFile.getAbsoluteFile().getParentFile();
		// The result of mkdirs is ignored; if the directory is missing, opening the temporary file
		// throws an IOException and the outcome is ERROR.
		parent.mkdirs();
		final File tempFile = new File(parent, partName(toFile.getName()));

		String outcome;
		String errorMessage = null;
		HttpURLConnection connection = null;
		try {
			final URLConnection urlConnection = new URL(fromUri).openConnection();
			if (!(urlConnection instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP address: " + fromUri);
			}
			connection = (HttpURLConnection) urlConnection;
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Any other code, 206 or 304 included, ends as ERROR.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			final String mimeType = mimeType(connection.getContentType());
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Entries must be lower case and without parameters, since they are compared with the
			// normalised type; a match ends as ERROR before the body is read.
			if (mimeType != null && unacceptable != null && unacceptable.contains(mimeType)) {
				outcome = "ERROR";
				errorMessage = this.getString(R.string.download_error_unacceptable_type, fromUri, mimeType);
			} else if (!this.copy(connection, tempFile, intent, timestamp)) {
				outcome = "CANCELLED";
			} else if (!tempFile.renameTo(toFile)) {
				throw new IOException("Unable to rename " + tempFile + " to " + toFile);
			} else {
				outcome = "DOWNLOADED";
			}
		} catch (final IOException ex) {
			// Only the unacceptable-type case sets an ERROR_MESSAGE; I/O failures are broadcast
			// without one.
			ex.printStackTrace();
			outcome = "ERROR";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// The temporary file is removed after CANCELLED or ERROR, while toFile is only ever
		// written by the rename, so an existing file survives a failed overwrite.
		if (!"DOWNLOADED".equals(outcome)) {
			tempFile.delete();
		}

		if ("DOWNLOADED".equals(outcome)) {
			this.send(this.downloaded(intent));
		} else {
			final Intent broadcast = this.result(outcome, intent);
			if (errorMessage != null) {
				broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
			}
			this.send(broadcast);
		}
	}

	/** Copies the response body to the file with PROGRESS broadcasts; false when cancelled. */
	private boolean copy(final HttpURLConnection connection, final File file, final Intent request,
						 final long timestamp) throws IOException {
		final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		// getContentLength returns -1 when the length is unknown; 0 then stands for an unknown
		// total.
		final long totalBytes = Math.max(connection.getContentLength(), 0);
		long progressBytes = 0;
		long lastProgress = SystemClock.uptimeMillis();
		this.sendProgress(request, 0, totalBytes);
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[16 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Checked after each read of up to 16 KiB, so a cancel takes effect within one
				// chunk; the bytes just read are dropped, and returning closes both streams.
				if (this.isCancelled(fromUri, timestamp)) {
					return false;
				}
				out.write(buffer, 0, count);
				progressBytes += count;
				final long now = SystemClock.uptimeMillis();
				if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
					lastProgress = now;
					this.sendProgress(request, progressBytes, totalBytes);
				}
			}
		}
		// With an unknown total, the final broadcast reports the bytes read as the total, e.g.
		// 500000 of 500000, so receivers see completion.
		this.sendProgress(request, progressBytes, totalBytes > 0 ? totalBytes : progressBytes);
		return true;
	}

	private boolean isCancelled(final String fromUri, final long timestamp) {
		final Long cancelTime = fromUri != null ? this.cancelTimes.get(fromUri) : null;
		// A request stamped exactly at the cancel time is cancelled; one stamped later, e.g. 2001
		// against 2000, runs, so a new request after a cancel is not blocked.
		return cancelTime != null && timestamp <= cancelTime;
	}

	/** "song.mp3" gives "song.part.mp3", so the temporary file keeps the audio extension. */
	private static String partName(final String name) {
		final int dot = name.lastIndexOf('.');
		// dot > 0 leaves a leading dot alone: ".hidden" gives ".hidden.part" and "track" gives
		// "track.part".
		return dot > 0 ? name.substring(0, dot) + ".part" + name.substring(dot) : name + ".part";
	}

	/** "Text/HTML; charset=utf-8" gives "text/html". */
	private static String mimeType(final String contentType) {
		if (contentType == null) {
			return null;
		}
		final int semicolon = contentType.indexOf(';');
		// Locale.US keeps the lower-casing independent of the device's language settings.
		return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
	}

	private Intent result(final String event, final Intent request) {
		final Intent intent = new Intent(BROADCAST + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		// Passed through unchanged from the request; a missing extra is copied as null.
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private Intent downloaded(final Intent request) {
		final Intent intent = this.result("DOWNLOADED", request);
		// AUTOPLAY defaults to false, and AUTOPLAY_INTENT is added only when the request carried
		// one.
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		final PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		if (autoplayIntent != null) {
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		return intent;
	}

	private void sendProgress(final Intent request, final long progressBytes, final long totalBytes) {
		final Intent intent = this.result("PROGRESS", request);
		intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
		intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
		this.send(intent);
	}

	private void send(final Intent intent) {
		this.broadcastManager.sendBroadcast(intent);
	}
}
