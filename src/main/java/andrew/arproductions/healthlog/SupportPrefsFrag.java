package andrew.arproductions.healthlog;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * An androidx Fragment that shows an android.preference screen, in the way the framework's
 * PreferenceFragment does, so that settings can live among the app's support fragments.
 */
public class SupportPrefsFrag extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager must exist before a subclass adds its preferences in onCreate.
        mPreferenceManager = new PreferenceManager(requireActivity(), FIRST_REQUEST_CODE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(requireActivity());
        mList.setId(android.R.id.list);
        bindPreferences();
        return mList;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceScreen = mPreferenceManager.inflateFromResource(requireActivity(), preferencesResId, mPreferenceScreen);
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        if (mPreferenceScreen != null && mList != null) {
            mPreferenceScreen.bind(mList);
        }
    }
}
