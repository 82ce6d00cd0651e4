/*
 * Preferences screen built from R.xml.preferences that watches the "interfaceLanguage" list. When
 * the user picks a different language, it broadcasts a LanguageChangedEvent on the default
 * EventBus once the screen stops.
 */
package com.dalvirel.ui.activity;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dalvirel.R;
import com.dalvirel.event.LanguageChangedEvent;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    /**
     * Set by any accepted change to a different language and never reset while this screen lives.
     */
    boolean isLanguageChanged = false;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        ListPreference languagePreference = (ListPreference) findPreference("interfaceLanguage");
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Picking the value already selected leaves the flag unset; returning true lets
                // the new value be saved in both cases.
                if (!newValue.equals(((ListPreference) preference).getValue())) {
                    isLanguageChanged = true;
                }
                return true;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isLanguageChanged) {
            EventBus.getDefault().post(new LanguageChangedEvent());
        }
    }
}
