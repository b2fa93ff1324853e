/*
 * Runs the TX screen of the MP tool. onCreateView restores the widgets from the "mp_settings"
 * preferences, and each bandwidth selection rebuilds the channel list. The start toggle checks the
 * settings, fills mExecCmdList and locks the widgets. StartProcessing then runs a copy of that
 * list on a ProgressThread behind a progress dialog, while a CounterThread polls the packet
 * counters. Both threads report through mHandler, which writes their text into the views on the
 * handler's looper thread; onPause saves spinner positions and onDestroy sends a stop if the start
 * toggle is still checked.
 */
package com.tordalia.mptool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordalia.R;
import com.tordalia.main.RtwprivCmdParser;

import java.util.ArrayList;

/**
 * The TX screen: antennas, bandwidth, channel, rate, preamble, power indexes and mode are sent
 * before the start command of the chosen mode; the OK/fail counters are polled while transmitting.
 */
public class TxFragment extends Fragment {
    // Rates as mp_rate takes them: legacy rates in 500 kbps units, HT MCS from 128, VHT from 160.
    // The first four are the CCK rates, the only ones carrier suppression can use.
    static final String[] mRateList = new String[48];
    /**
     * Parallel to mRateList: a spinner position indexes both, so the label shown and the code sent
     * stay paired; 48 = 12 legacy + 16 HT + 20 VHT entries.
     */
    static final int[] mRate = new int[48];
    /**
     * Positions 0 to 3 are 1M, 2M, 5.5M and 11M; any position from 4 up is refused for carrier
     * suppression.
     */
    static final int CCK_RATES = 4;
    // The preamble position is sent as mp_bandwidth's shortGI flag.
    static final String[] mPreambleList = {"Long GI", "Short GI"};
    /**
     * Labels "0" to "63"; the spinner position itself is sent as the power index, so position and
     * value must stay equal.
     */
    static final String[] mPwrIdxList = new String[64];
    static final String[] mModeList = {"Packet TX", "Continuous TX", "Carrier suppression",
            "Single tone", "Single carrier"};
    /**
     * Parallel to mModeList; the keyword at the same position ends the TX_MODE start argument.
     */
    static final String[] mMode = {"pkt", "cont", "cs", "stone", "sc"};
    /**
     * MODE_* are positions shared by mModeList and mMode.
     */
    static final int MODE_PKT = 0;
    static final int MODE_CONT = 1;
    static final int MODE_CS = 2;

    static {
        String[] legacy = {"1M", "2M", "5.5M", "11M", "6M", "9M", "12M", "18M", "24M", "36M", "48M", "54M"};
        // Legacy rates in 500 kbps units, e.g. 5.5M becomes 11 and 54M becomes 108.
        int[] units = {2, 4, 11, 22, 12, 18, 24, 36, 48, 72, 96, 108};
        for (int i = 0; i < 12; i++) {
            mRateList[i] = legacy[i];
            mRate[i] = units[i];
        }
        // HT MCS0 to MCS15 fill positions 12 to 27 with codes 128 to 143.
        for (int i = 0; i < 16; i++) {
            mRateList[12 + i] = "MCS" + i;
            mRate[12 + i] = 128 + i;
        }
        // i / 10 + 1 gives the spatial stream count and i % 10 the MCS, e.g. i = 13 is "VHT2SS
        // MCS3", code 173, position 41.
        for (int i = 0; i < 20; i++) {
            mRateList[28 + i] = "VHT" + (i / 10 + 1) + "SS MCS" + (i % 10);
            mRate[28 + i] = 160 + i;
        }
        for (int i = 0; i < mPwrIdxList.length; i++) {
            mPwrIdxList[i] = String.valueOf(i);
        }
    }

    /**
     * ANT_IDS, PWR_IDS and PATHS share the index i: antenna checkbox, its power spinner and its
     * path letter, which also forms the preference keys.
     */
    private static final int[] ANT_IDS = {R.id.cb_tx_ant_a, R.id.cb_tx_ant_b, R.id.cb_tx_ant_c, R.id.cb_tx_ant_d};
    private static final int[] PWR_IDS = {R.id.sp_tx_pwr_idx_a, R.id.sp_tx_pwr_idx_b,
            R.id.sp_tx_pwr_idx_c, R.id.sp_tx_pwr_idx_d};
    private static final String PATHS = "abcd";

    /**
     * True until the first channel list is built; it chooses between restoring the saved position
     * and keeping the current channel number.
     */
    private boolean init_state_channel = true;
    private SharedPreferences mPref;
    private View mSettingView;
    /**
     * The channel number, updated by the channel spinner's listener and sent as-is with
     * MP_CHANNEL.
     */
    private int mChannel = 1;
    private String[] mChannelList = null;
    private ProgressDialog mPgrsDialog = null;
    /**
     * Filled on the UI thread by buildStartCmds and the click handlers; StartProcessing hands a
     * copy to its thread.
     */
    private ArrayList<String> mExecCmdList = new ArrayList();

    /**
     * Created with no looper argument, so it runs on the thread that builds the fragment; the
     * worker threads never touch views themselves.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // "result" carries ProgressThread's combined output, "mp_query_result" CounterThread's
            // "<Tx OK>,<Tx Fail>".
            String output = msg.getData().getString("result");
            if(output != null) {
                TextView result_tv = (TextView)mSettingView.findViewById(R.id.tv_tx_result);
                result_tv.setMovementMethod(new ScrollingMovementMethod());
                result_tv.setText(output);
            } else {
                output = msg.getData().getString("mp_query_result");
                if(output != null) {
                    // E.g. "120,3" shows 120 as OK and 3 as Fail; a result with fewer than two
                    // parts leaves the counters unchanged.
                    String[] sub_str = output.split(",");
                    if(sub_str.length >= 2) {
                        ((TextView)mSettingView.findViewById(R.id.tv_tx_ok_txt)).setText(sub_str[0]);
                        ((TextView)mSettingView.findViewById(R.id.tv_tx_fail_txt)).setText(sub_str[1]);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mSettingView = inflater.inflate(R.layout.tx, container, false);
        // The same preferences hold the "ifname" that every command handler reads fresh on each
        // click.
        mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);

        // Antennas are set before the power spinners, because both follow mRfType; the channel
        // spinner is not built here but by the bandwidth listener's first callback.
        this.initTxTitle(mSettingView);
        this.initCheckBoxs(mSettingView);
        this.initBandwidthSpinner(mSettingView);
        this.initSpinners(mSettingView);
        this.initEditTexts(mSettingView);
        this.initStartTxToggleButton(mSettingView);
        this.initPwrTrkToggleButton(mSettingView);
        this.initHwSwToggleButton(mSettingView);
        this.initResetButton(mSettingView);

        return mSettingView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Spinner positions are saved, not values; they are restored only if within the list.
        SharedPreferences.Editor editor = mPref.edit();
        // Keys run "tx_ant_a" to "tx_ant_d" and "tx_pwr_idx_a" to "tx_pwr_idx_d".
        for (int i = 0; i < 4; i++) {
            editor.putBoolean("tx_ant_" + PATHS.charAt(i), ((CheckBox)mSettingView.findViewById(ANT_IDS[i])).isChecked());
            editor.putInt("tx_pwr_idx_" + PATHS.charAt(i), ((Spinner)mSettingView.findViewById(PWR_IDS[i])).getSelectedItemPosition());
        }
        editor.putInt("tx_bandwidth", ((Spinner)mSettingView.findViewById(R.id.sp_tx_bw)).getSelectedItemPosition());
        // The channel position belongs to the saved bandwidth's list, which is why it is restored
        // only on the first build.
        editor.putInt("tx_channel", ((Spinner)mSettingView.findViewById(R.id.sp_tx_channel)).getSelectedItemPosition());
        editor.putInt("tx_rate", ((Spinner)mSettingView.findViewById(R.id.sp_tx_data_rate)).getSelectedItemPosition());
        editor.putInt("tx_preamble", ((Spinner)mSettingView.findViewById(R.id.sp_tx_preamble)).getSelectedItemPosition());
        editor.putInt("tx_mode", ((Spinner)mSettingView.findViewById(R.id.sp_tx_mode)).getSelectedItemPosition());
        // Texts are saved as typed; they are checked only when a start is pressed.
        editor.putString("tx_pkt_cnt", ((EditText)mSettingView.findViewById(R.id.et_tx_pkt_cnt)).getText().toString());
        editor.putString("tx_pkt_len", ((EditText)mSettingView.findViewById(R.id.et_tx_pkt_len)).getText().toString());
        editor.putString("tx_phypara", ((EditText)mSettingView.findViewById(R.id.et_phypara_txt)).getText().toString());
        editor.putBoolean("tx_pmact", ((CheckBox)mSettingView.findViewById(R.id.pmact_checkBox)).isChecked());
        editor.commit();
    }
    @Override
    public void onDestroy()
    {
        ToggleButton tx_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_tx_start_stop);
        // An empty interface name means no command could have been started, so nothing is sent.
        String ifname = mPref.getString("ifname", "").trim();
        // Transmission is stopped only if it was started from this screen; unchecking the toggle
        // ends the counter loop after its current pass.
        if(ifname.length() > 0 && tx_btn.isChecked() == true) {
            // Sent directly on this thread rather than through StartProcessing, so no progress
            // dialog appears while the fragment is being destroyed.
            RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " " + RtwprivCmdParser.TX_MODE + " stop");
        }
        tx_btn.setChecked(false);
        super.onDestroy();
    }
    private void initTxTitle(View setting_view)
    {
        TextView tx_title_tv = (TextView) setting_view.findViewById(R.id.tv_tx_title);
        // Seven quick clicks on the title reveal the HW/SW TX mode toggle.
        tx_title_tv.setOnClickListener(new SevenClickListener() {
            @Override
            public void onSevenClick(View v) {
                mSettingView.findViewById(R.id.tb_hwsw_tx_mode).setVisibility(View.VISIBLE);
            }
        });
    }
    private void initCheckBoxs(View setting_view)
    {
        // Antenna i is usable only when mRfType reaches i; a saved check on an unusable antenna
        // is dropped, so it cannot be sent. Its power index follows the same rule.
        for (int i = 0; i < 4; i++) {
            CheckBox ant_chk = (CheckBox)setting_view.findViewById(ANT_IDS[i]);
            // E.g. mRfType 1 leaves antennas a and b (i = 0, 1) usable, while c and d come up
            // unchecked and disabled.
            ant_chk.setChecked((ArticleActivity.mRfType >= i)? mPref.getBoolean("tx_ant_" + PATHS.charAt(i), false):false);
            ant_chk.setEnabled((ArticleActivity.mRfType >= i)? true:false);
        }
        CheckBox pmact_chk = (CheckBox)setting_view.findViewById(R.id.pmact_checkBox);
        pmact_chk.setChecked(mPref.getBoolean("tx_pmact", false));
    }
    private void initBandwidthSpinner(View setting_view)
    {
        Spinner bw_sp = (Spinner)setting_view.findViewById(R.id.sp_tx_bw);
        ArrayAdapter<String> bw_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.getBandwidthList());
        bw_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bw_sp.setAdapter(bw_adapter);
        int bw = mPref.getInt("tx_bandwidth", 0);
        // A saved position outside the current list, e.g. 2 (80MHz) when the IC's list ends at
        // 40MHz, leaves the spinner on its first entry.
        if (bw >= 0 && bw < ArticleActivity.getBandwidthList().length) {
            bw_sp.setSelection(bw);
        }
        bw_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The channel list depends on the bandwidth; the first selection builds it.
                initChannelSpinner(mSettingView);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }
    private void initChannelSpinner(View setting_view)
    {
        Spinner bw_sp = (Spinner)setting_view.findViewById(R.id.sp_tx_bw);
        int bw = bw_sp.getSelectedItemPosition();
        // The clamp keeps the index inside the four bandwidth rows; no selection (-1) becomes 0.
        // Rows 2 and 3 have no 2.4 GHz channels, so without 5G support the list there is empty.
        mChannelList = ArticleActivity.getChannelList(Math.min(Math.max(bw, 0), 3));

        Spinner channel_sp = (Spinner)setting_view.findViewById(R.id.sp_tx_channel);
        ArrayAdapter<String> channel_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, mChannelList);
        channel_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channel_sp.setAdapter(channel_adapter);
        // First build: the saved position; later builds (a bandwidth change): the same channel
        // number if the new list has it, else the first entry.
        if (init_state_channel) {
            init_state_channel = false;
            int channel = mPref.getInt("tx_channel", 0);
            if (channel >= 0 && channel < mChannelList.length) {
                channel_sp.setSelection(channel);
            }
        } else {
            for (int i=0; i<mChannelList.length;i++) {
                // The number before " - " is the channel, e.g. "36 - 5180MHz" gives 36. Moving
                // from 20MHz channel 6 to 40MHz finds 6 at position 3; channel 1 is absent at
                // 40MHz, so the first entry, 3, stays selected.
                if (Integer.parseInt(mChannelList[i].split(" - ")[0]) == mChannel) {
                    channel_sp.setSelection(i);
                    break;
                }
            }
        }
        // mChannel is updated through this callback, including for selections made in code above,
        // so it follows whichever entry ends up chosen.
        channel_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // mChannel holds the channel number sent with mp_channel, not the list position.
                mChannel = Integer.parseInt(mChannelList[position].split(" - ")[0]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }
    /**
     * Shared by every plain spinner: def applies when nothing was saved, and an out-of-range saved
     * position leaves the adapter's first entry.
     */
    private void initSpinner(View setting_view, int id, String[] list, String key, int def)
    {
        Spinner sp = (Spinner)setting_view.findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        int pos = mPref.getInt(key, def);
        if (pos >= 0 && pos < list.length) {
            sp.setSelection(pos);
        }
    }
    private void initSpinners(View setting_view)
    {
        initSpinner(setting_view, R.id.sp_tx_data_rate, mRateList, "tx_rate", 0);
        initSpinner(setting_view, R.id.sp_tx_preamble, mPreambleList, "tx_preamble", 0);
        initSpinner(setting_view, R.id.sp_tx_mode, mModeList, "tx_mode", MODE_PKT);
        for (int i = 0; i < 4; i++) {
            // Power indexes default to 30; spinners for paths beyond mRfType are disabled like
            // their antennas.
            initSpinner(setting_view, PWR_IDS[i], mPwrIdxList, "tx_pwr_idx_" + PATHS.charAt(i), 30);
            setting_view.findViewById(PWR_IDS[i]).setEnabled((ArticleActivity.mRfType >= i)? true:false);
        }
    }
    private void initEditTexts(View setting_view)
    {
        // A count of 0 transmits until stopped.
        ((EditText)setting_view.findViewById(R.id.et_tx_pkt_cnt)).setText(mPref.getString("tx_pkt_cnt", "0"));
        ((EditText)setting_view.findViewById(R.id.et_tx_pkt_len)).setText(mPref.getString("tx_pkt_len", "1000"));
        ((EditText)setting_view.findViewById(R.id.et_phypara_txt)).setText(mPref.getString("tx_phypara", ""));
    }
    private void initStartTxToggleButton(View setting_view)
    {
        final ToggleButton tx_btn = (ToggleButton) setting_view.findViewById(R.id.tb_tx_start_stop);
        tx_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ifname = mPref.getString("ifname", "").trim();
                // The toggle has already flipped on click; flipping it again undoes the press.
                if(ArticleActivity.checkIfName(ifname, mSettingView) == false
                        || ArticleActivity.checkWiFi(mSettingView) == false) {
                    tx_btn.setChecked(!tx_btn.isChecked());
                    return;
                }
                String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                // Unchecked after the click means stop: the settings are unlocked and the counter
                // loop ends with the toggle.
                if(tx_btn.isChecked() == false) {
                    // Stop sends only the stop command; the counters keep their last polled
                    // values.
                    mExecCmdList.clear();
                    mExecCmdList.add(prefix + RtwprivCmdParser.TX_MODE + " stop");
                    setCompState(true);
                    // No CounterThread is started here; the running one sees the unchecked toggle
                    // and ends.
                    StartProcessing();
                    return;
                }
                // Only null matters here; on success the commands are already in mExecCmdList.
                String cmds = buildStartCmds(prefix, ifname);
                if(cmds == null) {
                    // The press asked for a start, so the toggle goes back to unchecked instead of
                    // being flipped.
                    tx_btn.setChecked(false);
                    return;
                }
                // Settings are locked while transmitting so the shown values match what was sent.
                setCompState(false);
                // The commands and the counter polling run at once; the first poll happens about
                // one second after this.
                StartProcessing();
                new Thread(new CounterThread(mHandler)).start();
            }
        });
    }
    /**
     * Checks the settings and fills mExecCmdList with antennas, bandwidth and preamble, channel,
     * rate, power indexes, counter reset, the pmact tool when checked, and the mode's start.
     * Returns null after a warning when a setting is missing or invalid; nothing is sent then.
     */
    private String buildStartCmds(String prefix, String ifname)
    {
        // checkAnts shows its own warning, so an empty result only needs an abort here.
        String ants = checkAnts();
        if(ants.length() == 0) {
            return null;
        }
        String count = ((EditText)mSettingView.findViewById(R.id.et_tx_pkt_cnt)).getText().toString().trim();
        String length = ((EditText)mSettingView.findViewById(R.id.et_tx_pkt_len)).getText().toString().trim();
        int rate = ((Spinner)mSettingView.findViewById(R.id.sp_tx_data_rate)).getSelectedItemPosition();
        int mode = ((Spinner)mSettingView.findViewById(R.id.sp_tx_mode)).getSelectedItemPosition();
        // Zero means no problem; the checks run in order and only the first failure is shown.
        int warning = 0;
        if(count.length() == 0) {
            warning = R.string.tx_pkt_cnt_not_found;
        } else if(!count.matches("[0-9]+")) {
            // Digits only: a sign, a space or a decimal point is refused, while "007" passes.
            warning = R.string.tx_pkt_cnt_invalid_dec;
        } else if(length.length() == 0) {
            warning = R.string.tx_pkt_len_not_found;
        } else if(!length.matches("[0-9]+")) {
            warning = R.string.tx_pkt_len_invalid_dec;
        } else if(mode == MODE_CS && rate >= CCK_RATES) {
            // Carrier suppression modulates a CCK signal until stopped: CCK rate, count 0.
            warning = R.string.tx_cs_invalid_rate;
        } else if(mode == MODE_CS && !count.matches("0+")) {
            // Any count made only of zeros, such as "0" or "000", passes.
            warning = R.string.tx_cs_invalid_pkt_count;
        }
        if(warning != 0) {
            showWarning(warning);
            return null;
        }

        // The list is replaced only after every check passes.
        mExecCmdList.clear();
        mExecCmdList.add(prefix + RtwprivCmdParser.TX_ANTENNA + " " + ants);
        int bw = ((Spinner)mSettingView.findViewById(R.id.sp_tx_bw)).getSelectedItemPosition();
        int preamble = ((Spinner)mSettingView.findViewById(R.id.sp_tx_preamble)).getSelectedItemPosition();
        // The bandwidth position goes out as the 40M value, e.g. 80MHz with Short GI sends
        // "40M=2,shortGI=1".
        mExecCmdList.add(prefix + RtwprivCmdParser.MP_BW + " 40M=" + bw + ",shortGI=" + preamble);
        mExecCmdList.add(prefix + RtwprivCmdParser.MP_CHANNEL + " " + mChannel);
        // The position is mapped to its code, e.g. position 3 (11M) sends 11.
        mExecCmdList.add(prefix + RtwprivCmdParser.TX_DATA_RATE + " " + mRate[rate]);
        // Power indexes are sent for the checked antennas only.
        String pwr = "";
        for (int i = 0; i < 4; i++) {
            if(ants.indexOf(PATHS.charAt(i)) >= 0) {
                int idx = ((Spinner)mSettingView.findViewById(PWR_IDS[i])).getSelectedItemPosition();
                // E.g. antennas "ab" with spinners at 30 and 28 give "patha=30,pathb=28".
                pwr += (pwr.length() > 0 ? "," : "") + "path" + PATHS.charAt(i) + "=" + idx;
            }
        }
        mExecCmdList.add(prefix + RtwprivCmdParser.TX_PWR_INDEX + " " + pwr);
        // The counters are reset before the start, so the polled values count this run only.
        mExecCmdList.add(prefix + RtwprivCmdParser.MP_RESET_PKT_CNT);
        if(((CheckBox)mSettingView.findViewById(R.id.pmact_checkBox)).isChecked()) {
            // The PHY parameters go to the pmact tool, which takes the interface name first.
            String phypara = ((EditText)mSettingView.findViewById(R.id.et_phypara_txt)).getText().toString().trim();
            mExecCmdList.add(RtwprivCmdParser.PMACT_NAME + " " + ifname + " " + phypara);
        }
        // Packet TX sends count packets (0: until stopped); packet modes carry the length.
        String start = (mode == MODE_PKT && !count.matches("0+")) ? "count=" + count : "background";
        if(mode == MODE_PKT || mode == MODE_CONT) {
            start += ",pktlen=" + length;
        }
        mExecCmdList.add(prefix + RtwprivCmdParser.TX_MODE + " " + start + "," + mMode[mode]);
        return start;
    }
    private void initPwrTrkToggleButton(View setting_view)
    {
        final ToggleButton trk_btn = (ToggleButton) setting_view.findViewById(R.id.tb_tx_pwr_trk);
        trk_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle's state after the click picks the argument; a refused send flips it
                // back.
                runToggleCmd(trk_btn, RtwprivCmdParser.TX_PWR_TRACK + (trk_btn.isChecked() ? " start" : " stop"));
            }
        });
    }
    private void initHwSwToggleButton(View setting_view)
    {
        // Unchecked is HW TX mode, checked SW TX mode.
        final ToggleButton hwsw_btn = (ToggleButton) setting_view.findViewById(R.id.tb_hwsw_tx_mode);
        hwsw_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This command goes out alone, with no antenna or rate settings before it.
                runToggleCmd(hwsw_btn, RtwprivCmdParser.TX_PHYPARA + (hwsw_btn.isChecked() ? " sw_tx=1" : " sw_tx=0"));
            }
        });
    }
    /** Sends one command for a toggle's new state, or undoes the press when it cannot be sent. */
    private void runToggleCmd(ToggleButton btn, String args)
    {
        String ifname = mPref.getString("ifname", "").trim();
        if(ArticleActivity.checkIfName(ifname, mSettingView) == false
                || ArticleActivity.checkWiFi(mSettingView) == false) {
            btn.setChecked(!btn.isChecked());
            return;
        }
        // Replaces any list left from a start; the running ProgressThread has its own copy.
        mExecCmdList.clear();
        mExecCmdList.add(RtwprivCmdParser.CMD_NAME + " " + ifname + " " + args);
        StartProcessing();
    }
    private void initResetButton(View setting_view)
    {
        Button reset_btn = (Button)setting_view.findViewById(R.id.btn_tx_cnt_reset);
        reset_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ifname = mPref.getString("ifname", "").trim();
                if(ArticleActivity.checkIfName(ifname, mSettingView) == false
                        || ArticleActivity.checkWiFi(mSettingView) == false) {
                    return;
                }
                // Sent directly on the click's thread with its output discarded, so no progress
                // dialog is shown.
                RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " " + RtwprivCmdParser.MP_RESET_PKT_CNT);
                // While transmitting, the next poll fills in fresh values.
                if(!((ToggleButton)mSettingView.findViewById(R.id.tb_tx_start_stop)).isChecked()) {
                    ((TextView)mSettingView.findViewById(R.id.tv_tx_ok_txt)).setText("0");
                    ((TextView)mSettingView.findViewById(R.id.tv_tx_fail_txt)).setText("0");
                }
            }
        });
        ((TextView)mSettingView.findViewById(R.id.tv_tx_ok_txt)).setText("0");
        ((TextView)mSettingView.findViewById(R.id.tv_tx_fail_txt)).setText("0");
    }
    /**
     * True unlocks the settings and false locks them. Antennas and power indexes beyond mRfType
     * stay disabled either way.
     */
    private void setCompState(boolean flag) {
        for (int i = 0; i < 4; i++) {
            // flag applies only to paths within mRfType; the others stay disabled whether locking
            // or unlocking.
            mSettingView.findViewById(ANT_IDS[i]).setEnabled((ArticleActivity.mRfType >= i)? flag:false);
            mSettingView.findViewById(PWR_IDS[i]).setEnabled((ArticleActivity.mRfType >= i)? flag:false);
        }
        // The start toggle, power tracking toggle and reset button are left out, so they stay
        // usable while transmitting.
        int[] ids = {R.id.sp_tx_bw, R.id.sp_tx_channel, R.id.sp_tx_data_rate, R.id.sp_tx_preamble,
                R.id.sp_tx_mode, R.id.et_tx_pkt_cnt, R.id.et_tx_pkt_len, R.id.et_phypara_txt,
                R.id.pmact_checkBox, R.id.tb_hwsw_tx_mode};
        for (int id : ids) {
            mSettingView.findViewById(id).setEnabled(flag);
        }
    }

    public String checkAnts() {
        String ants = "";
        for (int i = 0; i < 4; i++) {
            // Letters are collected in path order, e.g. a, c and d checked give "acd".
            ants += ((CheckBox)mSettingView.findViewById(ANT_IDS[i])).isChecked() ? PATHS.charAt(i) : "";
        }
        // An empty string means no antenna is selected: the user is warned here, the caller aborts.
        if(ants.length() == 0) {
            showWarning(R.string.rx_ant_not_found);
        }
        return ants;
    }
    private void showWarning(int msgId) {
        // A warning dialog whose only button just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
        builder.setTitle(R.string.dialog_title_warning);
        builder.setMessage(msgId);
        builder.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.show();
    }
    public void StartProcessing() {
        // Only one dialog is shown at a time; an earlier ProgressThread keeps its own reference
        // and dismisses that one when it finishes.
        if (mPgrsDialog != null) {
            mPgrsDialog.dismiss();
        }
        // Indeterminate and not cancelable: it closes only when its ProgressThread finishes.
        mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                mSettingView.getContext().getString(R.string.dialog_processing_title),
                mSettingView.getContext().getString(R.string.dialog_processing_content),
                true, false);
        // The copy keeps later clear or add calls on the UI thread from changing the list this
        // thread walks.
        new Thread(new ProgressThread(mHandler, new ArrayList<String>(mExecCmdList), mPgrsDialog)).start();
    }

    /**
     * Runs its commands in order and posts their combined output once as "result".
     */
    private class ProgressThread implements Runnable {
        Handler mHndlr;
        ArrayList<String> mCmds;
        ProgressDialog mDialog;

        ProgressThread(Handler h, ArrayList<String> cmds, ProgressDialog dialog) {
            mHndlr = h;
            mCmds = cmds;
            mDialog = dialog;
        }

        @Override
        public void run() {
            String output = "";
            try {
                long startTime = SystemClock.uptimeMillis();
                for(int nCmd=0; nCmd<mCmds.size(); nCmd++) {
                    // Outputs are joined with no separator between them.
                    output += RtwprivCmdParser.runCmd(mCmds.get(nCmd));
                }
                // The dialog stays up at least about a second from the start.
                long elapsedTime = SystemClock.uptimeMillis() - startTime;
                if (elapsedTime < 1000) {
                    Thread.sleep(1000-elapsedTime);
                }
                Message msg = mHndlr.obtainMessage();
                Bundle data = new Bundle();
                data.putString("result", output);
                msg.setData(data);
                mHndlr.sendMessage(msg);
            } catch(Exception e) {
                // After an exception no result message is posted, but the finally block still
                // closes the dialog.
                e.printStackTrace();
            } finally {
                mDialog.dismiss();
            }
        }
    }
    /**
     * Polls the TX counters for one start of transmission.
     */
    private class CounterThread implements Runnable {
        ToggleButton tx_btn = null;
        Handler mHndlr;

        CounterThread(Handler h) {
            mHndlr = h;
            // The loop condition reads the start toggle's live state: polling ends with the TX.
            tx_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_tx_start_stop);
        }

        @Override
        public void run() {
            String ifname = mPref.getString("ifname", "").trim();
            // About once a second until the start toggle is unchecked; a stop during the pause
            // ends the loop without another query.
            while(tx_btn.isChecked() == true) {
                try {
                    // The sleep comes first, so the first query runs about one second after the
                    // start.
                    Thread.sleep(1000);
                    if(tx_btn.isChecked() == false) {
                        break;
                    }
                    String output = RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " " + RtwprivCmdParser.MP_QUERY_PKT_CNT);
                    // The answer carries "Tx OK:<n>, Tx Fail:<n>,"; a missing field counts as 0.
                    String result = field(output, "Tx OK:", ",") + "," + field(output, "Tx Fail:", ",");
                    Message msg = mHndlr.obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("mp_query_result", result);
                    msg.setData(data);
                    mHndlr.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns the trimmed text between label and the next end_mark. E.g. "Tx OK:120, Tx
         * Fail:3," gives "120" and "3".
         */
        private String field(String output, String label, String end_mark) {
            int start = output.indexOf(label);
            int end = (start < 0) ? -1 : output.indexOf(end_mark, start + label.length());
            // A missing label, a missing end mark (e.g. "Tx Fail:3" at the end with no comma) or
            // an empty value such as "Tx OK:," gives "0".
            return (end > start + label.length()) ? output.substring(start + label.length(), end).trim() : "0";
        }
    }
}
