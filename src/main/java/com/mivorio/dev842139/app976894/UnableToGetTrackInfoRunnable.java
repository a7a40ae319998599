/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the activity
 * as the toast's context.
 */
package com.mivorio.dev842139.app976894;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio536496 audio;
	
	UnableToGetTrackInfoRunnable(Audio536496 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
