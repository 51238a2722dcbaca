/*
 * Takes evenly spaced frames from a video between two times in milliseconds, saves each as a JPEG
 * in a cache directory and reports it. extractFrames opens a MediaMetadataRetriever and, for each
 * index, calls extractFrame and then deliverFrame, which posts the frame to a Handler and to a
 * listener. cancel sets a volatile flag that the loop reads before each frame, so another thread
 * can stop it.
 */
package com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.ThumbnailFrame;

public class ThumbnailExtractor {
    private volatile boolean cancelled;
    private Handler handler;
    Listener listener;

    public interface Listener {
        void onFrameExtracted(ThumbnailFrame frame);
    }

    public ThumbnailExtractor(int width, int height, Handler handler) {
        this.handler = handler;
    }

    /**
     * Converts milliseconds to microseconds for getFrameAtTime and returns null when no frame is
     * decoded, otherwise saveBitmap's result, which is empty on a failed write. The bitmap is
     * recycled once saved, since only the file is kept.
     */
    private String extractFrame(MediaMetadataRetriever mediaMetadataRetriever, long time, String cacheDir) {
        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(1000 * time, 2);
        if (bitmap != null) {
            String path = StorageUtils.saveBitmap(bitmap, cacheDir, System.currentTimeMillis() + "_" + time + ".jpeg");
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return path;
        }
        return null;
    }

    /**
     * Runs on the extracting thread: the Handler message (what 0, obj the frame) hands the frame
     * to the Handler's thread, while the listener is called directly. A null or empty path is
     * still delivered.
     */
    private void deliverFrame(String path, long time) {
        ThumbnailFrame frame = new ThumbnailFrame();
        frame.path = path;
        frame.time = time;
        if (this.handler != null) {
            Message msg = this.handler.obtainMessage(0);
            msg.obj = frame;
            this.handler.sendMessage(msg);
        }
        if (this.listener != null) {
            this.listener.onFrameExtracted(frame);
        }
    }

    public void extractFrames(Context context, String mMediaUrl, String cacheDir, long start, long end, int frames) {
        MediaMetadataRetriever mMediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(mMediaUrl);
            mMediaMetadataRetriever.setDataSource(context, uri);
            int count = frames - 1;
            // Example: start 0, end 10000, frames 5 gives count 4 and increment 2500, so times 0,
            // 2500, 5000, 7500 and, for the last index, 9200. With frames 1, count and increment
            // are 0 and the single frame is taken at end.
            long increment = count > 0 ? (end - start) / (long) count : 0;
            for (int i = 0; i < frames; i++) {
                // A cancel stops the loop before the next frame; a frame already being extracted
                // is still delivered.
                if (this.cancelled) {
                    break;
                }
                long time = (((long) i) * increment) + start;
                if (i == count) {
                    // The last frame is taken 800 ms before the end when frames are more than a second apart
                    if (increment > 1000) {
                        time = end - 800;
                        deliverFrame(extractFrame(mMediaMetadataRetriever, time, cacheDir), time);
                    } else {
                        time = end;
                        deliverFrame(extractFrame(mMediaMetadataRetriever, time, cacheDir), time);
                    }
                } else {
                    deliverFrame(extractFrame(mMediaMetadataRetriever, time, cacheDir), time);
                }
            }
        } finally {
            // Released in finally, so the retriever is freed after a cancel, an exception or a
            // failed setDataSource.
            try { mMediaMetadataRetriever.release(); } catch (java.io.IOException ignored) { }
        }
    }

    public void cancel() {
        this.cancelled = true;
    }
}
