package net.evvebex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits "incall_rings" and "endcall_exit" in the default shared preferences, where the dialer and
 * the call screen read them.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.my_preferences);
    }
}
