/*
 * Turns the result of TrimTask's copy step into a trim. On success it resolves the copied URI to a
 * file path, gets the upload directory for the task's media type from MediaUtils, and passes both,
 * with the task's start, end and listener, to VideoTrimmer.trimToFile. Each failure path, whether
 * a copy failure or an exception while trimming, calls onTrimFailed when a listener is set. A copy
 * flagged as temporary is scheduled for deletion whatever the outcome.
 */
package com.welvivia.aroundme.Views.Medias.VideoTrimmerView;

import android.net.Uri;
import android.nfc.FormatException;
import android.widget.Toast;

import com.welvivia.aroundme.Views.Medias.VideoTrimmerView.processing.trim.VideoTrimmer;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.MediaUtils;

import java.io.File;
import java.io.IOException;

class TrimTaskCallback implements MediaUtils.MediaSaveCallback {
    final TrimTask trimTask;

    TrimTaskCallback(TrimTask trimTask) {
        this.trimTask = trimTask;
    }

    @Override
    public void onSaved(Uri uri, boolean temp) {
        try {
            String sourcePath = MediaUtils.getFilePath(trimTask.activity, uri);
            File source = new File(sourcePath);
            String destination = MediaUtils.getUploadDir(trimTask.activity, trimTask.mediaType, true, 3);
            VideoTrimmer.trimToFile(source, destination, trimTask.startMs, trimTask.endMs, trimTask.listener);
        }

        catch (IOException e) {
            if (trimTask.listener != null)
                trimTask.listener.onTrimFailed();
            Toast.makeText(trimTask.activity, "Could not open the file!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        catch (FormatException e) {
            if (trimTask.listener != null)
                trimTask.listener.onTrimFailed();
            Toast.makeText(trimTask.activity, "File format is not supported.", Toast.LENGTH_SHORT).show();
        }

        catch (Exception e) {
            if (trimTask.listener != null)
                trimTask.listener.onTrimFailed();
            e.printStackTrace();
            // Unexpected errors are also sent to the server with the exception's message and
            // string form, in addition to the toast.
            ServerRequests.notifyAdmin(trimTask.activity, "trimresult Exception ", e.getMessage() + " / " + e.toString());
            Toast.makeText(trimTask.activity, "Some error occurred while parsing the file.", Toast.LENGTH_SHORT).show();
        }

        finally {
            // Runs after success and failure alike; the path is resolved again because sourcePath
            // from the try block is out of scope here.
            if (temp) {
                String sourcePath = MediaUtils.getFilePath(trimTask.activity, uri);
                MediaUtils.deleteFileDelayed(trimTask.activity, sourcePath);
            }
        }
    }

    /**
     * The video could not be copied for trimming; the trim listener is told.
     */
    @Override
    public void onFailed() {
        if (trimTask.listener != null)
            trimTask.listener.onTrimFailed();
    }
}
