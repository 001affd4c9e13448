/*
 * Runnable for an Audio112916 owner when track info cannot be fetched: it removes dialog 3 and
 * shows a long error toast.
 */
package com.pritetix.aghanirrailjazs;

import android.widget.Toast;

final class ShowTrackInfoFailedRunnable implements Runnable
{
	final Audio112916 owner;
	ShowTrackInfoFailedRunnable(Audio112916 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
