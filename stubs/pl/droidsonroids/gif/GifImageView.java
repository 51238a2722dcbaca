// Stand-in for android-gif-drawable's GifImageView: an ImageView that shows a GIF from a URI as a
// GifDrawable, and anything else as the ImageView would.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        Bitmap frame = null;
        if (uri != null) {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                if (in != null) frame = BitmapFactory.decodeStream(in);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        if (frame != null) setImageDrawable(new GifDrawable(getResources(), frame));
        else super.setImageURI(uri);
    }
}
