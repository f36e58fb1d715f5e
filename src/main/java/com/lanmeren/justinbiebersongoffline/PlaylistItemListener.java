/*
 * Receives the outcome of a playlist request for one item: a result is passed to
 * Audio546929.playFirstEntry, and an error message is stored on the owner only for codes -1 and
 * -3, while every other code is dropped.
 */
package com.lanmeren.justinbiebersongoffline;

final class PlaylistItemListener implements PlaylistRequest.PlaylistListener
{
	final Audio546929 owner;
	final AudioItem item;

	PlaylistItemListener(Audio546929 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		Audio546929.playFirstEntry(owner, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
			case -3: /* fall through */
			case -1:
				break;

			case -2: /* fall through */
			default:
				return;
		}

		owner.errorMessage = message;
	}
}
