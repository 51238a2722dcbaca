/*
 * Switch preference that replaces the switch's thumb and track with the app's selector drawables
 * each time its row is bound.
 */
package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.welvivia.aroundme.R;

public class AroundBasicSwitchPreferenceView extends SwitchPreferenceCompat {

	public AroundBasicSwitchPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		final SwitchCompat switchCompat = (SwitchCompat) holder.findViewById(R.id.switchWidget);
		switchCompat.setThumbResource(R.drawable.custom_switch_thumb_selector);
		switchCompat.setTrackResource(R.drawable.custom_switch_track_selector);
	}

	public AroundBasicSwitchPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);
	}

	public AroundBasicSwitchPreferenceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AroundBasicSwitchPreferenceView(Context context) {
		this(context, null);
	}
}
