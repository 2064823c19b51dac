package clar.manelelive.luna;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Common part of the services that load, save and update audio cache map files: reading and
 * writing a map file in the app's files folder, running in the foreground, and local broadcasts.
 * Stopping the service while it works (onDestroy) marks the job cancelled.
 */
public abstract class AudioCacheFileService extends IntentService {

	static final String EXTRA = "clar.manelelive.luna.extra.";

	private static final String CHANNEL_ID = "audio_cache";

	protected volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	protected AudioCacheFileService(final String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}

	/** Reads the map stored in the file; FileNotFoundException when there is no such file. */
	AudioCacheMap readMap(final String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(this.openFileInput(filename)))) {
			return AudioCacheMap.read(in);
		}
	}

	/**
	 * Writes the map to a temporary file that then replaces the file. Returns false, leaving the
	 * file as it was, when the service was stopped meanwhile.
	 */
	boolean writeMap(final String filename, final AudioCacheMap map) throws IOException {
		final String tempName = filename + ".tmp";
		final File tempFile = this.getFileStreamPath(tempName);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(tempName, MODE_PRIVATE)))) {
			map.write(out);
		} catch (final IOException ex) {
			tempFile.delete();
			throw ex;
		}
		if (this.cancelled) {
			tempFile.delete();
			return false;
		}
		if (!tempFile.renameTo(this.getFileStreamPath(filename))) {
			tempFile.delete();
			throw new IOException("Unable to replace " + filename);
		}
		return true;
	}

	/** Runs the service in the foreground with a small notification on the "audio_cache" channel. */
	void startInForeground(final int notificationId, final int textResId) {
		final NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
			final NotificationChannel channel = new NotificationChannel(
				  CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW
			);
			channel.setShowBadge(false);
			manager.createNotificationChannel(channel);
		}
		final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
			  .setContentTitle(this.getString(textResId))
			  .setSmallIcon(android.R.drawable.stat_notify_sync)
			  .setCategory(Notification.CATEGORY_SERVICE)
			  .setOngoing(true)
			  .setShowWhen(false)
			  .build();
		this.startForeground(notificationId, notification);
	}

	void stopInForeground() {
		this.stopForeground(true);
	}

	/** A local broadcast intent for the action, in category DEFAULT. */
	static Intent result(final String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	void send(final Intent intent) {
		this.broadcastManager.sendBroadcast(intent);
	}
}
