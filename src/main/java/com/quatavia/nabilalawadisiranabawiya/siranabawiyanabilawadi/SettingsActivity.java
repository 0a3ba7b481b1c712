/*
 * Hosts a preference fragment that shows the preferences defined in R.xml.settings as the whole
 * content of this activity.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen: whether a track plays as soon as its download ends.
 */
public class SettingsActivity extends AppCompatActivity {
    static final String KEY_AUTOPLAY = "autoplay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a recreate the fragment manager restores the existing
        // fragment, and replacing it again would add a fresh one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }
}
