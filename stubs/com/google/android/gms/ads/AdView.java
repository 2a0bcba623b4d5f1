/*
 * Stand-in for an AdMob banner view, an outside service that can't be had here.
 * It makes no network calls: it reserves about 50dp of height and, once loadAd is
 * called, shows a plain placeholder reading "Ad" (dark text on light grey).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private final TextView placeholder;
    private AdRequest request;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int minHeight = Math.round(50 * context.getResources().getDisplayMetrics().density);
        setMinimumHeight(minHeight);

        placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.rgb(0x42, 0x42, 0x42));
        placeholder.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        placeholder.setMinimumHeight(minHeight);
        placeholder.setVisibility(View.INVISIBLE);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Keeps the request and shows the placeholder; nothing is fetched. */
    public void loadAd(AdRequest adRequest) {
        request = adRequest;
        placeholder.setVisibility(View.VISIBLE);
    }

    public void pause() {
    }

    public void resume() {
    }

    /** Drops the request and hides the placeholder. */
    public void destroy() {
        request = null;
        placeholder.setVisibility(View.INVISIBLE);
    }
}
