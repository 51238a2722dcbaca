/*
 * Test screen that slides up on entry and down when paused. It shows a "worked" toast when
 * chatText is long-pressed, with haptic feedback turned off for that view.
 */
package com.welvivia.aroundme;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_up_anim_from_out, R.anim.slide_up_anim);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity);

        findViewById(R.id.chatText).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(TestActivity.this, "worked", Toast.LENGTH_SHORT).show();
                findViewById(R.id.chatText).clearFocus();
                // Returning true consumes the long press, so no click or context menu follows it.
                return true;
            }
        });

        findViewById(R.id.chatText).setHapticFeedbackEnabled(false);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.slide_down_anim_from_out, R.anim.slide_down_anim);
        super.onPause();
    }
}
