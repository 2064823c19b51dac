package clar.manelelive.luna;

import android.widget.Toast;

final class Audio54331_TrackInfoUnavailable implements Runnable
{
	final Audio54331 outer;

	Audio54331_TrackInfoUnavailable(final Audio54331 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dismiss the progress dialog first, so the toast does not sit behind it.
		this.outer.removeDialog(Audio54331.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
