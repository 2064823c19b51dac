package clar.manelelive.luna;

import android.widget.Toast;

final class Audio54331$19 implements Runnable
{
	final Audio54331 outer;

	Audio54331$19(final Audio54331 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dismiss progress dialog 3 first, so the toast does not sit behind it.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
