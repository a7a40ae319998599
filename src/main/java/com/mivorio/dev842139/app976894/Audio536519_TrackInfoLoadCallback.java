package com.mivorio.dev842139.app976894;

final class Audio536519_TrackInfoLoadCallback implements ShoutcastTask.LoadCallback {
	
	/**
	 * Captures the activity and the item whose info was requested.
	 */
	Audio536519_TrackInfoLoadCallback(Audio536519 parent, AudioItem audioItem)  {
		audio = parent;
		item = audioItem;
	}
	
	@Override
	public final void onResult(DataResult res) {
		audio.showTrackInfo(item, res);
	}
	
	@Override
	public final void onError(String streamUrl, int code) {
		// Only these codes keep the stream url; other errors are ignored.
		if (code == ShoutcastTask.UNREACHABLE || code == ShoutcastTask.BAD_PAGE)
			audio.lastBadHtml = streamUrl;
	}
	
	private final Audio536519 audio;	 /* synthetic field */
	private final AudioItem item;	 /* synthetic field */
}
