// Stand-in for android-gif-drawable's GifDrawable (the real one needs its native library, which
// does not load on the host): shows the GIF's first frame, decoded by Android; start/stop keep
// the playing state.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean playing = true;

    public GifDrawable(android.content.res.Resources res, Bitmap firstFrame) {
        super(res, firstFrame);
    }

    @Override
    public void start() {
        playing = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        playing = false;
    }

    @Override
    public boolean isRunning() {
        return playing;
    }

    public boolean isPlaying() {
        return playing;
    }
}
