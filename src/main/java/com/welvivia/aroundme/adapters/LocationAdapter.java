/*
 * Shows a list of LocationData rows in a RecyclerView, each with a name, coordinates, distance
 * from the saved location, a radius seek bar, an enable switch and add, remove and share buttons.
 * Each bind fills the row and attaches a new LocationActionHandler for its position; the holder
 * passes user events to that handler, whose callbacks then change the shared locations list and
 * notify the adapter. Read-only mode hides the editing controls and makes row clicks do nothing.
 */
package com.welvivia.aroundme.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.aroundme.util.MessageFormatter;

import java.util.ArrayList;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    /**
     * Shared with the caller and read by the action callbacks by position; when it is null the
     * adapter reports no rows.
     */
    public ArrayList<LocationData> locations;
    /**
     * May be null; without it a row click flips the enable switch instead of being reported.
     */
    AdapterCallback listener;

    boolean readOnly = false;





    /**
     * Passed to every view holder for resources, Glide loading and the saved-location lookup.
     */
    Context context;
    /**
     * Stores the list reference as given, so this adapter and the caller work on one list object.
     */
    public LocationAdapter(Context context, ArrayList<LocationData> list,boolean readOnly, AdapterCallback listener){
        this.listener = listener;
        this.context = context;
        this.locations = list;
        this.readOnly = readOnly;
    }






    @Override
    public void onBindViewHolder(LocationViewHolder holder,final int position) {
        LocationData currentLocation = locations.get(position);
        holder.bind(currentLocation, readOnly );

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Read-only rows ignore clicks; otherwise the listener gets the row, or the switch
                // is flipped, which fires the switch listener set up in bind.
                if(!readOnly) {
                    if (listener!=null) {
                        // Taken at click time because the row may have moved since binding;
                        // NO_POSITION means the holder no longer stands for a row.
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) listener.onItemClick(pos);
                    }
                    else
                        holder.toggleSwitch();
                }
            }
        });


        // Set after bind; the listeners installed there read this field only when an event fires,
        // so the order is enough.
        holder.setListener(new LocationActionHandler(this, position));
    }

    @Override
    public int getItemCount() {
        return locations != null ? locations.size() : 0;
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the item view to the parent on its own.
        View itemView = inflater.inflate(R.layout.single_location, parent, false);
        return new LocationViewHolder(context, itemView);
    }

    @Override
    public void onViewRecycled(LocationViewHolder holder) {
        super.onViewRecycled(holder);
        // Drops the handler so events from a recycled view cannot reach a handler tied to its old
        // position.
        holder.setListener(null);
    }

    /**
     * Holds the views of one row; optional views are null-checked before use, but the layout must
     * always provide the name text and the enable switch.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder {

        public Context context;
        public TextView nameText;
        public TextView coordinatesText;
        public TextView distanceText;
        TextView awayNameText;
        public ImageView locationImage;
        public View removeButton;
        public View shareButton;
        public View addButton;
        public View bottomLine;
        public SwitchCompat enableSwitch;
        /**
         * Each holder owns one controller for its seek bar and the label next to it.
         */
        RadiusSeekController radiusController = new RadiusSeekController();

        public LocationViewHolder(Context context,View itemView) {
            super(itemView);
            this.context=context;
            locationImage = itemView.findViewById(R.id.locationImage);
            nameText = itemView .findViewById(R.id.locationNameText);
            coordinatesText = itemView .findViewById(R.id.coordinatesText);
            distanceText = itemView.findViewById(R.id.distanceText);

            TextView awayText = itemView.findViewById(R.id.radiusText);
            enableSwitch = itemView.findViewById(R.id.switchLocationEnableDisable);
            awayNameText = itemView.findViewById(R.id.awayNameText);
            removeButton = itemView.findViewById(R.id.removeLocation);
            addButton = itemView.findViewById(R.id.addLocation);
            shareButton = itemView.findViewById(R.id.shareLocation);
            radiusController.bind((SeekBar) itemView.findViewById(R.id.radiusSeeker), (TextView) itemView.findViewById(R.id.currentTimer));
            bottomLine = itemView.findViewById(R.id.bottom_line);
        }

        public void hideBottomLine(){
            bottomLine.setVisibility(View.GONE);
        }

        /**
         * Puts the mini hotspot drawable at the start of the distance text, tinted with the accent
         * colour when on and semiblack when off; it returns early when the away-name view is
         * absent.
         */
        void applyHotspotIcon(boolean isHotspot) {
            if (awayNameText == null) return;
            distanceText.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_hotspot_mini_fg), null, null,null);
            distanceText.getCompoundDrawables()[0].setColorFilter(context.getResources().getColor(isHotspot ? R.color.colorAccent : R.color.semiblack_drawable), PorterDuff.Mode.SRC_IN);
        }

        public void bind(LocationData location, boolean readOnly) {

            // Clearing the listener first stops setChecked below from firing onEnableChanged for a
            // row the user did not touch.
            enableSwitch.setOnCheckedChangeListener(null);
            // Status 1 means checked; setSwitchState makes the switch visible, and updateButtons
            // then hides it again for status 2.
            setSwitchState(location.status ==1);
            updateButtons(location.status);
            // Read-only overrides the visibility chosen by updateButtons, but the add button and
            // seek bar still get their listeners below.
            if(readOnly) {
                if (removeButton != null) removeButton.setVisibility(View.GONE);
                if (shareButton != null) shareButton.setVisibility(View.GONE);
                if (enableSwitch != null) enableSwitch.setVisibility(View.GONE);
            }else {
                if (removeButton != null)
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) listener.onRemove(location);
                            // Re-binds this holder with the same location so its buttons and
                            // switch are redrawn right away.
                            bind(location,readOnly);
                        }
                    });

                if (shareButton != null)
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) listener.onShare(location);
                        }
                    });

                if (enableSwitch != null) {
                    enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (listener != null) listener.onEnableChanged(location, isChecked);
                            // The icon follows the new checked state at once, whatever the handler
                            // later does with the change.
                            applyHotspotIcon(isChecked);
                        }
                    });
                }
            }

            if(addButton!=null){
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (listener != null) listener.onAdd(location);
                        bind(location,readOnly);
                    }
                });

            }


            if (radiusController.radiusSeeker != null) {
                radiusController.setListener(new RadiusSeekController.RadiusChangeListener() {
                    @Override
                    public void onRadiusChanged(float newRadius, boolean done) {
                        // The new value is stored in the model first, so it is kept even when no
                        // listener is attached.
                        location.radius = newRadius;
                        if (listener != null) listener.onRadiusChanged(location, newRadius, done);
                    }
                });
            }

            nameText.setText(location.location_name);

            // Coordinates and distance are only computed for views that are present and visible.
            if(coordinatesText!=null&&coordinatesText.getVisibility()==View.VISIBLE) {
                coordinatesText.setText(formatCoordinates(location.latitude, location.longitude));
            }

            if(distanceText!=null&&distanceText.getVisibility()==View.VISIBLE){
                // A Location is built only to use distanceTo, which returns metres from the saved
                // location to this row.
                Location loc=new Location("");
                loc.setLatitude(location.latitude);
                loc.setLongitude(location.longitude);
                distanceText.setText(MessageFormatter.formatDistance(context,HotspotUtils.getSavedLocation(context).distanceTo(loc)));
            }

            if (radiusController.radiusSeeker != null) {
                // The cast drops the fraction, so a radius of 2.7 shows as progress 2; setProgress
                // here is not from the user, so only the label updates.
                radiusController.setRadius((int) location.getRadius(context));
            }

            if (awayNameText != null) {
                // Uses the radius field directly and falls back to 2.0 when it is null, unlike the
                // seek bar, which uses getRadius.
                awayNameText.setText(MessageFormatter.formatRadius(context, location.radius == null ? 2.0F : location.radius, false));
            }



            if(locationImage!=null) {
                // Loads the row's own icon when there is one, otherwise the default location
                // marker drawable.
                if (location.icon!=null)
                        Glide.with(context).load(location.icon).into(locationImage);
                else
                    Glide.with(context).load(ContextCompat.getDrawable(context,R.drawable.ic_location_marker_fg)).into(locationImage);

            }

        }

        /**
         * Status 2 shows only the add button; any other status, such as 0 or 1, shows the remove
         * button and switch and hides add.
         */
        public void updateButtons(int status) {
            if(status!=2){
                if(addButton!=null) addButton.setVisibility(View.GONE);
                if(removeButton!=null) removeButton.setVisibility(View.VISIBLE);
                enableSwitch.setVisibility(View.VISIBLE);
            }
            else {

                if(removeButton!=null) removeButton.setVisibility(View.GONE);
                if(addButton!=null) addButton.setVisibility(View.VISIBLE);
                enableSwitch.setVisibility(View.GONE);
            }
        }

        void setSwitchState(boolean newState) {
            enableSwitch.setVisibility(View.VISIBLE);
            enableSwitch.setChecked(newState);
            applyHotspotIcon(newState);
        }


        /**
         * Five decimals in the default locale, so 52.520008 and 13.404954 give "52.52001,
         * 13.40495".
         */
        public  String formatCoordinates(Double latitude, Double longitude) {
            return String.format("%.5f", latitude) +  ", " + String.format("%.5f", longitude);
        }

        public void setListener(LocationActionListener newListener) {
            listener = newListener;
        }

        /**
         * Null after recycling, which is why every event path checks it first.
         */
        LocationActionListener listener;

        public interface LocationActionListener {
            void onRadiusChanged(LocationData location, float newRadius, boolean done);
            void onEnableChanged(LocationData location, boolean isOn);
            void onRemove(LocationData location);
            void onAdd(LocationData location);
            void onShare(LocationData location);
        }

        /**
         * Fires the checked-change listener, so a non-read-only row reports the flip the same way
         * a tap on the switch would.
         */
        void toggleSwitch() {
            enableSwitch.setChecked(!enableSwitch.isChecked());
        }
    }


    /**
     * Neither setter calls notify, so the shown rows change only after the caller notifies the
     * adapter.
     */
    public void setLocations(ArrayList<LocationData> locations) {
        this.locations = locations;
    }
    public void replaceLocations(ArrayList<LocationData> list) {
        this.locations =list;
    }


    /**
     * The int arguments are adapter positions; onItemRemoved is called while the item is still in
     * the list.
     */
    public static interface AdapterCallback {
        void onStatusChanged(int location);
        void onItemClick(int location);
        void onItemRemoved(int location);
        void onItemActivated(LocationData newLocation);
    }





    /**
     * Links a seek bar to a text label showing its progress as whole kilometres and reports user
     * changes to one listener.
     */
    static class RadiusSeekController {

        TextView timerText;

        public void setListener(RadiusChangeListener listener) {
            this.listener = listener;
        }

        RadiusChangeListener listener;

        void bind(SeekBar seekBar, TextView viewTimer) {
            radiusSeeker = seekBar;
            timerText = viewTimer;
            if (radiusSeeker != null) {
                radiusSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        updateTimerText();
                        if (fromUser && listener != null) {
                            listener.onRadiusChanged(progress, false);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (listener != null) {
                            listener.onRadiusChanged(radiusSeeker.getProgress(), true);
                        }
                    }
                });
            }
        }

        void updateTimerText() {
            if (timerText != null) {
                // Progress 5 shows as "5 KM".
                timerText.setText(radiusSeeker.getProgress() + " KM");
            }
        }



        /**
         * Needs a bound seek bar; bind checks radiusSeeker before calling this.
         */
        void setRadius(int newRadius) {
            radiusSeeker.setProgress(newRadius);
            updateTimerText();
        }

        SeekBar radiusSeeker;

        interface RadiusChangeListener {
            void onRadiusChanged(float newRadius, boolean done);
        }


    }

}
