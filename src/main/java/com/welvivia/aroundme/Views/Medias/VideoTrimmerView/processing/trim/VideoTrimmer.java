package com.welvivia.aroundme.Views.Medias.VideoTrimmerView.processing.trim;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.nfc.FormatException;
import android.os.Handler;
import android.os.Looper;

import com.welvivia.aroundme.AroundApplication;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.util.FileProviderHelper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Cuts startMs..endMs out of a video without re-encoding: the samples are copied from a
 * MediaExtractor into an MP4 MediaMuxer, starting at the key frame at or before startMs.
 */
public class VideoTrimmer {

    public interface TrimCompletionListener {

        void onTrimCompleted(Uri uri);

        void onTrimFailed();
    }

    /**
     * The source is opened and its tracks are checked here, so a file that cannot be read throws
     * IOException and one without audio or video tracks throws FormatException. The samples are
     * then copied on a worker thread into a new file in the destination directory, and the
     * listener is told on the main thread, with the app's FileProvider uri of that file.
     */
    public static void trimToFile(File source, String destination, long startMs, long endMs,
                                  final TrimCompletionListener listener) throws IOException, FormatException {
        final MediaExtractor extractor = new MediaExtractor();
        final File output;
        final MediaMuxer muxer;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            output = new File(destination, com.welvivia.aroundme.util.MessageFormatter.createMediaFileName(3) + ".mp4");
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            extractor.release();
            throw e;
        }
        final int[] trackMap = new int[extractor.getTrackCount()];
        int maxInputSize = 1024 * 1024;
        boolean hasTracks = false;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            trackMap[i] = -1;
            if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) continue;
            extractor.selectTrack(i);
            try {
                trackMap[i] = muxer.addTrack(format);
            } catch (RuntimeException e) {
                extractor.release();
                muxer.release();
                output.delete();
                throw e;
            }
            hasTracks = true;
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                maxInputSize = Math.max(maxInputSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            if (mime.startsWith("video/") && format.containsKey("rotation-degrees"))
                muxer.setOrientationHint(format.getInteger("rotation-degrees"));
        }
        if (!hasTracks) {
            extractor.release();
            muxer.release();
            output.delete();
            throw new FormatException("No audio or video track in " + source);
        }
        final long startUs = startMs * 1000L;
        final long endUs = endMs * 1000L;
        final int bufferSize = maxInputSize;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    copySamples(extractor, muxer, trackMap, startUs, endUs, bufferSize);
                    done = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    extractor.release();
                    try {
                        muxer.release();
                    } catch (Exception e) {
                        done = false;
                    }
                }
                final boolean success = done;
                if (!success) output.delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) return;
                        if (success) listener.onTrimCompleted(FileProviderHelper.getUriForFile(AroundApplication.instance, output));
                        else listener.onTrimFailed();
                    }
                });
            }
        }).start();
    }

    /**
     * Times are shifted so the first copied sample starts at 0; samples after endUs are skipped.
     */
    private static void copySamples(MediaExtractor extractor, MediaMuxer muxer, int[] trackMap,
                                    long startUs, long endUs, int bufferSize) {
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long baseUs = -1;
        muxer.start();
        while (true) {
            info.offset = 0;
            info.size = extractor.readSampleData(buffer, 0);
            if (info.size < 0) break;
            long sampleTime = extractor.getSampleTime();
            // Tracks interleave loosely, so reading goes on a little past the end for the others.
            if (sampleTime > endUs + 2000000L) break;
            if (sampleTime <= endUs) {
                if (baseUs < 0) baseUs = sampleTime;
                info.presentationTimeUs = Math.max(0, sampleTime - baseUs);
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(trackMap[extractor.getSampleTrackIndex()], buffer, info);
            }
            extractor.advance();
        }
        muxer.stop();
    }
}
