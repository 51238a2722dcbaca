/*
 * Opens a media source from a URI string with MediaMetadataRetriever and reads its duration as
 * text, while release frees the retriever.
 */
package com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

public class MetadataReader {

    private MediaMetadataRetriever retriever;

    public MetadataReader(Context context, String mVideoPath) {
        retriever = new MediaMetadataRetriever();
        try {
            // If setDataSource throws, the retriever is released before the exception is rethrown,
            // so a failed constructor leaves nothing open.
            retriever.setDataSource(context, Uri.parse(mVideoPath));
        } catch (RuntimeException e) {
            release();
            throw e;
        }
    }

    public String getDuration() {
        String duration = this.retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (!TextUtils.isEmpty(duration)) {
            // The parsed value is discarded, but parsing throws NumberFormatException for
            // non-numeric text, so only null, empty or numeric millisecond text is returned.
            Long.valueOf(duration).longValue();
        }
        return duration;
    }

    public void release() {
        MediaMetadataRetriever mediaMetadataRetriever = this.retriever;
        if (mediaMetadataRetriever != null) {
            try { mediaMetadataRetriever.release(); } catch (java.io.IOException ignored) { }
        }
    }
}
