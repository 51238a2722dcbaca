package app.sticker.ui;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

public final class ThemeUtils {
    // resolves a theme color attribute, falling back to the given color resource when it resolves to 0
    static @ColorInt int resolveColor(Context context, int id, int fallback) {
        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(id, typedValue, true);
        int color = typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
        return color != 0 ? color : ContextCompat.getColor(context, fallback);
    }
}
