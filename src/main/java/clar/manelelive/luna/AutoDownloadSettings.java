package clar.manelelive.luna;

/**
 * The setting that gates downloading into (and deleting from) the audio cache. On unless turned off.
 */
public final class AutoDownloadSettings {

	private static volatile boolean enabled = true;

	private AutoDownloadSettings() {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(final boolean value) {
		enabled = value;
	}
}
