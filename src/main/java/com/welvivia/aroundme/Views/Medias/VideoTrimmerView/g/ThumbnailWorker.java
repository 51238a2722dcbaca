/*
 * Runs one thumbnail extraction on its own thread, holding the arguments from construction until
 * run and passing cancellation to the extractor.
 */
package com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g;

import android.content.Context;
import android.os.Handler;

public class ThumbnailWorker extends Thread {
    private ThumbnailExtractor extractor;

    private Context context;
    private long startTime;
    private long endTime;
    private int frameCount;
    private String source;
    private String outputDir;

    public ThumbnailWorker(Context context, int width, int height, Handler handler,
                           String source, String outputDir, long startMs, long endMs, int count) {
        this.source = source;
        this.context = context;
        this.outputDir = outputDir;
        this.startTime = startMs;
        this.endTime = endMs;
        this.frameCount = count;
        this.extractor = new ThumbnailExtractor(width, height, handler);
    }

    /**
     * Cancellation is cooperative: extraction stops at the next frame boundary, and run returns
     * after the retriever is released.
     */
    public void cancel() {
        if (this.extractor != null) {
            this.extractor.cancel();
        }
    }

    @Override
    public void run() {
        // With no Runnable given, Thread.run does nothing here; the extraction then runs
        // synchronously on this thread.
        super.run();
        this.extractor.extractFrames(this.context, this.source, this.outputDir, this.startTime, this.endTime, this.frameCount);
    }
}
