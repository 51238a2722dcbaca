// Stand-in for the Tenor GIF picker's TagView: a tag chip that reports clicks.
package gif.tenor.picker.widget.tag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class TagView extends AppCompatTextView {
    public interface OnTagClickListener {
        void onTagClicked(int position, String gifId, String searchTag);
    }

    public TagView(Context context) {
        super(context);
        int pad = Math.round(6 * context.getResources().getDisplayMetrics().density);
        setPadding(2 * pad, pad, 2 * pad, pad);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTextColor(Color.WHITE);
        GradientDrawable chip = new GradientDrawable();
        chip.setColor(Color.argb(160, 0, 0, 0));
        chip.setCornerRadius(3 * pad);
        setBackground(chip);
    }

    /** Shows the tag and hands a click on it to the listener. */
    public void render(int position, String gifId, String searchTag, OnTagClickListener listener) {
        setText(searchTag);
        setOnClickListener(listener == null ? null : v -> listener.onTagClicked(position, gifId, searchTag));
    }
}
