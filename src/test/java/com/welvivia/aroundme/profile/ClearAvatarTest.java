package com.welvivia.aroundme.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welvivia.aroundme.ClearAvatarActivity;
import com.welvivia.aroundme.CreateNewGroup;
import com.welvivia.aroundme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The photo chooser offers removal once a photo is set; confirming it returns "delete". */
@RunWith(RobolectricTestRunner.class)
public class ClearAvatarTest {

    @Test
    public void confirmedRemovalReturnsDelete() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent chooser = (Intent) CreateNewGroup.buildImageResult(host, true, false)[1];
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent remove = (Intent) extra[extra.length - 1];
        assertEquals(ClearAvatarActivity.class.getName(), remove.getComponent().getClassName());

        ClearAvatarActivity clear = Robolectric.buildActivity(ClearAvatarActivity.class, remove).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove photo?", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clear.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clear).getResultCode());
        assertTrue(shadowOf(clear).getResultIntent().getBooleanExtra("delete", false));
    }

    /** Back on the confirmation leaves the screen with nothing removed. */
    @Test
    public void backOnTheConfirmationLeavesWithoutRemoving() {
        ClearAvatarActivity clear = Robolectric.buildActivity(ClearAvatarActivity.class).setup().get();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clear.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(clear).getResultCode());
    }
}
