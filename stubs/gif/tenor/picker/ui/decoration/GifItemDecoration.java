// Stand-in for the Tenor GIF picker's GifItemDecoration: half the spacing on each side of a GIF.
package gif.tenor.picker.ui.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GifItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GifItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = spacing / 2;
        outRect.set(half, half, half, half);
    }
}
