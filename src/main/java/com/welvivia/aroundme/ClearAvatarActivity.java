/*
 * Asks the user to confirm removing a photo, or an audio clip for any "type" extra other than 1,
 * and reports the answer to the caller. Remove sets RESULT_OK with "delete" set to true and
 * finishes; cancel, back or a tap outside only finish, so the caller gets the default canceled
 * result. The dialog is built in onResume and dismissed in onPause, so it reappears each time the
 * activity returns to the foreground.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class ClearAvatarActivity extends Activity {


    int avatarType = 1;
    private AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 1, which gives the photo wording.
        avatarType = getIntent().getIntExtra("type",1);
    }

    @Override
    public void onResume() {
        super.onResume();
        String title="Remove photo?";
        if(avatarType != 1)
        {
            title = "Remove audio?";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_delete_icon_red_bg_fg);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //Report the removal to the caller
                Intent data = new Intent();
                data.putExtra("delete",true);
                setResult(RESULT_OK, data);
                finish();
            }

        });
        dialog = builder.show();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving a paused or finishing activity; onResume
        // then builds a new one.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
