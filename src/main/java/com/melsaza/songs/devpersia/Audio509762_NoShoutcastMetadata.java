/*
 * Dismisses dialog 3 and opens dialog 2 with only the item's title and description. Artist, album,
 * year and the shoutcast text are all cleared to empty strings. Unlike the tag callback, it resets
 * the scroll before the fields are filled.
 */
package com.melsaza.songs.devpersia;

final class Audio509762_NoShoutcastMetadata implements Runnable {
	final Audio509762 owner;
	final AudioItem item;

	Audio509762_NoShoutcastMetadata(Audio509762 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio509762.clearPendingTrackItem(owner);
		Audio509762.resetTrackInfoScroll(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio509762.clearTrackInfoTask(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
