/*
 * Smoke test: builds MainActivity, checks the Home title, that the drawer has one row per
 * fullNavList entry and that the ad container holds an AdView, then saves two records through the
 * log form and expects Home to count 2.
 */
package andrew.arproductions.healthlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndCountsTwoLogs() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals("Home", activity.getTitle().toString());
        // The drawer lists every section, and the ad stand-in sits below the content
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(activity.fullNavList.size(), drawer.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.ad_container).findViewById(R.id.adView) instanceof AdView);
        // Each round opens the form with the floating button, enters a duration of 2 and saves,
        // idling after each step so the fragment change and save finish first.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.fab_new_log).performClick();
            ShadowLooper.idleMainLooper();
            ((EditText) activity.findViewById(R.id.editText_duration)).setText("2");
            activity.findViewById(R.id.button_save_log).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals("2", ((TextView) activity.findViewById(R.id.textView_total_logs)).getText().toString());
    }
}
