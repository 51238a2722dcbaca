/*
 * Decodes an image from a content Uri at a bounded size and turns it upright using its EXIF
 * orientation. loadScaledBitmap first decodes only the bounds through BitmapLoader, fits the size
 * inside a square of maxSizeFactor times 816 pixels keeping the aspect ratio, and picks a sample
 * size with calculateInSampleSize. It then decodes, draws the result scaled into a new bitmap of
 * the fitted size and passes it through applyExifRotation. applyExifRotation reads the orientation
 * tag and returns the bitmap rotated to match, or the input bitmap unchanged when reading fails.
 */
package com.welvivia.aroundme.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.welvivia.aroundme.util.BitmapLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Starts from the smaller of the rounded height and width ratios, then raises the sample size
     * until the decoded pixel count is at most twice the requested count. Example: 4000x3000 into
     * 816x612 gives ratios 4.90 and 4.90, both rounded to 5; 12,000,000 / 25 = 480,000 is within
     * the cap of 998,784, so 5 is returned.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        if (actualHeight > reqHeight || actualWidth > reqWidth) {
            int heightRatio = Math.round((float) actualHeight / (float) reqHeight);
            int widthRatio = Math.round((float) actualWidth / (float) reqWidth);
            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        final float totalPixels = actualWidth * actualHeight;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while (totalPixels / (sampleSize * sampleSize) > totalReqPixelsCap) {
            sampleSize++;
        }

        return sampleSize;
    }

    public Bitmap loadScaledBitmap(Context context, Uri uri, float maxSizeFactor) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; //just decoding bounds

        BitmapLoader.loadBitmap(context, uri, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        // The limits form a square, so with a factor of 1 both sides are capped at 816.
        float maxHeight = maxSizeFactor * 816.0f;
        float maxWidth = maxSizeFactor * 816.0f;
        float imgRatio = (float) actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // A taller than wide image is fitted by height: 2000x3000 with factor 1 becomes
            // 544x816.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        // The sample size is computed from the fitted size, so the decode comes out near it before
        // the exact scaling below.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        Bitmap bmp = BitmapLoader.loadBitmap(context, uri, options);

        Bitmap scaledBitmap = null;

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // If the full-size target can't be allocated, the sampled decode is returned instead,
            // still rotated.
            return applyExifRotation(context, uri, bmp);
        }

        // After the second decode, outWidth and outHeight hold the sampled bitmap's size, so these
        // ratios scale it to the fitted size.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The bitmap is drawn centred, and the matrix scales about that centre so it fills the
        // target.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        //check the rotation of the image and display it properly
        scaledBitmap = applyExifRotation(context, uri, scaledBitmap);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        return scaledBitmap;
    }

    /**
     * Reads EXIF from the Uri's stream, or from the Uri string as a path when the resolver gives
     * no stream. Tag values 6, 3 and 8 rotate by 90, 180 and 270; any other value keeps an
     * identity matrix. Only IOException is caught.
     */
    public static Bitmap applyExifRotation(Context context, Uri source, Bitmap bmp) {
        androidx.exifinterface.media.ExifInterface exif = null;
        int orientation = 0;
        try {

            String uriMediaPath = source.toString();
            ContentResolver contentResolver = context.getContentResolver();
            InputStream in = contentResolver.openInputStream(source);
            if (in != null)
                try {
                    exif = new androidx.exifinterface.media.ExifInterface(in);
                } finally {
                    // Closed in finally so the stream is released even when EXIF parsing throws.
                    in.close();
                }
            else
                exif = new androidx.exifinterface.media.ExifInterface(uriMediaPath);
            orientation = exif.getAttributeInt("Orientation", 0);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true); // rotating bitmap
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bmp;
    }
}
