/*
 * Blurs bitmaps for Glide: transform copies the source into a mutable ARGB_8888 bitmap, runs the
 * RenderScript blur intrinsic on it at radius 20 and returns the copy. The RenderScript context is
 * made once per instance, and the per-call allocations are destroyed before the method returns.
 */
package com.welvivia.aroundme.OtherClasses.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {

    private RenderScript renderScript;

    public BlurTransformation(Context context) {
        super();
        this.renderScript = RenderScript.create(context);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key is a fixed string without the radius, so a changed radius would still match
        // bitmaps cached on disk earlier.
        messageDigest.update(("blur transformation").getBytes());
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The copy leaves toTransform untouched and matches the four-byte U8_4 element the script
        // is created with.
        Bitmap blurredBitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);

        // Below API 17 the unblurred copy is returned.
        if(Build.VERSION.SDK_INT >= 17) {
            // Allocate memory for Renderscript to work with
            final Allocation input = Allocation.createFromBitmap
                    (
                            renderScript,
                            blurredBitmap,
                            Allocation.MipmapControl.MIPMAP_FULL,
                            Allocation.USAGE_SHARED
                    );
            final Allocation output = Allocation.createTyped(renderScript, input.getType());

            // Load up an instance of the specific script that we want to use.
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            scriptIntrinsicBlur.setInput(input);

            // Set the blur radius
            scriptIntrinsicBlur.setRadius(20);

            // Start the ScriptIntrinisicBlur
            scriptIntrinsicBlur.forEach(output);

            // Copy the output to the blurred bitmap and return it
            output.copyTo(blurredBitmap);
            // These are destroyed only after copyTo has read output, which frees native memory on
            // each call.
            input.destroy();
            output.destroy();
            scriptIntrinsicBlur.destroy();
        }
        return blurredBitmap;
    }
}
