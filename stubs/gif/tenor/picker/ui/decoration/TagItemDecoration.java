// Stand-in for the Tenor GIF picker's TagItemDecoration: even spacing around tag tiles.
package gif.tenor.picker.ui.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TagItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public TagItemDecoration(Context context, int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
