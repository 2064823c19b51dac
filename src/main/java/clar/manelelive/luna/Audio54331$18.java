package clar.manelelive.luna;

/**
 * Fallback when no track info can be fetched. It shows the same dialog with only the item's title
 * and description.
 */
final class Audio54331$18 implements Runnable
{
	final AudioItem item;
	final Audio54331 outer;

	Audio54331$18(final Audio54331 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio54331.access$4900(this.outer);
		Audio54331.access$5200(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// Blank every lookup field so nothing carries over from the previous item.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio54331.access$4700(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
