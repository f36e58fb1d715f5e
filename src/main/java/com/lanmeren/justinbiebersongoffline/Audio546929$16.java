package com.lanmeren.justinbiebersongoffline;

/**
 * Playlist callback bound to one item; results are handed to the owner with that item.
 */
final class Audio546929$16 implements PlaylistRequest.PlaylistListener
{
	final Audio546929 owner;
	final AudioItem item;

	Audio546929$16(Audio546929 audio, AudioItem i) {
		owner = audio;
		item = i;
	}

	@Override
	public final void onResult(PlaylistResult pr) {
		Audio546929.access$3200(owner, item, pr);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 store the message on the owner; -2 and every other code are
		// dropped.
		switch (i) {
			case -3: /* fall through */
			case -1:
				break;

			case -2: /* fall through */
			default:
				return;
		}

		owner.errorMessage = s;
	}
}
