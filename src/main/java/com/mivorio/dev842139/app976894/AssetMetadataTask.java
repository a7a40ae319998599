package com.mivorio.dev842139.app976894;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets. The result is DataResult.empty() with the
 * track (title, artist, album, year) as read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected DataResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            item = readItem("", retriever, AudioItem.MediaType.ASSET);
            return DataResult.empty();
        }
        catch (RuntimeException e) {
            // Not a file the retriever can read.
            return null;
        }
        finally {
            release(retriever);
            try {
                file.close();
            }
            catch (IOException e) {
                // nothing to do
            }
        }
    }
}
