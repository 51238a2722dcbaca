/*
 * Lets the user crop the image whose URI arrives in the "uri" intent extra and returns the cropped
 * file to the caller. onCreate loads the image into the crop view and picks free or square
 * cropping from the "mode" extra; the public View-taking methods act as button handlers for
 * rotating, cancelling and cropping. Cropping writes a JPEG to a new file from MediaUtils, reloads
 * it through BitmapUtils and overwrites the file with that bitmap, then returns the file URI with
 * RESULT_OK. Any failure shows a toast and leaves the activity open.
 */
package com.welvivia.aroundme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.bitmap.BitmapUtils;
import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCropActivity extends androidx.appcompat.app.AppCompatActivity {

    CropImageView cropImageView;
    /**
     * Defaults to 0 when the extra is absent, which selects free-form cropping.
     */
    int cropMode = 0;
    String imageUri;

    /**
     * Cancel returns through normal back handling, so the caller gets no RESULT_OK.
     */
    public void cancelCrop(View v) {
        super.onBackPressed();
    }

    public void cropButton(View v) {
        // Both callbacks dismiss the dialog.
        FeedDialogs.showProgress(this,null,R.string.please_wait_while_cropping,true);
        // Crops against the original source URI, so the full-resolution image is read rather than
        // the on-screen preview.
        cropImageView.crop(Uri.parse(imageUri)).execute(new CropCallback() {
            @Override
            public void onSuccess(Bitmap cropped) {
                try {
                    // Fresh file for every crop; the returned URI therefore never points at the
                    // source image.
                    File resultFileUri = MediaUtils.createImageFile(getApplicationContext());
                    FileOutputStream resultFileStream = new FileOutputStream(resultFileUri);
                    cropped.compress(Bitmap.CompressFormat.JPEG, 100, resultFileStream);
                    resultFileStream.close();
                    // The written file is read back through BitmapUtils at factor 1.0f and the
                    // file is overwritten with that bitmap, so the caller receives the reloaded
                    // version.
                    cropped = new BitmapUtils().loadScaledBitmap(getApplicationContext(), Uri.parse(resultFileUri.getPath()), 1.0f);
                    resultFileStream = new FileOutputStream(resultFileUri);
                    cropped.compress(Bitmap.CompressFormat.JPEG, 100, resultFileStream);
                    resultFileStream.close();
                    Intent data = new Intent();
                    data.setData(Uri.fromFile(resultFileUri));
                    // Result is set only after both writes succeed; finish() hands it to the
                    // caller.
                    setResult(RESULT_OK, data);
                    finish();
                }
                catch (FileNotFoundException e) {
                    // Write failures keep the activity open so the user can retry; the finally
                    // block closes the progress dialog on success and failure alike.
                    Toast.makeText(ImageCropActivity.this, "2131886370 " + e.toString(), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(ImageCropActivity.this, "2131886370 " + e.toString(), Toast.LENGTH_SHORT).show();
                }
                finally {
                    FeedDialogs.dismissProgress();
                }
            }
            @Override
            public void onError(Throwable e) {
                FeedDialogs.dismissProgress();
                Toast.makeText(ImageCropActivity.this, "2131886370 " + e.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        cropImageView = (CropImageView)findViewById(R.id.cropImageView);
        imageUri = getIntent().getStringExtra("uri");
        cropMode = getIntent().getIntExtra("mode", 0);
        cropImageView.load(Uri.parse(imageUri)).execute(new com.isseiaoki.simplecropview.callback.LoadCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Throwable e) {

            }
        });

        // Any non-zero mode gives SQUARE; for example mode 1 selects square, an absent extra
        // selects free.
        cropImageView.setCropMode(cropMode == 0 ? CropImageView.CropMode.FREE : CropImageView.CropMode.SQUARE);

        cropImageView.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
        cropImageView.setGuideShowMode(CropImageView.ShowMode.SHOW_ON_TOUCH);

        cropImageView.setAnimationEnabled(true);
        cropImageView.setInterpolator(new AccelerateDecelerateInterpolator());

    }

    /**
     * Each tap turns the image a quarter turn, left here and right below.
     */
    public void rotateleft(View view){
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
    }
    public void rotateright(View view){
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
    }
}
