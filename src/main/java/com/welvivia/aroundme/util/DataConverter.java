/*
 * Converts between bitmaps, byte arrays, Base64 text and Java-serialized objects, and reports
 * whether the device is short on memory. The bitmap-to-bytes and Base64 helpers return null for
 * null input. The decoding and deserializing helpers turn failures into null, and serialize prints
 * the error and returns null.
 */
package com.welvivia.aroundme.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.welvivia.aroundme.feed.FeedListFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DataConverter {

    public static byte[] bitmapToBytes(Bitmap bitmap, int maxSize) {
        if (bitmap == null)
            return null;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Scales the bitmap down first, then compresses it as JPEG at quality 90, so the bytes are
        // lossy and carry no alpha channel.
        bitmap = FeedListFragment.scaleBitmap(bitmap, maxSize);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        try {
            // Null bytes throw on bytes.length, and that exception is caught and becomes null.
            // Data that cannot be decoded makes decodeByteArray return null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static String encodeBase64(byte[] bytes) {
        if (bytes == null)
            return null;
        // The DEFAULT flag inserts line breaks in the output, and decodeBase64 uses the same flag,
        // so it accepts them.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static Object deserialize(byte[] inputData) {
        ByteArrayInputStream byteArr = new ByteArrayInputStream(inputData);
        try {
            ObjectInputStream objectInput = new ObjectInputStream(byteArr);
            // Any failure, such as corrupt data or an unknown class, is caught and returns null.
            Object currentObj = objectInput.readObject();
            return currentObj;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static boolean isLowMemoryDevice(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // A device counts as low-memory if the system flags it as low-RAM (KitKat and later) or
        // its large memory class is at most 64 MB. For example, a device reporting 64 counts as
        // low and one reporting 96 does not.
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && activityManager.isLowRamDevice())
                || activityManager.getLargeMemoryClass() <= 64;
    }

    public static byte[] serialize(Object obj) {
        // Convert object to byte[]
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        try {
            ObjectOutputStream ois = new ObjectOutputStream(boas);
            // The object graph must be Serializable. Otherwise NotSerializableException, which is
            // an IOException, leads to a null return.
            ois.writeObject(obj);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return boas.toByteArray();
    }

    public static byte[] decodeBase64(String encoded64) {
        if (encoded64 == null)
            return null;
        return Base64.decode(encoded64, Base64.DEFAULT);
    }
}
