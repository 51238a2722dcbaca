package com.welvivia.aroundme.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ImageCropActivity;
import com.welvivia.aroundme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The crop screen as SetProfile opens it (mode 1) turns a wide photo into a square file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PathUriContentResolver.class)
public class ImageCropActivityTest {

    @Test
    public void squareCropReturnsSquareFile() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        Bitmap wide = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
                .putExtra("uri", Uri.fromFile(photo).toString())
                .putExtra("mode", 1);
        ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        // the photo loads off the main thread
        Thread.sleep(300);
        AppTestSupport.idleUntil(() -> false, 300);

        activity.findViewById(R.id.cropDone).performClick();
        assertTrue(AppTestSupport.idleUntil(activity::isFinishing, 5000));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri result = shadowOf(activity).getResultIntent().getData();
        Bitmap cropped = BitmapFactory.decodeFile(result.getPath());
        assertEquals(120, cropped.getWidth());
        assertEquals(120, cropped.getHeight());
    }
}
