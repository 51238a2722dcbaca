/*
 * Shows one of five settings sections, chosen by the integer "stat" extra, inside a preference
 * fragment, and sets the toolbar title to match. The activity writes the static
 * PreferencesFragment.statType before creating the fragment, because onCreatePreferences reads
 * that field to pick the XML and fill in the summaries. While the activity is resumed, the
 * fragment listens for shared-preference changes. Each change refreshes a summary, and for privacy
 * keys it sends the new level to the server through ServerRequests.updateUser. The maps
 * privacyValues and switchValues keep the last confirmed values, so an offline or failed update
 * can put the old value back. Starting and stopping the activity toggles the online heartbeat.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.Views.CustomMakers.AroundListPreferenceView;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.aroundme.util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Section index from the "stat" extra: 0 notifications, 1 privacy, 2 data usage or language, 3
     * feed, 4 chat. Any other value leaves the title unset, and the fragment then loads no
     * preference XML.
     */
    int settingsType;
    PreferencesFragment fragment;
    /**
     * Static so the fragment can read it in its data-usage branch without an instance reference.
     * It is only assigned when settingsType is 2, and only that branch reads it.
     */
    static boolean languageOnly;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent mIntent = getIntent();
        // A missing extra defaults to 0, the notification section.
        settingsType = mIntent.getIntExtra("stat",0);
        setContentView(R.layout.individual_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        getFragmentManager().beginTransaction();
        switch(settingsType){
            case 0 :
                getSupportActionBar().setTitle(getString(R.string.notification));
                break;
            case 1 :
                getSupportActionBar().setTitle(getString(R.string.account_privacy_settings));
                break;
            case 2 :
                // True means the data-usage screen is cut down to the language choice alone.
                languageOnly = getIntent().getBooleanExtra("languageonly",false);
                if(languageOnly){
                    getSupportActionBar().setTitle(getString(R.string.choose_language));
                }
                else {
                    getSupportActionBar().setTitle(getString(R.string.data_usage_settings));
                }

                break;
            case 3 :
                getSupportActionBar().setTitle(getString(R.string.feed_settings));
                break;
            case 4 :
                getSupportActionBar().setTitle(getString(R.string.chat_settings));
                break;
        }

        // Must be assigned before the fragment is built and committed, because the fragment
        // receives no arguments bundle and reads this static field in onCreatePreferences.
        PreferencesFragment.statType = settingsType;
        fragment = new PreferencesFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replacing rather than adding keeps a single fragment in the container.
        fragmentTransaction.replace(R.id.linearlay,fragment);
        fragmentTransaction.commit();
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences
            .OnSharedPreferenceChangeListener{

        /**
         * Section index copied from the activity; it selects which branch of onCreatePreferences
         * runs.
         */
        public static int statType;
        /**
         * Scratch fields reused by each branch in turn to turn a stored string set into an array
         * for summarizeSelection.
         */
        Set<String> selectedValues;
        MultiSelectListPreference multiSelectPreference;
        SwitchPreferenceCompat switchPreference;
        String[] selectedEntries;
        Preference ringtonePreference;
        /**
         * Preferences backing the loaded screen, captured in onCreatePreferences for sections 1 to
         * 4. The multi-select branches of onSharedPreferenceChanged read from this field rather
         * than from the listener parameter.
         */
        SharedPreferences sharedPreferences;
        /**
         * Reused for each list preference in turn; after onCreatePreferences it points at
         * whichever list was handled last.
         */
        AroundListPreferenceView currentListPreference;
        /**
         * Last server-confirmed value for each privacy list key, seeded in section 1.
         * syncPreference writes these back when an update fails and updates them when it succeeds.
         */
        HashMap<String,String> privacyValues = new HashMap<>();
        /**
         * Last server-confirmed checked state for each privacy switch key, with the same seeding
         * and revert role as privacyValues.
         */
        HashMap<String,Boolean> switchValues = new HashMap<>();

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            FirebaseAuth.getInstance().getCurrentUser();

            switch(statType){
                case 0 :
                    addPreferencesFromResource(R.xml.notification_settings);

                    // Reads the stored sound URI so the ringtone row's summary shows its title, or
                    // the default label when nothing is stored.
                    String ringtoneUriString = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                            getString("pref_chat_notification_sound", null);
                    updateRingtoneTitle(PrefHelper.KEY_CHAT_NOTIFICATION_SOUND,ringtoneUriString);

                    currentListPreference = (AroundListPreferenceView)findPreference("pref_chat_vibration");
                    // List summaries show the human-readable entry label for the stored value, not
                    // the raw value.
                    currentListPreference.setSummary(currentListPreference.getEntry());

                    currentListPreference = (AroundListPreferenceView)findPreference("pref_chat_notification_light");
                    currentListPreference.setSummary(currentListPreference.getEntry());
                    // The notification-light list is hidden and disabled, so the user cannot
                    // change it from this screen.
                    currentListPreference.setVisible(false);
                    currentListPreference.setEnabled(false);
                    break;
                case 1 :
                    addPreferencesFromResource(R.xml.privacy_settings);
                    sharedPreferences = getPreferenceManager().getSharedPreferences();

                    currentListPreference = (AroundListPreferenceView) findPreference("profile_image_privacy");
                    currentListPreference.setSummary(currentListPreference.getEntry());
                    // Snapshot of each privacy list's value at load time, so a later failed or
                    // offline update has a value to revert to.
                    privacyValues.put("profile_image_privacy",currentListPreference.getValue());

                    currentListPreference = (AroundListPreferenceView) findPreference("profile_status_privacy");
                    currentListPreference.setSummary(currentListPreference.getEntry());
                    privacyValues.put("profile_status_privacy",currentListPreference.getValue());

                    currentListPreference = (AroundListPreferenceView) findPreference("profile_number_privacy");
                    currentListPreference.setSummary(currentListPreference.getEntry());
                    privacyValues.put("profile_number_privacy",currentListPreference.getValue());

                    currentListPreference = (AroundListPreferenceView) findPreference("profile_activity_status_privacy");
                    currentListPreference.setSummary(currentListPreference.getEntry());
                    privacyValues.put("profile_activity_status_privacy",currentListPreference.getValue());

                    currentListPreference = (AroundListPreferenceView) findPreference("profile_music_privacy");
                    currentListPreference.setSummary(currentListPreference.getEntry());
                    privacyValues.put("profile_music_privacy",currentListPreference.getValue());

                    switchPreference = (SwitchPreferenceCompat)findPreference("priv_anyonefollow");
                    // Switch states are snapshotted the same way into switchValues.
                    switchValues.put("priv_anyonefollow",switchPreference.isChecked());

                    switchPreference = (SwitchPreferenceCompat)findPreference("priv_showinnearby");
                    switchValues.put("priv_showinnearby",switchPreference.isChecked());

                    switchPreference = (SwitchPreferenceCompat)findPreference("priv_anyonemessage");
                    switchValues.put("priv_anyonemessage",switchPreference.isChecked());

                    break;
                case 2 :
                    addPreferencesFromResource(R.xml.data_usage);
                    sharedPreferences = getPreferenceManager().getSharedPreferences();
                    currentListPreference = (AroundListPreferenceView)findPreference("pref_language");
                    // The language summary is filled in both modes, since pref_language stays
                    // visible when languageOnly is set.
                    currentListPreference.setSummary(currentListPreference.getEntry());
                    if(!SettingsActivity.languageOnly){
                        multiSelectPreference = (MultiSelectListPreference) findPreference("data_usage_chat");
                        selectedValues = sharedPreferences.getStringSet("data_usage_chat", null);
                        selectedEntries = selectedValues.toArray(new String[0]);
                        // Stored values are mapped through data_usage_chat_values to their
                        // position, and that position picks the label from data_usage_chat_entry.
                        multiSelectPreference.setSummary(summarizeSelectionWithValues(selectedEntries, R.array.data_usage_chat_entry,R.array.data_usage_chat_values));

                        multiSelectPreference = (MultiSelectListPreference) findPreference("data_usage_feed");
                        selectedValues = sharedPreferences.getStringSet("data_usage_feed", null);
                        selectedEntries = selectedValues.toArray(new String[0]);
                        multiSelectPreference.setSummary(summarizeSelectionWithValues(selectedEntries, R.array.data_usage_feed_entry,R.array.data_usage_feed_values));

                    }
                    else {
                        // Only the language choice is shown
                        findPreference("data_usage_chat").setVisible(false);
                        findPreference("data_usage_feed").setVisible(false);
                        findPreference("media_autodownload_tag").setVisible(false);
                    }
                    break;
                case 3 :
                    addPreferencesFromResource(R.xml.feed_settings);
                    sharedPreferences = getPreferenceManager().getSharedPreferences();

                    multiSelectPreference = (MultiSelectListPreference) findPreference("filter_feed");
                    // Falls back to PrefHelper.getThreadIdSet() when nothing is stored.
                    // Stored feed filter values are indices into feed_filter_options.
                    selectedValues = sharedPreferences.getStringSet("filter_feed", PrefHelper.getThreadIdSet());
                    selectedEntries = selectedValues.toArray(new String[0]);
                    // Empty-string concatenation turns the summary into a plain String before it
                    // is set.
                    multiSelectPreference.setSummary(""+summarizeSelection(selectedEntries, R.array.feed_filter_options));

                    multiSelectPreference = (MultiSelectListPreference) findPreference("pref_filter_feed_notification");
                    selectedValues = sharedPreferences.getStringSet("pref_filter_feed_notification", null);
                    selectedEntries = selectedValues.toArray(new String[0]);
                    // Notification filter values, like the feed filter, are treated as direct
                    // indices into feed_filter_options.
                    multiSelectPreference.setSummary(""+summarizeSelection(selectedEntries, R.array.feed_filter_options));

                    currentListPreference = (AroundListPreferenceView)findPreference("pref_feed_font_size");
                    currentListPreference.setSummary(currentListPreference.getEntry());
                    break;
                case 4 :
                    addPreferencesFromResource(R.xml.chat_settings);
                    sharedPreferences = getPreferenceManager().getSharedPreferences();
                    currentListPreference = (AroundListPreferenceView)findPreference("pref_chat_font_size");
                    currentListPreference.setSummary(currentListPreference.getEntry());
                    break;
            }
        }

        /**
         * Summary form for sets whose stored strings are themselves entry indices; passing no
         * values array makes summarizeSelectionWithValues parse each string as an index.
         */
        String summarizeSelection(String[] choosenEntries,int entryStringRes){
            return summarizeSelectionWithValues(choosenEntries,entryStringRes,null);
        }

        /**
         * Builds "Choosen : label1, label2" or "None Selected". Example: values {"1","2","4"},
         * entries {"Photos","Audio","Video"}, chosen {"4","1"} gives positions 2 and 0 and the
         * text "Choosen : Video, Photos". Labels follow the order of the chosen array, which comes
         * from the set's iteration order.
         */
        String summarizeSelectionWithValues(String[] choosenEntries,int entryStringRes,Integer valueStringRes){
            String[] entities = getResources().getStringArray(entryStringRes);
            // Stays empty when no values array is given, so the parsing loop below does nothing
            // and indexOf is never used.
            String[] values = new String[0];
            String value;
            if(valueStringRes != null){
                values = getResources().getStringArray(valueStringRes);
            }

            value = new String();
            ArrayList<Integer> results = new ArrayList<>();
            ArrayList<Integer> valuesArrayList = new ArrayList<>();

            // Values are compared as integers, so a stored "04" still matches a value of "4".
            for(int i=0; i < values.length; i++){
                valuesArrayList.add(Integer.parseInt(values[i]));
            }

            // Without a values array the stored entries are entry indices themselves
            for(int i=0; i< choosenEntries.length; i++){
                // Entries that do not parse as integers are skipped by the empty catch and add
                // nothing to the summary.
                try {
                    results.add(valueStringRes == null ? Integer.parseInt(choosenEntries
                            [i]):valuesArrayList.indexOf(Integer.parseInt(choosenEntries[i])));
                }
                catch(Exception e){
                }
            }

            for(int j=0; j< results.size(); j++) {
                // The "Choosen : " prefix is added once, before the first label, and later labels
                // are separated by commas.
                if(value.isEmpty()){
                    value += "Choosen : ";
                }
                if(j>0){
                    value += ", ";
                }
                value += entities[results.get(j)];
            }
            // An empty selection, or one where every entry was skipped, shows "None Selected".
            if(value.isEmpty()){
                value = "None Selected";
            }
            return value;
        }

        /**
         * Runs the reaction to a stored change based on the kind of preference. Lists refresh
         * their summary and may push a privacy level to the server. Multi-selects re-summarize
         * their set. Privacy switches push level "2" or "0".
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
            Preference pref = (Preference)findPreference(key);
            String value = null;

            if(pref instanceof ListPreference){
                ListPreference p = (ListPreference)pref;
                p.setSummary(p.getEntry());
                // The stored list value is the numeric privacy level that savePrivacy parses with
                // Integer.parseInt; a missing value reads as "0".
                value = sharedPreferences.getString(key, "0");
                switch(key){
                    // Each privacy list key is sent under its own server field name. The third
                    // argument is the preference key used later to confirm or revert.
                    case "profile_music_privacy":{
                        savePrivacy(value,"priv_profile_music",key);
                        break;
                    }
                    case "profile_activity_status_privacy":{
                        savePrivacy(value,"priv_activity_status",key);
                        break;
                    }
                    case "profile_number_privacy":{
                        savePrivacy(value,"priv_number",key);
                        break;
                    }
                    case "profile_location_privacy":{
                        savePrivacy(value,"location",key);
                        break;
                    }
                    case "profile_image_privacy":{
                        savePrivacy(value,"priv_profile_picture",key);
                        break;
                    }
                    case "profile_status_privacy":{
                        savePrivacy(value,"priv_profile_status",key);
                        break;
                    }
                    case "pref_language":{
                        // The stored language is applied as the locale, and the activity is
                        // recreated so every string reloads in the new language.
                        HotspotUtils.setLocale(getActivity(),HotspotUtils.getUserLocale(getActivity()));
                        getActivity().recreate();
                        break;
                    }
                }
            }
            else if(pref instanceof MultiSelectListPreference){
                MultiSelectListPreference p = (MultiSelectListPreference) pref;
                switch (key){
                    case "data_usage_feed" : {
                        // data_usage_feed maps its stored values through the feed values array
                        // before looking up labels.
                        selectedValues = this.sharedPreferences.getStringSet(key, null);
                        selectedEntries = selectedValues.toArray(new String[0]);
                        p.setSummary(""+summarizeSelectionWithValues(selectedEntries, R.array.data_usage_feed_entry,R.array.data_usage_feed_values));
                        break;
                    }
                    case "filter_feed" :
                    case "pref_filter_feed_notification" : {
                        selectedValues = this.sharedPreferences.getStringSet(key, null);
                        selectedEntries = selectedValues.toArray(new String[0]);
                        p.setSummary(""+summarizeSelection(selectedEntries, R.array.feed_filter_options));
                        break;
                    }
                    // Any other multi-select, such as data_usage_chat, is summarized with the chat
                    // data-usage arrays.
                    default:{
                        selectedValues = this.sharedPreferences.getStringSet(key, null);
                        selectedEntries = selectedValues.toArray(new String[0]);
                        p.setSummary(""+summarizeSelectionWithValues(selectedEntries, R.array.data_usage_chat_entry,R.array.data_usage_chat_values));
                    }
                }
            }
            else if(pref instanceof SwitchPreferenceCompat){
                SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) pref;
                // A switched-off option is sent as level "2", a switched-on one as "0"
                switch (key){
                    case "priv_anyonemessage" : {
                        savePrivacy((switchPreferenceCompat.isChecked() == false)?"2":"0","priv_anyonemessage",key);
                        break;
                    }
                    case "priv_anyonefollow" : {
                        savePrivacy((switchPreferenceCompat.isChecked() == false)?"2":"0","priv_anyonefollow",key);
                        break;
                    }
                    case "priv_showinnearby" : {
                        savePrivacy((switchPreferenceCompat.isChecked() == false)?"2":"0","priv_showinnearby",key);
                        break;
                    }
                }
            }
        }

        /**
         * Confirms or reverts one privacy preference. With revert true, the value saved in
         * privacyValues or switchValues is written back to the preference. With revert false, the
         * preference's current value is recorded as the new confirmed value. A null key or a
         * preference of another type does nothing.
         */
        void syncPreference(String key,boolean revert){
            if(null != key) {
                Preference preference = (Preference) findPreference(key);
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    // The summary is refreshed from the current entry before any revert is
                    // applied.
                    listPreference.setSummary(listPreference.getEntry());
                    if (revert) {
                        String value = privacyValues.get(key);
                        listPreference.setValue(value);
                    }
                    else {
                        privacyValues.put(key, listPreference.getValue());
                    }
                }
                else if (preference instanceof SwitchPreferenceCompat) {
                    SwitchPreferenceCompat switchPreferenceCompat = (SwitchPreferenceCompat) preference;
                    if (revert) {
                        Boolean state = switchValues.get(key);
                        switchPreferenceCompat.setChecked(state);
                    }
                    else {
                        switchValues.put(key, switchPreferenceCompat.isChecked());
                    }
                }
            }
        }

        /**
         * Shows the chosen sound's title as the summary of the preference found by key. A null or
         * empty URI, or the system default notification URI, is shown with the localized default
         * label.
         */
        void updateRingtoneTitle(String key,String uriString){

            ringtonePreference =(Preference) findPreference(key);

            String ringtoneName = "";

            if((uriString != null)&&(!uriString.equals(""))){
                Ringtone ringtoneCheck = RingtoneManager.getRingtone(getActivity(),Uri.parse(uriString));
                // The title is looked up even for the default URI and then replaced by the default
                // label below.
                ringtoneName = ringtoneCheck.getTitle(getContext());

                Uri uri = Uri.parse(uriString);
                if(uri.equals(Settings.System.DEFAULT_NOTIFICATION_URI)){
                    ringtoneName = getString(R.string.default_text);
                }
            }
            else {
                ringtoneName = getString(R.string.default_text);
            }
            ringtonePreference.setSummary(ringtoneName);
        }

        /**
         * Sends one privacy level i under server field prefType, then confirms or reverts prefKey
         * locally. An empty prefType does nothing. Without a network, the preference is reverted
         * and no request is made. On success the progress dialog is dismissed and the new value
         * becomes the confirmed one. On failure the preference is reverted to the last confirmed
         * value.
         */
        public void savePrivacy(final String i, final String prefType,final String prefKey){
            if(!prefType.equals("")) {
                // Offline: put the previous value back right away
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    syncPreference(prefKey, true);
                    return;
                }
                FeedDialogs.showProgress(getActivity(), null, R.string.updating_privacy, true);
                HashMap<String, Object> query = new HashMap<>();
                // The request body is a single "user_privacy" entry built from the field name and
                // the integer level; a non-numeric i would make parseInt throw before any request
                // is sent.
                query.put("user_privacy", ServerRequests.buildParams(prefType, Integer.parseInt(i)));
                ServerRequests.updateUser(getContext(), query, new ObjectListener() {
                    @Override
                    public void onObjectAdded(Object object) {
                        FeedDialogs.dismissProgress();
                        syncPreference(prefKey, false);
                    }

                    @Override
                    public void onObjectRemoved(Object object) {
                        syncPreference(prefKey, true);
                    }
                });
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference)
        {
            // Opens the system ringtone picker for notification sounds, with default and silent
            // choices, preselecting the stored sound or the system default. Request code 1 is
            // matched in onActivityResult.
            if (preference.getKey().equals("pref_chat_notification_sound"))
            {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

                String existingValue = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                        getString("pref_chat_notification_sound", null);
                if (existingValue != null && !existingValue.equals(""))
                {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));
                }
                else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                startActivityForResult(intent, 1);
                return true;
            }
            else if(preference.getKey().equals("pref_chat_auto_delete_now")){
                // Auto-delete runs through the service's static weak reference. The argument 1 is
                // used for chat and 0 for feed, and the returned message is shown as a toast.
                // Without a reference nothing runs, but the click is still reported as handled.
                WeakReference<MainServiceThread> wr = MainServiceThread.serviceRef;
                if(wr != null){
                    wr.get().autoDeleteNow(1, new StringListener() {
                        @Override
                        public void onStringSelected(String message) {
                            Toast.makeText(PreferencesFragment.this.getContext(),message,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return true;
            }
            else if(preference.getKey().equals("pref_feed_auto_delete_now")){
                WeakReference<MainServiceThread> wr = MainServiceThread.serviceRef;
                if(wr != null){
                    wr.get().autoDeleteNow(0, new StringListener() {
                        @Override
                        public void onStringSelected(String message) {
                            Toast.makeText(PreferencesFragment.this.getContext(),message,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return true;
            }

            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent)
        {
            // Only an OK result for request code 1 is handled; every result still reaches the
            // superclass below.
            if (resultCode == Activity.RESULT_OK && requestCode == 1)
            {
                Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI, which the picker returns for the silent choice, leaves the
                // stored sound unchanged.
                if (uri != null)
                {
                    // commit() writes synchronously, so the stored value is in place before the
                    // summary is refreshed from the same URI.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString("pref_chat_notification_sound", uri.toString()).commit();
                    updateRingtoneTitle(PrefHelper.KEY_CHAT_NOTIFICATION_SOUND,uri.toString());
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow acts like the back button.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with unregistering in onPause, so preference changes are only
        // handled while the screen is in the foreground. It relies on fragment having been created
        // in onCreate.
        fragment.getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(fragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragment.getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(fragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The heartbeat is marked online while this screen is visible and offline in onStop,
        // before the superclass call.
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }

    @Override
    public void onStop() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onStop();
    }

    /**
     * The activity's own listener recreates the whole screen whenever it is called.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        recreate();
    }
}
