/*
 * Receives a track-info lookup result for one item, removes the progress dialog, drops the
 * finished task, and copies the item's title and description plus the result's artist, album and
 * year into the outer activity before showing the track-info dialog. A null result leaves those
 * three fields empty rather than null.
 */
package clar.manelelive.luna;

final class Audio54331_TrackInfoListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio54331 outer;

	Audio54331_TrackInfoListener(final Audio54331 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(Audio54331.DIALOG_GETTING_TRACK_INFO);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		// Must be set before showDialog(DIALOG_TRACK_INFO) so the dialog is built in track-info mode.
		this.outer.showingTrackInfo = true;
		this.outer.pendingTrackInfoItem = null;
		this.outer.showDialog(Audio54331.DIALOG_TRACK_INFO);
	}
}
