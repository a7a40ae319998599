package com.mivorio.dev842139.app976894;

/**
 * Passes loaded data on to the audio screen for the item it was created with.
 */
final class ItemLoadCallback implements ShoutcastTask.LoadCallback
{
	final Audio536496 audio;
	final AudioItem item;
	
	ItemLoadCallback(Audio536496 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(DataResult data)
	{
		audio.onItemDataLoaded(item, data);
	}
	
	@Override
	public final void onError(String streamUrl, int errCode)
	{
    	// Only these error codes record the stream url; other errors are ignored.
    	if (errCode == ShoutcastTask.UNREACHABLE || errCode == ShoutcastTask.BAD_PAGE)
    		audio.lastErrorMessage = streamUrl;
	}
}
