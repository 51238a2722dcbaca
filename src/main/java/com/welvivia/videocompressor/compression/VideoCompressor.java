package com.welvivia.videocompressor.compression;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes a video to an MP4 file on a background thread and reports on the main thread. No video
 * encoder is run: the audio and video tracks are remuxed as they are into the MP4 container, and
 * a file whose tracks cannot be remuxed is copied unchanged. The caller keeps whichever file is
 * smaller.
 */
public class VideoCompressor {

    public interface VideoCompressionListener {
        void onStart();

        /** percent runs from 0 to 100 */
        void onProgress(float percent);

        void onComplete();

        void onCancelled();
    }

    interface ProgressReporter {
        void report(float percent);
    }

    /**
     * maxWidth and forFeed choose the target size and quality of a re-encode, which this build
     * does not run. A source that cannot be read is reported through onCancelled.
     */
    public static void compress(final String srcPath, final String destPath, final int maxWidth, final boolean forFeed,
                                final VideoCompressionListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final ProgressReporter reporter = new ProgressReporter() {
            @Override
            public void report(final float percent) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onProgress(percent);
                    }
                });
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done;
                try {
                    remux(srcPath, destPath, reporter);
                    done = true;
                } catch (Exception e) {
                    new File(destPath).delete();
                    done = copy(srcPath, destPath, reporter);
                }
                final boolean completed = done;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) return;
                        if (completed) listener.onComplete();
                        else listener.onCancelled();
                    }
                });
            }
        }, "VideoCompressor").start();
    }

    static void remux(String srcPath, String destPath, ProgressReporter reporter) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] outTracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            long durationUs = 0;
            boolean anyTrack = false;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                outTracks[i] = -1;
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) continue;
                extractor.selectTrack(i);
                outTracks[i] = muxer.addTrack(format);
                anyTrack = true;
                if (format.containsKey(MediaFormat.KEY_DURATION))
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION))
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
            }
            if (!anyTrack) throw new IOException("no audio or video track in " + srcPath);

            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int lastPercent = -1;
            while (true) {
                int track = extractor.getSampleTrackIndex();
                if (track < 0) break;
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) break;
                info.presentationTimeUs = extractor.getSampleTime();
                // SAMPLE_FLAG_SYNC has the same value as BUFFER_FLAG_KEY_FRAME
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                if (outTracks[track] >= 0) muxer.writeSampleData(outTracks[track], buffer, info);
                if (durationUs > 0) {
                    int percent = (int) Math.min(100, info.presentationTimeUs * 100 / durationUs);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        reporter.report(percent);
                    }
                }
                extractor.advance();
            }
            muxer.stop();
            reporter.report(100);
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    static boolean copy(String srcPath, String destPath, ProgressReporter reporter) {
        File src = new File(srcPath);
        long total = src.length();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            int read, lastPercent = -1;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                int percent = total > 0 ? (int) (written * 100 / total) : 100;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    reporter.report(percent);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
