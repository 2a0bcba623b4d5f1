/*
 * Fragment that inflates an ad layout and loads a banner into its adView once the hosting activity
 * is created. The AdView then follows the fragment's lifetime: it is paused, resumed and destroyed
 * from the matching fragment callbacks. Each of those callbacks checks for null because mAdView is
 * only assigned in onActivityCreated.
 */
package andrew.arproductions.healthlog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 ************************************************************************
 * A Fragment to handle Admob advertising and integrate into the layout
 ************************************************************************
 */
public class AdManager extends Fragment {

    private AdView mAdView;

    public AdManager() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView returned the inflated fragment_ad
        // layout, which must contain R.id.adView.
        mAdView = getView().findViewById(R.id.adView);

        // Requests from each listed test device id are served test ads instead of live ones; other
        // devices get normal ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("9B952FE1E3A02F96CED838CC8A58D125")
                .addTestDevice("FBE5741616EFB0E99B18AC618C8F579A")
                .addTestDevice("035E94E6C051BDD5EE9747AE1FEE85BB")
                .addTestDevice("F4F8BA92DF1B0F40A2525E1BA633E16C")
                .addTestDevice("58D26801484412819C3076477B748926")
                .build();

        mAdView.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_ad, container, false);
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
