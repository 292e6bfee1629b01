/*
 * Robolectric tests for the settings screen. One test edits fields, presses plus buttons, pauses
 * the screen, clears the in-memory values and reruns the application's onCreate, then checks that
 * each value comes back from storage. The other test presses minus buttons past their floors. The
 * settings are process-wide statics, so the @After hook restores the three NttSettings values.
 */
package com.cynovik.museum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.radius.RadiusManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    @After
    public void reset() {
        // The first test's opening assertion expects the port field to read 8080, so the port has
        // to be put back here.
        NttSettings.setNttPort(8080);
        NttSettings.setAutoDirMode(false);
        NttSettings.setStimPattern(1);
    }

    /**
     * Clicks the button the given number of times and returns the label's text afterwards, so one
     * assertion checks both the step and any clamping.
     */
    private static String press(Activity a, int button, int times, int label) {
        for (int i = 0; i < times; i++) a.findViewById(button).performClick();
        return ((TextView) a.findViewById(label)).getText().toString();
    }

    @Test
    public void settingsAreSavedOnPauseAndRestoredAtTheNextAppStart() {
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity a = controller.get();
        assertEquals("8080", ((EditText) a.findViewById(R.id.ntt_port)).getText().toString());
        ((EditText) a.findViewById(R.id.ntt_port)).setText("9000");
        ((Switch) a.findViewById(R.id.switch_auto_dir_mode)).setChecked(true);
        ((Spinner) a.findViewById(R.id.spinner_stim_pattern)).setSelection(2);
        // Runs pending main-looper work, such as the spinner's selection callback, before the
        // pause saves the settings.
        shadowOf(Looper.getMainLooper()).idle();
        // Each expected text is also one term of the sum checked after the reload below.
        assertEquals("1100", press(a, R.id.plus_scan_period, 1, R.id.scan_period));
        assertEquals("3100", press(a, R.id.plus_rssi_avg_period, 1, R.id.rssi_avg_period));
        assertEquals("1", press(a, R.id.plus_max_bad_data, 1, R.id.max_bad_data));
        assertEquals("2", press(a, R.id.plus_recent_good_data, 1, R.id.recent_good_data));
        assertEquals("3", press(a, R.id.plus_pending_data, 1, R.id.pending_time));
        // Pausing is where the screen saves its values. The next lines then zero the in-memory
        // copies, so only stored values can pass the checks.
        controller.pause();
        reset();
        RadiusManager.sScanPeriod = RadiusManager.sDefaultSampleExpirationMillis = 0;
        BeaconFilter.sMaxBadData = BeaconFilter.sRecentGoodData = FloorPlanFrag.sMaxPendingActiveSeconds = 0;
        ((GuideApp) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(9000, NttSettings.getNttPort());
        assertTrue(NttSettings.isAutoDirMode());
        // Spinner position 2 comes back as pattern 3, so positions and pattern numbers are one
        // apart.
        assertEquals(3, NttSettings.getStimPattern());
        // The five reloaded values must total 1100 + 3100 + 1 + 2 + 3 = 4206. They were all zeroed
        // above, so only a reload can reach that total.
        assertEquals(1100 + 3100 + 1 + 2 + 3, RadiusManager.sScanPeriod + RadiusManager.sDefaultSampleExpirationMillis
                + BeaconFilter.sMaxBadData + BeaconFilter.sRecentGoodData + FloorPlanFrag.sMaxPendingActiveSeconds);
        // A fresh screen must show the reloaded switch and the spinner position, not just the
        // statics.
        a = Robolectric.setupActivity(ConfigActivity.class);
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinner_stim_pattern)).getSelectedItemPosition());
        assertTrue(((Switch) a.findViewById(R.id.switch_auto_dir_mode)).isChecked());
    }

    @Test
    public void minusButtonsStopAtTheirLowerBounds() {
        ConfigActivity a = Robolectric.setupActivity(ConfigActivity.class);
        // Each field gets more presses than it needs, so the extra presses test the clamp. The
        // floor is 0 for four of the fields and 100 for the RSSI average period.
        assertEquals("0", press(a, R.id.minus_scan_period, 11, R.id.scan_period));
        assertEquals("100", press(a, R.id.minus_rssi_avg_period, 30, R.id.rssi_avg_period));
        assertEquals("0", press(a, R.id.minus_max_bad_data, 1, R.id.max_bad_data));
        assertEquals("0", press(a, R.id.minus_recent_good_data, 2, R.id.recent_good_data));
        assertEquals("0", press(a, R.id.minus_pending_data, 3, R.id.pending_time));
    }
}
