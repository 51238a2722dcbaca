/*
 * List preference that shows its summary in a right-hand TextView with id right_summary from its
 * widget layout instead of the standard summary line, and tints its icon with the accent colour.
 * setSummary stores the text and clears the base summary; the text reaches the view only after
 * onBindViewHolder has found it and re-applied the stored value.
 */
package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.welvivia.aroundme.R;

public class AroundListPreferenceView extends ListPreference {
	private TextView rightSummary;
	private CharSequence summary;

	public AroundListPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setupLayout();
	}

	public AroundListPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupLayout();
	}

	public AroundListPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout();
	}

	public AroundListPreferenceView(Context context) {
		super(context);
		setupLayout();
	}

	/**
	 * Every constructor calls this so the right-hand summary view is part of each row.
	 */
	private void setupLayout() {
		setWidgetLayoutResource(R.layout.preference_rightsummary);
	}

	@Override
	public void setIcon(int resId) {
		super.setIcon(resId);
		getIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
		getIcon().mutate();
	}

	@Override
	public void setIcon(Drawable drawable) {
		super.setIcon(drawable);
		getIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
		drawable.mutate();
	}

	@Override
	public void setSummary(CharSequence summary) {
		// Passing null keeps the standard summary line empty, so the text appears only on the
		// right.
		super.setSummary(null);

		this.summary = summary;

		if (rightSummary != null)
			rightSummary.setText(summary);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		rightSummary = (TextView) holder.findViewById(R.id.right_summary);

		// Re-applying on every bind covers summaries set before the row existed and rows rebound
		// after recycling.
		setSummary(summary);
	}
}
