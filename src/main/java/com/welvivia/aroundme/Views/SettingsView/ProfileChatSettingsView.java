/*
 * Shows and edits one user's chat notification settings: ringtone, vibration pattern, notification
 * light and a timed mute. The outer view inflates a titled layout and, on showSettings, puts a
 * ChatSettingsFragment into the container that carries this view's own id, passing the user's
 * record and current values in a Bundle. The fragment keeps those values in fields, rebuilds every
 * summary from them in updateSummaries, and sends each change to UserDataManager. Ringtone changes
 * arrive through the picker's activity result, vibration and light through the SharedPreferences
 * change callback, and mute through a scheduling dialog. The register and unregister methods only
 * act once showSettings has created the fragment.
 */
package com.welvivia.aroundme.Views.SettingsView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.CustomMakers.AroundListPreferenceView;
import com.welvivia.aroundme.Views.CustomMakers.AroundPreferenceView;
import com.welvivia.aroundme.data.UserDataManager;

public class ProfileChatSettingsView extends LinearLayout {


    public ProfileChatSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout.inflate(context, R.layout.profile_settings_view, this);
        titleView = findViewById(R.id.callSettingsTitle);
        // The chat title is the default here; callers can replace it later through
        // setSettingsTitle.
        setSettingsTitle(R.string.chat_settings);
    }

    TextView titleView;
    ChatSettingsFragment settingsFragment;

    /**
     * Does nothing until showSettings has created the fragment, so call it afterwards and pair it
     * with unregisterPrefListener to detach the same listener.
     */
    public void registerPrefListener() {
        if (settingsFragment != null)
            settingsFragment.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(settingsFragment);
    }

    public void showSettings(FragmentManager fragmentManager, UserWholeData userData) {
        // A null user hides the whole view and returns without touching any fragment already
        // shown.
        if (userData == null) {
            setVisibility(GONE);
            return;
        }
        settingsFragment = new ChatSettingsFragment();
        // A retained instance survives configuration changes, which setArguments depends on to
        // ignore a second set of arguments.
        settingsFragment.setRetainInstance(true);
        Bundle bundle = new Bundle();
        // These keys are read back in ChatSettingsFragment.setArguments; the whole record also
        // travels as a Serializable for the mute and save calls.
        bundle.putString("ringtoneUri", userData.ringtone_uri);
        bundle.putString("notificationUri", userData.not_uri);
        bundle.putInt("vibration", userData.not_vibration);
        bundle.putInt("light", userData.not_light);
        bundle.putSerializable("userData", userData);

        settingsFragment.setArguments(bundle);
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // The view's own id serves as the fragment container, so this view must carry an id in its
        // layout.
        ft.replace(getId(), settingsFragment);
        // commit is asynchronous, so the fragment's preferences exist only after the transaction
        // runs, not when this method returns.
        ft.commit();
    }

    public void unregisterPrefListener() {
        if (settingsFragment != null)
            settingsFragment.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(settingsFragment);
    }

    public void setSettingsTitle(@StringRes int textRes) {
        titleView.setText(textRes);
    }

    public static class ChatSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        String ringtoneUri;
        /**
         * vibration and light are positions in the list preferences' entry arrays, passed to
         * setValueIndex, not raw setting values.
         */
        int vibration = 0;
        int light = 0;
        UserWholeData userData;
        AroundPreferenceView soundPreference;
        SwitchPreferenceCompat mutePreference;
        AroundListPreferenceView vibrationPreference;
        AroundListPreferenceView lightPreference;

        public ChatSettingsFragment() {
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            addPreferencesFromResource(R.xml.userprofile_chat_preference);
            // Turns a missing ringtone into the empty string, which updateSummaries and the picker
            // launch both read as the system default.
            if (ringtoneUri == null)
                ringtoneUri = "";


            mutePreference = (SwitchPreferenceCompat) findPreference("profile_pref_chat_mute");
            mutePreference.setIconSpaceReserved(false);
            updateMuteIcon();

            soundPreference = (AroundPreferenceView) findPreference("profile_pref_chat_notification_sound");
            soundPreference.setIconSpaceReserved(false);
            soundPreference.setIcon(R.drawable.ic_notification_fg);

            vibrationPreference = (AroundListPreferenceView) findPreference("profile_pref_chat_vibration");
            vibrationPreference.setIcon(R.drawable.ic_vibrate_fg);
            vibrationPreference.setSummary(getActivity().getString(R.string.default_text));

            lightPreference = (AroundListPreferenceView) findPreference("profile_pref_chat_notification_light");
            lightPreference.setIcon(R.drawable.ic_brightness_white);
            // The light option is disabled and hidden, but updateSummaries still sets its index
            // and summary.
            lightPreference.setEnabled(false);
            lightPreference.setVisible(false);

            updateSummaries();
        }

        boolean isMuted() {
            // Counts as muted only when muteTime is more than 30,000 ms ahead. For example, a mute
            // that ends 20 seconds from now already shows as unmuted.
            return userData != null && userData.muteTime != 0 && userData.muteTime > System.currentTimeMillis() + 30 * 1000;
        }

        void updateSummaries() {

            String ringtonesName;
            if (ringtoneUri == null || ringtoneUri.equals("")) {
                ringtonesName = getString(R.string.default_text);
            } else {
                // Looks up the ringtone's display title through RingtoneManager so the summary
                // shows a name instead of a URI.
                ringtonesName = (RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneUri))).getTitle(getContext());
                // The system default notification URI is shown as the plain default label, not
                // under its resolved title.
                if (Uri.parse(ringtoneUri).equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
                    ringtonesName = getString(R.string.default_text);
                }
            }
            soundPreference.setSummary(ringtonesName);
            // The stored index selects the entry, and that entry's text becomes the summary, so
            // the summary always matches the selection.
            vibrationPreference.setValueIndex(vibration);
            vibrationPreference.setSummary(vibrationPreference.getEntry());
            lightPreference.setValueIndex(light);
            lightPreference.setSummary(lightPreference.getEntry());

            // The switch state is rebuilt from muteTime, not from the stored preference value.
            mutePreference.setChecked(isMuted());
        }

        void updateMuteIcon() {
            mutePreference.setIcon(isMuted() ? R.drawable.ic_volume_off_fg : R.drawable.ic_volume_on_fg);
            // mutate gives this preference its own drawable state, so the accent tint does not
            // spread to other users of the same icon.
            mutePreference.getIcon().mutate();
            mutePreference.getIcon().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if (preference.getKey().equals("profile_pref_chat_notification_sound")) {
                // Launch the default Ringtone Picker

                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

                // The type of Ringtone to be picked.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);


                // Makes the "Default" ringtone to be available in the list.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

                // Makes the "Silent" ringtone to be available in the list.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

                // Sets the Uri used for the "Default" entry.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                // Sets the Uri to be selected in the Ringtone picker.
                if (ringtoneUri == null || ringtoneUri.equals("")) {
                    // With no ringtone stored, the picker opens with the system default entry
                    // selected.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
                }


                // Request code 2 is the code onActivityResult checks for.
                startActivityForResult(intent, 2);
                return true;
            } else if (preference.getKey().equals("profile_pref_chat_mute")) {
                final SwitchPreferenceCompat muteSwitch = (SwitchPreferenceCompat) findPreference("profile_pref_chat_mute");
                // The switch has already toggled when this runs, so checked means the user is
                // turning mute on. It is reset to off and only turned back on if the dialog
                // reports a chosen duration, so dismissing the dialog leaves the chat unmuted.
                if (muteSwitch.isChecked()) {
                    muteSwitch.setChecked(false);
                    FeedDialogs.showMuteDialog(getActivity(), userData.user_id, true, new FeedDialogs.ScheduleListener() {
                        @Override
                        public void onScheduled(long duration, boolean chat, String userId) {
                            // The duration is in seconds. For example, 3600 gives a mute ending
                            // 3,600,000 ms from now.
                            long time = System.currentTimeMillis() + duration * 1000;
                            muteSwitch.setChecked(true);
                            UserDataManager.setChatMute(getContext(), userId, time, chat);
                            userData.muteTime = time;
                            updateMuteIcon();
                        }
                    });

                } else {
                    // Turning mute off stores 0, and isMuted treats 0 as not muted.
                    UserDataManager.setChatMute(getContext(), userData.user_id, 0L, null);
                    userData.muteTime = 0;
                    updateMuteIcon();
                }
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK && requestCode == 2) {
                // If the user touches the "Done" button in the Ringtone picker
                // the Ringtone picker stores the URI of the selected Ringtone in the extras.
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                // A null URI means Silent was picked; then nothing is stored and the summary stays
                // as it was.
                if (uri != null) {
                    // The user selected something other than "Silent".
                    // Conveniently, the Ringtone Picker returned the selected Ringtone as a URI,
                    // so now you can store the URI wherever it is convenient.
                    ringtoneUri = uri.toString();
                    updateSummaries();
                    // The null arguments leave vibration, light and the last setting unchanged, so
                    // only the ringtone is saved.
                    UserDataManager.setChatNotificationSettings(userData.user_id, uri.toString(), null, null, null);
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            findPreference(key);

            if (key.equals("profile_pref_chat_vibration")) {
                // List preferences store their value as a string, so it is parsed to an int with
                // "0" as the fallback. A non-numeric value would throw here.
                vibration = Integer.parseInt(sharedPreferences.getString(key, "0"));
                updateSummaries();
                UserDataManager.setChatNotificationSettings(userData.user_id, null, vibration, null, null);
            } else if (key.equals("profile_pref_chat_notification_light")) {
                light = Integer.parseInt(sharedPreferences.getString(key, "0"));
                updateSummaries();
                UserDataManager.setChatNotificationSettings(userData.user_id, null, null, light, null);
            }
        }

        @Override
        public void setArguments(Bundle args) {
            // Takes arguments only once: a retained instance that already has userData ignores
            // later calls, and nothing is set after the state is saved.
            if (userData == null && !isStateSaved() && args != null) {
                super.setArguments(args);
                // The ringtone comes from the notificationUri key and replaces the field only when
                // present.
                if (args.getString("notificationUri") != null)
                    ringtoneUri = args.getString("notificationUri");
                vibration = args.getInt("vibration");
                light = args.getInt("light");
                userData = (UserWholeData) args.getSerializable("userData");
            }
        }
    }
}
