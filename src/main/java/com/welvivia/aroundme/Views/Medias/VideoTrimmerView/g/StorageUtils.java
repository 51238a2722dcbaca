/*
 * Static file helpers for the thumbnail cache, sharing no state. They pick the external cache when
 * storage is mounted and fall back to internal storage, create subdirectories, write bitmaps as
 * JPEG files and delete directory trees. Thumbnail extraction writes each frame through
 * saveBitmap.
 */
package com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtils {
    /**
     * Deletes depth-first, removing children before their directory, because File.delete fails on
     * a directory that still has entries.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] listFiles = fileOrDirectory.listFiles();
            if (!(listFiles == null || listFiles.length <= 0)) {
                for (int i = 0; i < listFiles.length; i++) {
                    deleteRecursively(listFiles[i]);
                }
            }
        }
        fileOrDirectory.delete();
    }

    public static String getThumbnailDir(Context mContext) {
        File cacheDir;
        // The external cache is used only when storage is mounted and getExternalCacheDir returns
        // a directory; otherwise the app's internal cache is used.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && mContext.getExternalCacheDir() != null) {
            cacheDir = mContext.getExternalCacheDir();
        } else {
            cacheDir = mContext.getCacheDir();
        }
        // Resolves to <cache>/small_video/thumb, and mkdirs also creates the intermediate
        // small_video level.
        File file = new File(new StringBuilder(cacheDir.getAbsolutePath() + File.separator + "small_video" + File.separator + "thumb").toString());
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getCacheDir(Context context, String subDir) {
        String cachePath = null;
        if ("mounted".equals(Environment.getExternalStorageState()) && context.getExternalCacheDir() != null) {
            // Same directory choice as getThumbnailDir; the path returned is the joined string
            // itself.
            cachePath = context.getExternalCacheDir() + File.separator + subDir;
        } else {
            cachePath = context.getCacheDir() + File.separator + subDir;
        }
        File cacheFile = new File(cachePath);
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        return cachePath;
    }

    /**
     * Returns the absolute path of the written JPEG, or an empty string when the bitmap is null,
     * compress reports failure or an IOException occurs.
     */
    public static String saveBitmap(Bitmap bitmap, String filepath, String fileName) {
        if (bitmap == null) {
            return "";
        }
        File file = new File(filepath);
        if (!file.exists()) {
            // mkdir creates only the last path element, so the parent of filepath has to exist
            // already.
            file.mkdir();
        }
        File fileThumb = new File(file, fileName);
        try {
            FileOutputStream out = new FileOutputStream(fileThumb);
            // Quality 80 on the 0–100 JPEG scale; the stream is flushed and closed before the
            // compress result is checked.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            if (!written) {
                return "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return fileThumb.getAbsolutePath();
    }
}
