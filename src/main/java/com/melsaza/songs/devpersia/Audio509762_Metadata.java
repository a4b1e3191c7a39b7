/*
 * Receives the tags read for one audio item and shows them in the owner's track info dialog. It
 * dismisses dialog 3 and fills the owner's fields, using the item for title and description and
 * the tags for artist, album and year. It then opens dialog 2 once every field is assigned.
 */
package com.melsaza.songs.devpersia;

final class Audio509762_Metadata implements TrackTagsListener {
	final Audio509762 owner;
	final AudioItem item;

	Audio509762_Metadata(Audio509762 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTagsRead(TrackTags trackInfo) {
		owner.removeDialog(3);
		Audio509762.clearPendingTrackItem(owner);

		owner.trackInfoTitle = item.title;
		// Null tags give empty strings rather than nulls for the three tag fields.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio509762.clearTrackInfoTask(owner);
		// All fields are assigned before this flag and showDialog(2).
		owner.showingTrackInfo = true;
		Audio509762.resetTrackInfoScroll(owner);
		owner.showDialog(2);
	}
}
