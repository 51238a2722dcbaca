package com.welvivia.aroundme.Views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.aroundme.util.MessageFormatter;

/**
 * Popup over the map for one hotspot, inflated from single_location_popup: its name, a radius
 * bar in whole km, and share. A temporary location (status 2) offers save; a saved one an
 * active switch. The remove button shows only when asked for. Every change goes to the
 * LocationPopupListener, which persists it.
 */
public class LocationPopup extends PopupWindow {

    public interface LocationPopupListener {

        /**
         * save is false while the bar is dragged and true when it is let go.
         */
        void onRadiusChanged(LocationData location, float radius, boolean save);

        void onStatusChanged(LocationData location, boolean isActive);

        void onRemoved(LocationData location);

        void onSaved(LocationData location);

        void onDismissed();

        void onShared(LocationData location);
    }

    private final LocationData location;
    private final Activity activity;
    private LocationPopupListener popupListener;
    private final TextView radiusText;
    private final Button saveButton;
    private final CompoundButton activeSwitch;

    public LocationPopup(View contentView, int width, int height, final LocationData location, boolean focusable,
                         Activity activity, boolean showClearButton) {
        super(contentView, width, height, focusable);
        this.location = location;
        this.activity = activity;
        setOutsideTouchable(true);

        ((TextView) contentView.findViewById(R.id.location_popup_name)).setText(location.location_name);
        radiusText = contentView.findViewById(R.id.location_popup_radius_text);
        SeekBar radiusBar = contentView.findViewById(R.id.location_popup_radius);
        saveButton = contentView.findViewById(R.id.location_popup_save);
        activeSwitch = contentView.findViewById(R.id.location_popup_active);
        View removeButton = contentView.findViewById(R.id.location_popup_remove);

        int radius = Math.max(1, (int) location.getRadius(activity));
        radiusBar.setProgress(radius);
        updateRadiusText(radius);
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateRadiusText(Math.max(1, progress));
                if (fromUser && popupListener != null)
                    popupListener.onRadiusChanged(location, Math.max(1, progress), false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (popupListener != null)
                    popupListener.onRadiusChanged(location, Math.max(1, seekBar.getProgress()), true);
            }
        });

        updateStatusViews();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupListener != null) popupListener.onSaved(location);
                updateStatusViews();
            }
        });
        removeButton.setVisibility(showClearButton ? View.VISIBLE : View.GONE);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupListener != null) popupListener.onRemoved(location);
            }
        });
        contentView.findViewById(R.id.location_popup_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupListener != null) popupListener.onShared(location);
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (popupListener != null) popupListener.onDismissed();
            }
        });
    }

    public void setPopupListener(LocationPopupListener listener) {
        this.popupListener = listener;
    }

    private void updateRadiusText(int km) {
        radiusText.setText(MessageFormatter.formatRadius(activity, km, false));
    }

    private final CompoundButton.OnCheckedChangeListener activeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (popupListener != null) popupListener.onStatusChanged(location, isChecked);
        }
    };

    /**
     * Shows the location's status; the switch is set without reporting a change.
     */
    private void updateStatusViews() {
        boolean temporary = location.status == HotspotUtils.LocationStatus.TEMPORARY.getValue();
        saveButton.setVisibility(temporary ? View.VISIBLE : View.GONE);
        activeSwitch.setVisibility(temporary ? View.GONE : View.VISIBLE);
        activeSwitch.setOnCheckedChangeListener(null);
        activeSwitch.setChecked(location.status == HotspotUtils.LocationStatus.ACTIVE.getValue());
        activeSwitch.setOnCheckedChangeListener(activeListener);
    }
}
