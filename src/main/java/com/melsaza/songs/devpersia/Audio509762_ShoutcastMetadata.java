/*
 * Receives the result of a track info request. Received info goes to the owner's showTrackInfo
 * along with the item.
 */
package com.melsaza.songs.devpersia;

final class Audio509762_ShoutcastMetadata implements TrackInfoRequest.Callback {
	final Audio509762 owner;
	final AudioItem item;

	Audio509762_ShoutcastMetadata(Audio509762 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String content, int errorCode) {
		// Only error codes -3 and -1 keep the response content in lastBadHtml. Other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = content;
		}
	}
}
