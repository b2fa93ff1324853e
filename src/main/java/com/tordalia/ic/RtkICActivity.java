/*
 * Lets the user pick a Wi-Fi chip from a fixed table and adjust its 5G, 802.11AC, bandwidth,
 * antenna and Bluetooth settings before moving on to RtkMainActivity. Choosing a chip in the first
 * spinner sets the check boxes and rebuilds the bandwidth and antenna spinners. The lists behind
 * those spinners are held in mBWList and mAntList and depend on AC support and the spatial stream
 * count. The very first selection restores values saved in the "mp_settings" preferences instead
 * of the table defaults. onPause reads every control back, turns spinner labels into integer codes
 * through mBWMap and mAntMap, and stores the result both in static fields of ArticleActivity and
 * in the preferences.
 */
package com.tordalia.ic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordalia.R;
import com.tordalia.main.RtkMainActivity;
import com.tordalia.mptool.ArticleActivity;

import java.util.Arrays;
import java.util.HashMap;

public class RtkICActivity extends Activity {
    public static final String TAG = "RtkICActivity";
    private SharedPreferences mPref;
    /**
     * Chip table whose names fill the IC spinner in the same order, so a spinner position indexes
     * straight into this array. The fifth and sixth arguments are bandwidth and antenna codes as
     * in mBWMap and mAntMap; for example, 8814AU has 3 spatial streams and antenna code 3 (4T4R).
     */
    private static final ICFeature[] mICList = {
        new ICFeature("8723BS",  1, false, false, 1, 0,  true),
        new ICFeature("8812AU",  2, true ,  true, 2, 1, false),
        new ICFeature("8814AU",  3, true ,  true, 2, 3, false),
        new ICFeature("8188ETV", 1, false, false, 1, 0, false),
        new ICFeature("8192EU",  2, false, false, 1, 1, false),
    };

    /**
     * Offered when AC is off; it holds only code 1, so a stored code of 0, 2 or 3 finds no match
     * in this list.
     */
    private static final String[] mBWListNoAC = {
        "40MHz",
    };

    private static final String[] mBWListAC = {
        "80MHz",
        "160MHz",
    };

    /**
     * Antenna lists by spatial stream count; each starts at that count, so a 2-stream chip is
     * offered 2T2R and up, and any count above three falls to the 4T4R-only list.
     */
    private static final String[] mAntList1S = {
        "1T1R",
        "2T2R",
        "3T3R",
        "4T4R",
    };

    private static final String[] mAntList2S = {
        "2T2R",
        "3T3R",
        "4T4R",
    };

    private static final String[] mAntList3S = {
        "3T3R",
        "4T4R",
    };

    private static final String[] mAntList4S = {
        "4T4R",
    };

    /**
     * Label-to-code maps used by onPause to turn the selected spinner text back into the integers
     * that updateBandwidthSpinner and updateAntennaSpinner translate forward.
     */
    private static final HashMap<String, Integer> mBWMap = new HashMap<String, Integer>() {{
        put("20MHz", Integer.valueOf(0));
        put("40MHz", Integer.valueOf(1));
        put("80MHz", Integer.valueOf(2));
        put("160MHz", Integer.valueOf(3));
    }};

    private static final HashMap<String, Integer> mAntMap = new HashMap<String, Integer>() {{
        put("1T1R", Integer.valueOf(0));
        put("2T2R", Integer.valueOf(1));
        put("3T3R", Integer.valueOf(2));
        put("4T4R", Integer.valueOf(3));
    }};

    /**
     * Lists behind the bandwidth and antenna adapters; they are reassigned before every adapter
     * rebuild, so onPause can index them with the spinner positions.
     */
    private String[] mBWList = null;
    private String[] mAntList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ic);

        // Show version name at top
        try {
            // The version name is appended to the text the layout gives tv_ver_info; if the
            // package lookup fails, the label keeps its layout text.
            String versionName = getBaseContext()
                    .getPackageManager()
                    .getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
            TextView ver_info = (TextView) findViewById(R.id.tv_ver_info);
            ver_info.setText(ver_info.getText() + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Init shared preference
        mPref = getApplicationContext().getSharedPreferences(
                "mp_settings",
                Context.MODE_PRIVATE);

        // Init IC spinner and buttons
        initWiFiICSpinner();
        initNextButton();
        initMPToggleButton();
    }

    /**
     * Runs when the activity leaves the foreground, including when the Next button opens
     * RtkMainActivity, so the chosen settings are published before that screen starts.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Get preferences editor
        SharedPreferences.Editor editor = mPref.edit();

        // Save IC name
        Spinner ic_sp = (Spinner) findViewById(R.id.sp_ic_ic);
        // The position maps directly onto mICList because the spinner adapter was built from it in
        // order.
        int ic = ic_sp.getSelectedItemPosition();
        ArticleActivity.mICName = mICList[ic].ic_name;
        ArticleActivity.mSpatialStream = mICList[ic].spatial_stream;
        editor.putString("ic_ic", ArticleActivity.mICName);

        // Save IC 5G supporting
        CheckBox g5_cb = (CheckBox) findViewById(R.id.cb_ic_5g);
        boolean g5 = g5_cb.isChecked();
        ArticleActivity.mSupport5G = g5;
        editor.putBoolean("ic_5g", ArticleActivity.mSupport5G);

        // Save IC AC supporting
        CheckBox ac_cb = (CheckBox) findViewById(R.id.cb_ic_ac);
        boolean ac = ac_cb.isChecked();
        ArticleActivity.mSupportAC = ac;
        editor.putBoolean("ic_ac", ArticleActivity.mSupportAC);

        // Save IC Bandwidth
        Spinner bw_sp = (Spinner) findViewById(R.id.sp_ic_bw);
        int bw = bw_sp.getSelectedItemPosition();
        // The position indexes mBWList, the list behind the current adapter; for example, position
        // 1 with the AC list gives "160MHz", stored as code 3.
        ArticleActivity.mBandwidth = mBWMap.get(mBWList[bw]);
        editor.putInt("ic_bw", ArticleActivity.mBandwidth);

        // Save IC Antenna
        Spinner ant_sp = (Spinner) findViewById(R.id.sp_ic_ant);
        int ant = ant_sp.getSelectedItemPosition();
        // The same label-to-code step for antennas: with mAntList2S, position 0 is "2T2R", stored
        // as code 1.
        ArticleActivity.mRfType = mAntMap.get(mAntList[ant]);
        editor.putInt("ic_ant", ArticleActivity.mRfType);

        // Save IC Bluetooth supporting
        CheckBox bt_cb = (CheckBox) findViewById(R.id.cb_ic_bt);
        boolean bt = bt_cb.isChecked();
        ArticleActivity.mSupportBT = bt;
        editor.putBoolean("ic_bt", ArticleActivity.mSupportBT);

        // Apply the change
        editor.commit();
    }

    /**
     * Builds the IC spinner, preselects the saved chip name and attaches the listener that drives
     * every other control; it reads mPref, so it runs only after onCreate has assigned it.
     */
    private void initWiFiICSpinner() {
        // Init the wifi ic spinner list
        String[] mICNameList = new String[mICList.length];
        for (int i = 0; i < mICList.length; i++) {
            mICNameList[i] = mICList[i].ic_name;
        }
        // Bind IC item to adapter
        Spinner ic_sp = (Spinner) findViewById(R.id.sp_ic_ic);
        ArrayAdapter<String> ic_adapter = new ArrayAdapter<String>(
                getBaseContext(),
                android.R.layout.simple_spinner_item,
                mICNameList);

        ic_adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        ic_sp.setAdapter(ic_adapter);

        // Read saved IC name
        String ic_name = mPref.getString("ic_ic", "");
        // Get saved IC index
        int ic = Arrays.asList(mICNameList).indexOf(ic_name);
        if (ic >= 0) {
            ic_sp.setSelection(ic);
        }
        // Add listener to update other ic button
        ic_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Marks the first selection event; that one rebuilds the controls from saved
            // preferences, and later ones use the table entry for the chosen chip.
            private boolean init_state = true;
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                    View selectedItemView, int position, long id) {
                // Update the check button of 5G, AC, BT, RF Type and Bandwidth
                ICFeature ic = mICList[position];
                int ss = ic.spatial_stream;

                // Only the spatial stream count comes from the table here; 5G, AC, bandwidth,
                // antenna and Bluetooth come from preferences, defaulting to off, code 1 (40MHz)
                // and code 1 (2T2R).
                if (init_state == true) {
                    init_state = false;
                    // First state to read saved settings
                    boolean g5 = mPref.getBoolean("ic_5g", false);
                    boolean ac = mPref.getBoolean("ic_ac", false);
                    int bandwidth = mPref.getInt("ic_bw", 1);
                    int antenna   = mPref.getInt("ic_ant", 1);
                    boolean bt = mPref.getBoolean("ic_bt", false);
                    // The order below matters: AC is enabled only when 5G is supported, and the
                    // bandwidth list is chosen from AC support before its adapter is built. Each
                    // update call follows its init call because a new adapter drops any earlier
                    // selection. For 8812AU the AC list is used and code 2 selects "80MHz"; for
                    // 8192EU, 2 streams give mAntList2S and code 1 selects "2T2R".
                    ic = new ICFeature(ic_name, ss, g5, ac, bandwidth, antenna, bt);
                }

                // Init 5G check button
                init5GCheckBox(true);
                // Update state according to support state
                update5GCheckBox(ic.isSupport5G);

                // Init AC check button according to 5G support
                initACCheckBox(ic.isSupport5G);
                // Update state according to support state
                updateACCheckBox(ic.isSupportAC);

                // Update Bandwidth spinner list according to AC support
                mBWList = (ic.isSupportAC == false)? mBWListNoAC : mBWListAC;
                // Init Bandwidth spinner
                initBandwidthSpinner();
                // Update state according to support state
                updateBandwidthSpinner(ic.bandwidth);

                // Update Antenna spinner list according to spatial stream
                mAntList = (ss == 1)?
                        mAntList1S : (ss == 2)?
                                mAntList2S : (ss == 3)?
                                        mAntList3S : mAntList4S;
                // Init Antenna spinner
                initAntennaSpinner();
                // Update state according to support state
                updateAntennaSpinner(ic.antenna);

                // Init Bluetooth check button
                initBluetoothCheckBox(true);
                // Update state according to support state
                updateBluetoothCheckBox(ic.isSupportBT);
            }

            // When the selection is cleared, the controls keep their last state.
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Enables the 5G box and attaches its click handler; setOnClickListener replaces the handler
     * from any earlier call, so handlers do not stack across chip changes.
     */
    private void init5GCheckBox(boolean enable) {
        CheckBox g5_cb = (CheckBox) findViewById(R.id.cb_ic_5g);
        g5_cb.setEnabled(enable);
        // Add listener to update 5G state
        g5_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked does not fire click listeners, so unchecking AC here leaves the AC
                // handler silent, and the bandwidth list is reset explicitly. Re-checking 5G only
                // re-enables AC, because AC is still unchecked and the non-AC list still applies.
                if (!g5_cb.isChecked()) {
                    // Disable the 802.11AC selection
                    initACCheckBox(false);

                    // Force to uncheck the 802.11AC checkbox
                    updateACCheckBox(false);

                    // Update Bandwidth spinner list when 5G is unchecked
                    mBWList = mBWListNoAC;
                    // Init Bandwidth spinner
                    initBandwidthSpinner();
                } else {
                    // Update the 802.11AC state to controllable
                    initACCheckBox(true);
                }
            }
        });
    }

    /**
     * Sets the check state without firing the click handler, so dependent controls are not
     * refreshed by this call.
     */
    private void update5GCheckBox(boolean isSupport5G) {
        CheckBox g5_cb = (CheckBox) findViewById(R.id.cb_ic_5g);
        g5_cb.setChecked(isSupport5G);
    }

    /**
     * Enabling does not change the check state; the click handler swaps the bandwidth list to
     * match AC and rebuilds the spinner, which returns its selection to the first entry.
     */
    private void initACCheckBox(boolean enable) {
        CheckBox ac_cb = (CheckBox) findViewById(R.id.cb_ic_ac);
        ac_cb.setEnabled(enable);
        // Add listener to update AC check button
        ac_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update Bandwidth spinner list according to 802.11AC
                mBWList = (!ac_cb.isChecked())? mBWListNoAC : mBWListAC;
                // Init Bandwidth spinner
                initBandwidthSpinner();
            }
        });
    }

    private void updateACCheckBox(boolean isSupportAC) {
        CheckBox ac_cb = (CheckBox) findViewById(R.id.cb_ic_ac);
        ac_cb.setChecked(isSupportAC);
    }

    /**
     * Installs a fresh adapter over mBWList, so callers assign mBWList first; the previous
     * selection is not carried over.
     */
    private void initBandwidthSpinner() {
        // Init the bandwidth spinner list
        Spinner bw_sp = (Spinner) findViewById(R.id.sp_ic_bw);
        ArrayAdapter<String> bw_adapter = new ArrayAdapter<String>(
                getBaseContext(),
                android.R.layout.simple_spinner_item,
                mBWList);

        bw_adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        bw_sp.setAdapter(bw_adapter);
    }

    /**
     * Translates a bandwidth code back into its label and selects it only if the current list
     * contains it. Code 0 ("20MHz") matches neither list, and code 2 against the non-AC list gives
     * -1, so the first entry stays selected; an unknown code leaves bw null, which indexOf also
     * reports as -1.
     */
    private void updateBandwidthSpinner(int bandwidth) {
        Spinner bw_sp = (Spinner) findViewById(R.id.sp_ic_bw);
        String bw = null;

        if (bandwidth == 0)      bw = "20MHz";
        else if (bandwidth == 1) bw = "40MHz";
        else if (bandwidth == 2) bw = "80MHz";
        else if (bandwidth == 3) bw = "160MHz";

        int pos = Arrays.asList(mBWList).indexOf(bw);
        if (pos >= 0) {
            bw_sp.setSelection(pos);
        }
    }

    /**
     * Same pattern as the bandwidth spinner, built over mAntList.
     */
    private void initAntennaSpinner() {
        // Init the antenna spinner list
        Spinner ant_sp = (Spinner) findViewById(R.id.sp_ic_ant);
        ArrayAdapter<String> ant_adapter = new ArrayAdapter<String>(
                getBaseContext(),
                android.R.layout.simple_spinner_item,
                mAntList);

        ant_adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        ant_sp.setAdapter(ant_adapter);
    }

    /**
     * Mirrors updateBandwidthSpinner for antenna codes; code 0 ("1T1R") appears only in
     * mAntList1S, so for a 2-stream chip it is not found and 2T2R stays selected.
     */
    private void updateAntennaSpinner(int antenna) {
        Spinner ant_sp = (Spinner) findViewById(R.id.sp_ic_ant);
        String ant = null;

        if (antenna == 0)      ant = "1T1R";
        else if (antenna == 1) ant = "2T2R";
        else if (antenna == 2) ant = "3T3R";
        else if (antenna == 3) ant = "4T4R";

        int pos = Arrays.asList(mAntList).indexOf(ant);
        if (pos >= 0) {
            ant_sp.setSelection(pos);
        }
    }

    /**
     * Bluetooth has no dependent controls, so unlike the 5G and AC boxes no click handler is
     * attached.
     */
    private void initBluetoothCheckBox(boolean enable) {
        CheckBox bt_cb = (CheckBox) findViewById(R.id.cb_ic_bt);
        bt_cb.setEnabled(enable);
    }

    private void updateBluetoothCheckBox(boolean isSupportBT) {
        CheckBox bt_cb = (CheckBox) findViewById(R.id.cb_ic_bt);
        bt_cb.setChecked(isSupportBT);
    }

    /**
     * Only starts RtkMainActivity; the settings are saved by onPause as this activity goes to the
     * background.
     */
    private void initNextButton() {
        Button next_btn = (Button) findViewById(R.id.btn_ic_next);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to next page - RtkMainActivity
                Intent intent = new Intent(RtkICActivity.this, RtkMainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Each click copies the toggle state into ArticleActivity.MANUAL_ENABLE_WIFI and colours the
     * text blue when on and black when off; the two checks are exclusive, so exactly one branch
     * runs.
     */
    private void initMPToggleButton() {
        final ToggleButton mp_init_btn = (ToggleButton) findViewById(R.id.mp_init_toggleButton);
        mp_init_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mp_init_btn.isChecked()) {
                    ArticleActivity.MANUAL_ENABLE_WIFI = false;
                    mp_init_btn.setTextColor(Color.BLACK);
                }
                if (mp_init_btn.isChecked()) {
                    ArticleActivity.MANUAL_ENABLE_WIFI = true;
                    mp_init_btn.setTextColor(Color.BLUE);
                }
            }
        });
    }
}
