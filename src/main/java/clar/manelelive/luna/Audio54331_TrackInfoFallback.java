/*
 * Fills the outer activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast left blank, clears the pending task and item, and swaps the progress dialog for the
 * track-info dialog.
 */
package clar.manelelive.luna;

final class Audio54331_TrackInfoFallback implements Runnable
{
	final AudioItem item;
	final Audio54331 outer;

	Audio54331_TrackInfoFallback(final Audio54331 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio54331.DIALOG_GETTING_TRACK_INFO);
		this.outer.trackInfoTask = null;
		this.outer.pendingTrackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio54331.DIALOG_TRACK_INFO);
	}
}
