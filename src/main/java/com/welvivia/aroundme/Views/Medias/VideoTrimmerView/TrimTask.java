/*
 * Runnable that carries one trim request (source path, media type, start and end in ms, listener)
 * and is posted to the main looper by VideoTrimmerView.trimVideo. When run, it asks MediaUtils to
 * copy the source URI into the public-feed send directory. TrimTaskCallback then reads this task's
 * fields once that copy exists and performs the actual cut.
 */
package com.welvivia.aroundme.Views.Medias.VideoTrimmerView;

import android.app.Activity;
import android.net.Uri;

import com.welvivia.aroundme.Views.Medias.MediaDownloadHelper;
import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.processing.trim.VideoTrimmer;
import com.welvivia.aroundme.data.MediaUtils;

final class TrimTask implements Runnable {

    final Activity activity;
    final String path;
    final MediaDownloadHelper.MediaType mediaType;
    final long startMs;
    final long endMs;
    final VideoTrimmer.TrimCompletionListener listener;

    TrimTask(Activity activity, String path, MediaDownloadHelper.MediaType mediaType, long startMs, long endMs, VideoTrimmer.TrimCompletionListener listener) {
        this.activity = activity;
        this.path = path;
        this.mediaType = mediaType;
        this.startMs = startMs;
        this.endMs = endMs;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The callback keeps a reference to this task, so the trim bounds and listener given to
        // the constructor are the ones used after the copy finishes.
        MediaUtils.saveUriToDirectory(activity, Uri.parse(path), MediaUtils.MediaDirType.PUBLIC_FEED_SEND_DIR, 3, new TrimTaskCallback(this));
    }
}
