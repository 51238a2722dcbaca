/*
 * Decodes a bitmap from a uri. Content and file uris are read through the content resolver, and
 * any other uri's full text is treated as a filesystem path. The caller's options go straight to
 * BitmapFactory, so a bounds-only options object fills in the size fields and returns null.
 */
package com.welvivia.aroundme.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    /**
     * Decodes and returns the bitmap from a given uri.
     * @param uri The uri of type file or content.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, BitmapFactory.Options options) {
        Bitmap bitmap = null;

        if (uri.getScheme() != null && (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT) ||
                uri.getScheme().equals(ContentResolver.SCHEME_FILE))) {
            InputStream imageStream = null;
            try {
                imageStream = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // If opening the stream failed, the stream is null and decodeStream returns null, so
            // the caller gets null.
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // With no scheme, for example "/sdcard/a.jpg", the uri text is the file path itself.
            File imgFile = new File(uri.toString());
            bitmap = BitmapFactory.decodeFile(imgFile.getPath(), options);
        }

        return bitmap;
    }
}
