/*
 * Shows a title, a description and an optional image, all passed as intent string extras. Each
 * view whose extra is missing is hidden. If both text extras are missing, the activity finishes.
 * The image loads through Glide, and a listener sets its visibility from the outcome. Both the
 * system back key and the toolbar's up arrow go through onBackPressed, which
 * DimensionUtils.canGoBack can block. The online heartbeat is on only between onResume and
 * onPause.
 */
package com.welvivia.aroundme;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.data.OnlineStatusTracker;

public class SpecialInfoExposeActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView descriptionText, titleText;
    ImageView mainImage;

    String specialTitle, specialDescription, specialImageUrl;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When canGoBack returns false, the back press is swallowed and the screen stays open.
        if(!DimensionUtils.canGoBack(this)) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_info_expose_activity);

        toolbar = findViewById(R.id.commontoolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow but hides the home icon. Taps on the arrow arrive in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);


        descriptionText = findViewById(R.id.descriptionText);
        titleText = findViewById(R.id.titleText);
        mainImage = findViewById(R.id.mainImage);

        specialTitle = getIntent().getStringExtra("specialTitle");
        specialDescription = getIntent().getStringExtra("specialDescription");
        specialImageUrl = getIntent().getStringExtra("specialImageUrl");

        if(specialImageUrl!=null) {
            // Both callbacks return false, so Glide still updates the target itself. The listener
            // only switches visibility, which collapses the image view when the URL fails to load.
            Glide.with(this).load(specialImageUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    mainImage.setVisibility(View.GONE);
                    return false;
                }
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    mainImage.setVisibility(View.VISIBLE);
                    return false;
                }
            }).into(mainImage);
        } else {
            // With no URL, no load starts and the image stays hidden.
            mainImage.setVisibility(View.GONE);
        }

        if(specialTitle!=null) titleText.setText(specialTitle);
        else titleText.setVisibility(View.GONE);
        if(specialDescription!=null) descriptionText.setText(specialDescription);
        else descriptionText.setVisibility(View.GONE);

        // For example, a title with a null description hides only the description and the screen
        // stays. If both are null, the screen finishes even when an image URL was given.
        if(specialTitle==null && specialDescription==null){
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cleared here and set again in onResume, so the user counts as online only while this
        // screen is in the foreground.
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }
}
