package com.welvivia.aroundme.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.MediaEditActivity;
import com.welvivia.aroundme.UploadActivity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.scribbles.widget.ScribbleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A line drawn and a text typed on a photo are in the image the editor saves. Robolectric's
 * default graphics record what is drawn instead of painting pixels, so the layers are read from
 * the exported bitmap that the save button writes.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaEditActivityTest {

    private static void touch(ScribbleView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void drawnLineAndTextAreSaved() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.signIn("+12015550123");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo about to be sent is opened for editing from its preview.
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class)
                .putExtra("uri", Uri.fromFile(photo).toString()).putExtra("forChat", 2);
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, preview).setup().get();
        upload.findViewById(R.id.uploadEdit).performClick();
        Intent intent = shadowOf(upload).getNextStartedActivity();
        MediaEditActivity activity = Robolectric.buildActivity(MediaEditActivity.class, intent).setup().visible().get();
        ScribbleView scribble = activity.findViewById(R.id.scribble_view);
        AppTestSupport.idleUntil(() -> scribble.getWidth() > 0, 2000);

        activity.findViewById(R.id.edit_draw_button).performClick();
        touch(scribble, MotionEvent.ACTION_DOWN, 10, scribble.getHeight() / 2f);
        touch(scribble, MotionEvent.ACTION_MOVE, scribble.getWidth() / 2f, scribble.getHeight() / 2f);
        touch(scribble, MotionEvent.ACTION_UP, scribble.getWidth() - 10, scribble.getHeight() / 2f);

        activity.findViewById(R.id.edit_text_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("Hello");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> false, 200);

        Bitmap[] exported = new Bitmap[1];
        scribble.exportBitmap(activity, bitmap -> exported[0] = bitmap);
        // the photo, the line across it and the text layer, drawn at the photo's size
        String layers = shadowOf(exported[0]).getDescription();
        assertTrue(layers, layers.startsWith("Bitmap (200 x 200)"));
        assertTrue(layers, layers.contains("Path [Point(10.0,"));
        assertTrue(layers, layers.contains("transformed by Matrix"));
        assertEquals("Hello", scribble.getSelectedTextEntity().getScribble().getText());

        activity.findViewById(R.id.edit_save_button).performClick();
        assertTrue(AppTestSupport.idleUntil(activity::isFinishing, 3000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri saved = shadowOf(activity).getResultIntent().getData();
        assertNotNull(saved);
        Bitmap result = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(saved));
        assertEquals(200, result.getWidth());
        assertEquals(200, result.getHeight());

        // the edited copy is what the preview sends
        shadowOf(upload).receiveResult(intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        upload.findViewById(R.id.uploadSend).performClick();
        assertEquals(saved.toString(), shadowOf(upload).getResultIntent().getStringExtra("uri"));
    }
}
