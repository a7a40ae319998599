/*
 * Runnable that removes dialog 3 from its Audio536519 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class Audio536519_TrackInfoErrorRunnable
	implements Runnable
{

	Audio536519_TrackInfoErrorRunnable(Audio536519 parent)
	{
		audio = parent;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final private Audio536519 audio;
}
