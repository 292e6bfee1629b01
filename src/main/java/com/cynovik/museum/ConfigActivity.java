/*
 * Shows and edits tuning values for radius scanning, beacon filtering, floor plan pending time and
 * NTT settings, all of which live in static fields or static accessors of other classes. onCreate
 * fills each widget from the current value and attaches listeners that write edits straight back,
 * and onClick steps the numeric values up or down and refreshes the matching TextView. onPause
 * hands every value to saveData, which writes it to the default SharedPreferences under fixed
 * keys. loadData reads those keys back into the statics and falls back to defaults, so the statics
 * only hold saved values after loadData has run.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.guide.R;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.sdk.location.beacon.BeaconFilter;
import com.cynovik.sdk.location.beacon.radius.RadiusManager;

import org.apache.commons.lang3.StringUtils;

public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = ConfigActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle("Configuration");
        setContentView(R.layout.activity_config);

        // findViewById only finds these views after setContentView above has inflated the layout.
        EditText portText = findViewById(R.id.ntt_port);
        portText.setText(String.valueOf(NttSettings.getNttPort()));
        // The listener is attached after the initial setText, so filling the field does not write
        // the port back.
        portText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every keystroke. Blank text is ignored, so clearing the field keeps
                // the last port. Text that is not an int, such as "80a" or "99999999999", throws
                // NumberFormatException and is only printed, leaving NttSettings unchanged.
                String txt = s.toString();
                if (StringUtils.isNotBlank(txt)) {
                    try {
                        int nttPort = Integer.parseInt(txt);
                        NttSettings.setNttPort(nttPort);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Switch autoDirModeSwitch = findViewById(R.id.switch_auto_dir_mode);
        autoDirModeSwitch.setChecked(NttSettings.isAutoDirMode());
        // Each toggle is written to NttSettings at once, not only when the screen closes.
        autoDirModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            NttSettings.setAutoDirMode(isChecked);
        });

        Spinner spinner = findViewById(R.id.spinner_stim_pattern);
        // The label order fixes the mapping to patterns: position 0 is pattern 1, 1 is 2, and 2 is
        // 3.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, new String[] {
                "Continuous vibration",
                "Intermittent vibration",
                "Sinusoidal amplitude modulation" });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Stimulation patterns are 1-based, spinner positions 0-based
        spinner.setSelection(NttSettings.getStimPattern() - 1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the 0-based position to a 1-based pattern, for example "Sinusoidal
                // amplitude modulation" at position 2 stores pattern 3.
                NttSettings.setStimPattern(position + 1);
            }

            // With nothing selected, the stored pattern stays as it was.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((TextView) findViewById(R.id.scan_period)).setText(String.valueOf(RadiusManager.sScanPeriod));
        ((TextView) findViewById(R.id.rssi_avg_period)).setText(String.valueOf(RadiusManager.sDefaultSampleExpirationMillis));
        ((TextView) findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
        ((TextView) findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
        ((TextView) findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate arrives as android.R.id.home. Finishing runs onPause,
        // so the values are saved on this path as well.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The view id picks which value changes. Both periods step by 100 and the three counts step by
     * 1. The plus buttons have no upper limit, and each minus button has its own floor.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.plus_scan_period: {
                RadiusManager.sScanPeriod += 100;
                ((TextView) findViewById(R.id.scan_period)).setText(String.valueOf(RadiusManager.sScanPeriod));
            } break;
            case R.id.minus_scan_period: {
                long period = RadiusManager.sScanPeriod;
                // The check is ">=", so 100 can drop to 0, while a value such as 50 stays
                // unchanged.
                if (period >= 100) {
                    RadiusManager.sScanPeriod = period - 100;
                    ((TextView) findViewById(R.id.scan_period)).setText(String.valueOf(RadiusManager.sScanPeriod));
                }
            } break;

            case R.id.plus_rssi_avg_period: {
                RadiusManager.sDefaultSampleExpirationMillis += 100;
                ((TextView) findViewById(R.id.rssi_avg_period)).setText(String.valueOf(RadiusManager.sDefaultSampleExpirationMillis));
            } break;
            case R.id.minus_rssi_avg_period: {
                long period = RadiusManager.sDefaultSampleExpirationMillis;
                // The check is strict, so from the default 3000 the lowest value this can reach is
                // 100, never 0, unlike the scan period.
                if (period > 100) {
                    RadiusManager.sDefaultSampleExpirationMillis = period - 100;
                    ((TextView) findViewById(R.id.rssi_avg_period)).setText(String.valueOf(RadiusManager.sDefaultSampleExpirationMillis));
                }
            } break;

            case R.id.plus_max_bad_data: {
                ++BeaconFilter.sMaxBadData;
                ((TextView) findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
            } break;
            case R.id.minus_max_bad_data: {
                int badData = BeaconFilter.sMaxBadData;
                // Stops at 0. The decremented local is assigned back, so the count never goes
                // negative.
                if (badData > 0) {
                    BeaconFilter.sMaxBadData = --badData;
                    ((TextView) findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
                }
            } break;

            case R.id.plus_recent_good_data: {
                ++BeaconFilter.sRecentGoodData;
                ((TextView) findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
            } break;
            case R.id.minus_recent_good_data: {
                int recentData = BeaconFilter.sRecentGoodData;
                // Same floor at 0 as the bad data count.
                if (recentData > 0) {
                    BeaconFilter.sRecentGoodData = --recentData;
                    ((TextView) findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
                }
            } break;

            case R.id.plus_pending_data: {
                ++FloorPlanFrag.sMaxPendingActiveSeconds;
                ((TextView) findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
            } break;
            case R.id.minus_pending_data: {
                int pendingTime = FloorPlanFrag.sMaxPendingActiveSeconds;
                // Same floor at 0. From the loadData default of 2, two presses reach 0.
                if (pendingTime > 0) {
                    FloorPlanFrag.sMaxPendingActiveSeconds = --pendingTime;
                    ((TextView) findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
                }
            } break;
        }
    }

    @Override
    protected void onPause() {
        // Saving on every pause writes the edits whenever the screen leaves the foreground, not
        // only when it is finished.
        super.onPause();
        saveData(this);
    }

    public static void loadData(Context context) {
        // Each key and its type must match saveData. SharedPreferences throws ClassCastException
        // when a key holds another type, for example if getInt reads a key written with putLong.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The first five values use fixed defaults when no key is stored: 2, 0, 1, 1000 and 3000.
        FloorPlanFrag.sMaxPendingActiveSeconds = sharedPrefs.getInt("max_pending_active_seconds", 2);

        BeaconFilter.sMaxBadData = sharedPrefs.getInt("max_bad_data", 0);
        BeaconFilter.sRecentGoodData = sharedPrefs.getInt("recent_good_data", 1);

        RadiusManager.sScanPeriod = sharedPrefs.getLong("scan_period", 1000);
        RadiusManager.sDefaultSampleExpirationMillis = sharedPrefs.getLong("rssi_avg_period", 3000);

        // For the NTT values, the current NttSettings value is the default, so a missing key
        // leaves that setting untouched.
        NttSettings.setNttPort(sharedPrefs.getInt("ntt_port", NttSettings.getNttPort()));

        NttSettings.setAutoDirMode(sharedPrefs.getBoolean("auto_dir_mode", NttSettings.isAutoDirMode()));

        NttSettings.setStimPattern(sharedPrefs.getInt("stim_pattern", NttSettings.getStimPattern()));
    }

    /**
     * Writes all eight values that loadData reads, under the same keys and types.
     */
    public static void saveData(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putInt("max_pending_active_seconds", FloorPlanFrag.sMaxPendingActiveSeconds);

        edit.putInt("max_bad_data", BeaconFilter.sMaxBadData);
        edit.putInt("recent_good_data", BeaconFilter.sRecentGoodData);

        edit.putLong("scan_period", RadiusManager.sScanPeriod);
        edit.putLong("rssi_avg_period", RadiusManager.sDefaultSampleExpirationMillis);

        edit.putInt("ntt_port", NttSettings.getNttPort());

        edit.putBoolean("auto_dir_mode", NttSettings.isAutoDirMode());

        edit.putInt("stim_pattern", NttSettings.getStimPattern());

        // apply updates the in-memory preferences at once, writes to disk in the background and
        // reports no failure.
        edit.apply();
    }
}
