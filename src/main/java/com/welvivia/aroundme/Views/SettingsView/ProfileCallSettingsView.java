/*
 * Hosts a titled preference screen for one user's call settings: a mute switch and a ringtone
 * picker. showCallSettings packs the user data and ringtone URI into arguments and puts a
 * CallSettingsFragment into this view. The fragment reads them in setArguments, builds its
 * preferences, and writes changes through UserDataManager while updating its own copy of the user
 * data. Mute state is an end time in milliseconds, set through a scheduling dialog or cleared to
 * 0.
 */
package com.welvivia.aroundme.Views.SettingsView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.CustomMakers.AroundPreferenceView;
import com.welvivia.aroundme.data.UserDataManager;

public class ProfileCallSettingsView extends LinearLayout {
    TextView titleView;
    CallSettingsFragment settingsFragment;

    public ProfileCallSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout.inflate(context, R.layout.profile_settings_view, this);
        this.titleView = findViewById(R.id.callSettingsTitle);
        this.titleView.setText(R.string.call_settings);
    }

    /**
     * userData and ringtoneUri come only from setArguments, so arguments must arrive before
     * onCreatePreferences and before any click that reads userData.
     */
    public static class CallSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        SwitchPreferenceCompat muteSwitch;
        AroundPreferenceView ringtonePref;
        UserWholeData userData;
        String ringtoneUri;

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // A missing ringtone falls back to an empty string, so ringtoneUri is non-null
            // afterwards.
            if (ringtoneUri == null) {
                ringtoneUri = "";
            }
            this.addPreferencesFromResource(R.xml.userprofile_call_preference);
            // muteSwitch has to be assigned before updateRingtoneSummary runs, because that method
            // also sets the switch's checked state.
            muteSwitch = (SwitchPreferenceCompat) this.findPreference("profile_pref_calls_mute");
            muteSwitch.setIconSpaceReserved(false);
            updateMuteIcon();
            ringtonePref = (AroundPreferenceView) this.findPreference("profile_pref_user_ringtone_sound");
            ringtonePref.setIconSpaceReserved(false);
            ringtonePref.setIcon(R.drawable.ic_phone_fg);
            updateRingtoneSummary();
        }

        /**
         * Muted means a non-zero end time more than 30 seconds ahead. Example: with the clock at
         * 100000 ms, an end time of 120000 is only 20 s away and counts as unmuted; 140000 counts
         * as muted.
         */
        boolean isMuted() {
            return userData != null && userData.callMuteTime != 0 && userData.callMuteTime > System.currentTimeMillis() + 30000;
        }

        void updateRingtoneSummary() {
            String summary;
            // Shows the default label when no URI is stored, when RingtoneManager can't resolve
            // it, or when it equals the system default ringtone URI; otherwise it shows the
            // ringtone's own title.
            if (ringtoneUri != null && !ringtoneUri.equals("")) {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneUri));
                if (ringtone != null) {
                    summary = ringtone.getTitle(getContext());
                    if (Uri.parse(ringtoneUri).equals(Settings.System.DEFAULT_RINGTONE_URI)) {
                        summary = getString(R.string.default_text);
                    }
                } else {
                    summary = getString(R.string.default_text);
                }
            } else {
                summary = getString(R.string.default_text);
            }
            ringtonePref.setSummary(summary);
            muteSwitch.setChecked(isMuted());
        }

        void updateMuteIcon() {
            muteSwitch.setIcon(isMuted() ? R.drawable.ic_volume_off_fg : R.drawable.ic_volume_on_fg);
            // mutate gives this icon its own drawable state, so the tint doesn't reach other uses
            // of the same resource.
            muteSwitch.getIcon().mutate();
            muteSwitch.getIcon().setColorFilter(androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if (preference.getKey().equals("profile_pref_user_ringtone_sound")) {
                // Opens the system picker for notification sounds with default and silent entries,
                // preselecting the stored URI or the default notification sound; request code 3 is
                // matched in onActivityResult.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                if (ringtoneUri != null && !ringtoneUri.equals("")) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                startActivityForResult(intent, 3);
                return true;
            } else if (preference.getKey().equals("profile_pref_calls_mute")) {
                final SwitchPreferenceCompat muteSwitch = (SwitchPreferenceCompat) findPreference("profile_pref_calls_mute");
                // The switch has already flipped when this runs, so checked means the user is
                // turning mute on; it is set back off and turned on only once the dialog schedules
                // a duration.
                if (muteSwitch.isChecked()) {
                    muteSwitch.setChecked(false);
                    FeedDialogs.showMuteDialog(getActivity(), userData.user_id, false, new FeedDialogs.ScheduleListener() {
                        @Override
                        public void onScheduled(long secondsToSchedule, boolean data_usage, String userId) {
                            // secondsToSchedule is long, so the product is computed in long; for
                            // 3600 seconds the end time is now plus 3,600,000 ms.
                            long muteUntil = System.currentTimeMillis() + (1000 * secondsToSchedule);
                            muteSwitch.setChecked(true);
                            UserDataManager.setCallMute(getContext(), userId, muteUntil);
                            userData.callMuteTime = muteUntil;
                            updateMuteIcon();
                        }
                    });
                } else {
                    // Turning mute off writes 0, which isMuted treats as unmuted.
                    UserDataManager.setCallMute(getContext(), userData.user_id, 0L);
                    userData.callMuteTime = 0;
                    updateMuteIcon();
                }
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK && requestCode == 3) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // Picking the silent entry returns a null URI, which leaves the stored ringtone
                // unchanged.
                if (uri != null) {
                    String ringtone = uri.toString();
                    ringtoneUri = ringtone;
                    updateRingtoneSummary();
                    UserDataManager.setRingtoneSound(userData.user_id, uri.toString());
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public void setArguments(Bundle args) {
            // Only the first usable bundle is taken: once userData is set or the state has been
            // saved, later calls are ignored without calling super.
            if (userData == null && !this.isStateSaved() && args != null) {
                super.setArguments(args);
                ringtoneUri = args.getString("ringtoneUri");
                userData = (UserWholeData) args.getSerializable("userData");
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            findPreference(s);
        }
    }

    public void showCallSettings(FragmentManager manager, UserWholeData userData) {
        Bundle args = new Bundle();
        args.putString("ringtoneUri", userData.ringtone_uri);
        args.putSerializable("userData", userData);
        settingsFragment = new CallSettingsFragment();
        // A retained instance survives configuration changes with its fields intact; replace needs
        // this view to have a non-zero id.
        settingsFragment.setRetainInstance(true);
        settingsFragment.setArguments(args);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(getId(), settingsFragment);
        transaction.commit();
    }

    public void registerPreferenceListener() {
        // Does nothing until showCallSettings has created the fragment; pair it with
        // unregisterPreferenceListener so the fragment stops receiving preference changes.
        if (settingsFragment != null) {
            settingsFragment.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(settingsFragment);
        }
    }

    public void unregisterPreferenceListener() {
        if (settingsFragment != null) {
            settingsFragment.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(settingsFragment);
        }
    }
}
