package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.welvivia.aroundme.R;

/**
 * Round icon toggle. The icon comes from android:button or setIconWithColor and is drawn in the
 * centre; without a background of its own the button gets a circle that is faint when off and
 * solid in the primary colour when on. setToggled can change the state without telling the
 * OnCheckedChangeListener.
 */
public class FancyToggleButton extends CompoundButton {

    private Drawable icon;
    private OnCheckedChangeListener checkedListener;

    public FancyToggleButton(Context context) {
        this(context, null);
    }

    public FancyToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        if (CompoundButtonCompat.getButtonDrawable(this) != null) {
            icon = CompoundButtonCompat.getButtonDrawable(this);
            setButtonDrawable(null);
        }
        if (getBackground() == null) {
            GradientDrawable off = new GradientDrawable();
            off.setShape(GradientDrawable.OVAL);
            off.setColor(0x33FFFFFF);
            GradientDrawable on = new GradientDrawable();
            on.setShape(GradientDrawable.OVAL);
            on.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_checked}, on);
            background.addState(new int[]{}, off);
            setBackground(background);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * With notify false the listener is left out of this change.
     */
    public void setToggled(boolean toggled, boolean notify) {
        if (!notify) super.setOnCheckedChangeListener(null);
        setChecked(toggled);
        if (!notify) super.setOnCheckedChangeListener(checkedListener);
    }

    /**
     * Both arguments are resource ids: a drawable and the colour it is tinted with.
     */
    public void setIconWithColor(int iconRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), iconRes);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), colorRes));
        }
        icon = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (icon == null) return;
        int size = Math.min(Math.min(getWidth(), getHeight()) * 2 / 3,
                Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight()) > 0
                        ? Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight()) : Integer.MAX_VALUE);
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        icon.setBounds(left, top, left + size, top + size);
        icon.setState(getDrawableState());
        icon.setAlpha(isEnabled() ? 255 : 97);
        icon.draw(canvas);
    }
}
