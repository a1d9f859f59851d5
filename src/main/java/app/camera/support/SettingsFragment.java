/*
 * Fills the screen from the preferences resource under rootKey; the port entered there is the one
 * the service binds.
 */
package app.camera.support;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.torvolin.LiveCamera.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
