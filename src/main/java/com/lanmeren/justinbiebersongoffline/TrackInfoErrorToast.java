package com.lanmeren.justinbiebersongoffline;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class TrackInfoErrorToast implements Runnable
{
	final Audio546929 owner;

	TrackInfoErrorToast(Audio546929 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog shown while the track info is fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
