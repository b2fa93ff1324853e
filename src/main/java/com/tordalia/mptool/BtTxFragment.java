/*
 * Lets a user fill in transmit parameters, check them, and run short sequences of mp_setbt
 * commands through RtwprivCmdParser on the interface name stored under "ifname" in the
 * "mp_settings" preferences. Each TX button listener validates with checkEditText and packs the
 * fields into a little-endian hex string with getTrxParam. It then fills mExecCmdList and calls
 * StartProcessing, which runs that list on a ProgressThread. The toggle button sets mState and
 * starts a WiFiThread, which starts or stops MP mode and writes or clears "ifname". Both
 * background threads report back only by sending Bundle messages to mHandler, which updates the
 * views; they share the progress dialog held in mPgrsDialog.
 */
package com.tordalia.mptool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tordalia.R;
import com.tordalia.main.RtkMainActivity;
import com.tordalia.main.RtwprivCmdParser;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Widgets are kept as fields so that listeners created in onCreateView can read them later; all of
 * them are assigned during onCreateView.
 */
public class BtTxFragment extends Fragment {
    public static final String TAG = "BtTxFragment";
    /**
     * Root of the inflated layout; the handler, dialogs and toasts all take their context from it.
     */
    private View mSettingView;
    /**
     * An empty "ifname" value in these preferences makes each TX and reset button show the
     * no-Wi-Fi dialog instead of sending commands.
     */
    private SharedPreferences mPref;
    /**
     * Only one progress dialog is kept: each show dismisses the previous one first, and both
     * background threads dismiss it when they finish.
     */
    private ProgressDialog mPgrsDialog = null;
    /**
     * Filled on the UI thread just before StartProcessing and read in order by ProgressThread;
     * clearing it first keeps commands from an earlier sequence from being sent again.
     */
    private ArrayList<String> mExecCmdList = new ArrayList<String>();
    /**
     * Written on the UI thread before each WiFiThread starts and read by that thread to choose its
     * branches.
     */
    private int mState = -1;// WIFI_OFF: disable wifi+mp, WIFI_ON: enable wifi+mp, WIFI_RESTART: disable
                            // then enable wifi+mp

    private Spinner spDataRate = null;
    private Spinner spRFChannel = null;
    private Spinner spTxGainIndex = null;
    private EditText etMACAddress = null;
    private EditText etTxPacketCount = null;
    private EditText etPayloadBits = null;
    private EditText etPacketHeader = null;
    private EditText etWhiteningCoef = null;
    private CheckBox cbWhiteningCoef = null;
    /**
     * The two TX buttons are disabled when a TX sequence starts; only the HCI Reset listener turns
     * them back on.
     */
    private Button btnPacketTx = null;
    private Button btnContinueTx = null;
    private Button btnHCIReset = null;

    /** Called when the fragment's view is created. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mSettingView = inflater.inflate(R.layout.bt_tx, container, false);

        // preference
        mPref = getActivity().getSharedPreferences(
                "mp_settings",
                Context.MODE_PRIVATE);

        // mPref must be loaded before these calls, because the ifname label and every button
        // listener read it.
        initIfnameTextView(mSettingView);
        initToggleButtons(mSettingView);
        initFields(mSettingView);
        initButtons(mSettingView);
        return mSettingView;
    }

    private void initIfnameTextView(View setting_view) {
        String ifname = mPref.getString("ifname", "");
        TextView ifname_tv = (TextView) setting_view.findViewById(R.id.tvIfname);
        ifname_tv.setText(ifname);

        TextView mac_tv = (TextView) setting_view.findViewById(R.id.tvMacAddr);
        // The MAC is read from the WifiManager connection info only while an interface name is
        // stored; otherwise the label is blanked.
        if (ifname.length() > 0) {
            mac_tv.setText(ArticleActivity.mWifiMgr.getConnectionInfo().getMacAddress());
        } else {
            mac_tv.setText("");
        }
    }

    private void initToggleButtons(View setting_view) {
        final ToggleButton nic_tb = (ToggleButton) setting_view.findViewById(R.id.btnWifiOnOff);
        nic_tb.setChecked(ArticleActivity.mWifiMgr.isWifiEnabled());
        nic_tb.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // isChecked already reflects the new state when onClick runs, so checked means the
                // user asked for Wi-Fi on.
                if (nic_tb.isChecked()) {
                    if (mPgrsDialog != null) {
                        mPgrsDialog.dismiss();
                    }
                    // Indeterminate and not cancelable, so the user cannot close it; WiFiThread
                    // and mHandler change its text or dismiss it.
                    mPgrsDialog = ProgressDialog.show(
                            mSettingView.getContext(),
                            mSettingView.getContext().getString(
                                    R.string.dialog_processing_title),
                            mSettingView.getContext().getString(
                                    R.string.toast_wifi_enabling), true, false);
                    // mState must be set before the thread starts, because WiFiThread.run reads it
                    // to choose the enable steps.
                    mState = RtwprivCmdParser.WIFI_ON;
                    new Thread(new WiFiThread(mHandler)).start();
                } else {
                    if (mPgrsDialog != null) {
                        mPgrsDialog.dismiss();
                    }
                    mPgrsDialog = ProgressDialog.show(
                            mSettingView.getContext(),
                            mSettingView.getContext().getString(
                                    R.string.dialog_processing_title),
                            mSettingView.getContext().getString(
                                    R.string.toast_wifi_disabling), true, false);
                    // WIFI_OFF makes WiFiThread run only its disable branch.
                    mState = RtwprivCmdParser.WIFI_OFF;
                    new Thread(new WiFiThread(mHandler)).start();
                }
            }
        });
    }

    private void initFields(View setting_view) {
        // Data Rate
        ArrayAdapter<String> aaDataRate = new ArrayAdapter<String>(
                getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.mPktTypeList);
        aaDataRate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDataRate = (Spinner) setting_view.findViewById(R.id.spDataRate);
        spDataRate.setAdapter(aaDataRate);
        spDataRate.setSelection(0);
        // Set after the first selection: the listener fills etPayloadBits, not found yet here.
        spDataRate.setOnItemSelectedListener(getSpDataRateListener());

        // RF Channel
        ArrayAdapter<String> aaRFChannel = new ArrayAdapter<String>(
                getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.mRFChannelList);
        aaRFChannel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRFChannel = (Spinner) setting_view.findViewById(R.id.spRFChannel);
        spRFChannel.setAdapter(aaRFChannel);
        spRFChannel.setSelection(0);

        // TX Gain Index
        ArrayAdapter<String> aaTxGainIndex = new ArrayAdapter<String>(
                getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.mTxGainIndexList);
        aaTxGainIndex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTxGainIndex = (Spinner) setting_view.findViewById(R.id.spTxGainIndex);
        spTxGainIndex.setAdapter(aaTxGainIndex);
        // The default gain is the eighth entry of mTxGainIndexList.
        spTxGainIndex.setSelection(7);

        // MAC Address
        etMACAddress = (EditText) setting_view.findViewById(R.id.etMACAddress);
        // These defaults pass checkEditText: twelve hex zeros for the MAC, "3ffff" equal to the
        // header limit and "7f" equal to the coefficient limit.
        etMACAddress.setText("000000000000");

        // TX Packet Count
        etTxPacketCount = (EditText) setting_view.findViewById(R.id.etTxPacketCount);
        // A count of 0 tells getTrxParam to use the default count of the chosen mode.
        etTxPacketCount.setText("0");

        // Payload Bit
        etPayloadBits = (EditText) setting_view.findViewById(R.id.etPayloadBits);
        // mPayloadLengthList is indexed by the data-rate position here and in the listener, so it
        // must match mPktTypeList in order and size.
        etPayloadBits.setText(ArticleActivity.mPayloadLengthList[spDataRate
                .getSelectedItemPosition()]);

        // Packet Header
        etPacketHeader = (EditText) setting_view.findViewById(R.id.etPacketHeader);
        etPacketHeader.setText("3ffff");

        // Whitening Coefficient
        etWhiteningCoef = (EditText) setting_view.findViewById(R.id.etWhiteningCoef);
        etWhiteningCoef.setText("7f");

        // When checked, this box adds the 0x80 bit to the coefficient byte in getTrxParam.
        cbWhiteningCoef = (CheckBox) setting_view.findViewById(R.id.cbWhiteningCoef);
    }

    private void initButtons(View setting_view) {
        // PacketTX
        btnPacketTx = (Button) setting_view.findViewById(R.id.btnPacketTx);
        btnPacketTx.setOnClickListener(getBtnPacketTxListener());

        // Continue TX
        btnContinueTx = (Button) setting_view.findViewById(R.id.btnContinueTx);
        btnContinueTx.setOnClickListener(getBtnContinueTxListener());

        // HCI Reset
        btnHCIReset = (Button) setting_view.findViewById(R.id.btnHCIReset);
        btnHCIReset.setOnClickListener(getBtnHCIResetListener());
    }

    private OnItemSelectedListener getSpDataRateListener() {

        return new OnItemSelectedListener() {

            public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                // Each data-rate change overwrites any payload length the user typed with that
                // rate's default.
                etPayloadBits.setText(ArticleActivity.mPayloadLengthList[position]);
            }

            public void onNothingSelected(final AdapterView<?> parent) {
            }
        };
    }

    private OnClickListener getBtnPacketTxListener() {
        return new OnClickListener() {
            public void onClick(final View v) {
                // checkEditText shows its own dialog on failure, and nothing is sent then.
                if (checkEditText()) {
                    String ifname = mPref.getString("ifname", "").trim();

                    // check if wifi is enabled
                    if (ifname.length() == 0) {
                        showErrorDialog(mSettingView.getContext().getString(
                                R.string.dialog_error_no_wifi_title), mSettingView
                                .getContext().getString(R.string.dialog_error_no_wifi_content));
                    } else {
                        // Disabled here; only the HCI Reset listener enables them again.
                        btnPacketTx.setEnabled(false);
                        btnContinueTx.setEnabled(false);

                        // Every command is the tool name, the interface and the mp_setbt
                        // arguments, separated by single spaces.
                        String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                        mExecCmdList.clear();

                        // Sequence: dlfw, testmode,00, trxparam with the packed fields, then
                        // testctrl,02; ProgressThread sends them in this order and waits 2 s after
                        // dlfw.
                        String cmd = new String(prefix + "mp_setbt dlfw");
                        mExecCmdList.add(cmd);

                        cmd = new String(prefix + "mp_setbt testmode,00");
                        mExecCmdList.add(cmd);

                        // "fff" is the packet count used when the count field holds 0.
                        cmd = new String(prefix + "mp_setbt trxparam," + getTrxParam("fff"));
                        mExecCmdList.add(cmd);

                        cmd = new String(prefix + "mp_setbt testctrl,02");
                        mExecCmdList.add(cmd);

                        StartProcessing();
                    }
                }
            }
        };
    }

    private OnClickListener getBtnContinueTxListener() {
        return new OnClickListener() {
            public void onClick(final View v) {
                // Position 9 of the data-rate spinner is refused for continuous TX with the
                // dialog_error_le dialog, before any field is validated.
                if (spDataRate.getSelectedItemPosition() == 9) {
                    showErrorDialog(mSettingView.getContext().getString(
                            R.string.dialog_error_le_title), mSettingView
                            .getContext().getString(R.string.dialog_error_le_content));
                } else {
                    if (checkEditText()) {
                        String ifname = mPref.getString("ifname", "").trim();

                    // check if wifi is enabled
                    if (ifname.length() == 0) {
                        showErrorDialog(mSettingView.getContext().getString(
                                R.string.dialog_error_no_wifi_title), mSettingView
                                .getContext().getString(R.string.dialog_error_no_wifi_content));
                    } else {
                        btnPacketTx.setEnabled(false);
                        btnContinueTx.setEnabled(false);

                        String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                        mExecCmdList.clear();

                        String cmd = new String(prefix + "mp_setbt dlfw");
                        mExecCmdList.add(cmd);

                        cmd = new String(prefix + "mp_setbt testmode,00");
                        mExecCmdList.add(cmd);

                        // Continuous TX differs from packet TX only in the default count "0" and
                        // the final testctrl,03.
                        cmd = new String(prefix + "mp_setbt trxparam," + getTrxParam("0"));
                        mExecCmdList.add(cmd);

                        cmd = new String(prefix + "mp_setbt testctrl,03");
                        mExecCmdList.add(cmd);

                            StartProcessing();
                        }
                    }
                }
            }
        };
    }

    private OnClickListener getBtnHCIResetListener() {
        return new OnClickListener() {
            public void onClick(final View v) {
                // HCI Reset validates no fields; it needs only a stored interface name.
                String ifname = mPref.getString("ifname", "").trim();

                // check if wifi is enabled
                if (ifname.length() == 0) {
                    showErrorDialog(mSettingView.getContext().getString(
                            R.string.dialog_error_no_wifi_title), mSettingView.getContext()
                            .getString(R.string.dialog_error_no_wifi_content));
                } else {
                    // The TX buttons are re-enabled before the reset sequence runs, whatever its
                    // result.
                    btnPacketTx.setEnabled(true);
                    btnContinueTx.setEnabled(true);

                    String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                    mExecCmdList.clear();

                    // Sequence: dlfw, testctrl,00, getgen,01, setgen,01; its output replaces the
                    // result view like any other run.
                    String cmd = new String(prefix + "mp_setbt dlfw");
                    mExecCmdList.add(cmd);

                    cmd = new String(prefix + "mp_setbt testctrl,00");
                    mExecCmdList.add(cmd);

                    cmd = new String(prefix + "mp_setbt getgen,01");
                    mExecCmdList.add(cmd);

                    cmd = new String(prefix + "mp_setbt setgen,01");
                    mExecCmdList.add(cmd);

                    StartProcessing();
                }
            }
        };
    }

    private void showErrorDialog(String title, String msg) {
        // The neutral button's listener does nothing; AlertDialog closes itself when the button is
        // clicked.
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(msg)
                .setNeutralButton(mSettingView.getContext()
                        .getString(R.string.btn_exit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            };
                        }).show();
    }

    /**
     * Validates the fields in order (MAC, payload bits, header, whitening, packet count) and shows
     * a dialog only for the first one that fails. Empty or non-decimal payload text, and header or
     * coefficient text of more than 15 hex digits, fail like an out-of-range value. The packet
     * count must be one to nine decimal digits.
     */
    private boolean checkEditText() {
        // ret stays false on every failure branch, so it is true only when the final packet-count
        // check succeeds.
        boolean ret = false;
        String macAddress = etMACAddress.getText().toString();
        if (Pattern.compile("^[0-9a-fA-F]{12}$").matcher(macAddress).find() == true) {
            // The regex allows at most four decimal digits before parsing, so parseInt cannot
            // throw, and anything else becomes 0, which fails the range check. Example: "9000"
            // parses but is above 8191.
            int i = etPayloadBits.getText().toString().matches("[0-9]{1,4}")
                    ? Integer.parseInt(etPayloadBits.getText().toString(), 10) : 0;
            if ((i >= 1) && (i <= 8191)) {
                String packetHeader = etPacketHeader.getText().toString();
                // The 15-digit cap keeps the value within 60 bits, so hexStr2Dec cannot overflow a
                // long. Example: "40000" matches the regex but is greater than 0x3ffff.
                if ((Pattern.compile("^[0-9a-fA-F]{1,15}$").matcher(packetHeader).find() == true)
                        && (hexStr2Dec(packetHeader) <= hexStr2Dec("3ffff"))) {
                    String whiteningCoeff = etWhiteningCoef.getText().toString();
                    if ((Pattern.compile("^[0-9a-fA-F]{1,15}$").matcher(whiteningCoeff)
                            .find() == true)
                            && (hexStr2Dec(whiteningCoeff) <= hexStr2Dec("7f"))) {
                        // Nine digits at most is 999,999,999, which fits in an int; getTrxParam
                        // relies on this when it parses the count.
                        ret = etTxPacketCount.getText().toString().matches("[0-9]{1,9}");
                        if (!ret) {
                            showErrorDialog(mSettingView.getContext().getString(
                                    R.string.dialog_title_warning), mSettingView.getContext()
                                    .getString(R.string.tx_pkt_cnt_invalid_dec));
                        }
                    } else {
                        showErrorDialog(mSettingView.getContext().getString(
                                R.string.dialog_error_whitening_coef_title), mSettingView
                                .getContext().getString(
                                        R.string.dialog_error_whitening_coef_content));
                    }
                } else {
                    showErrorDialog(mSettingView.getContext().getString(
                            R.string.dialog_error_packet_header_title), mSettingView
                            .getContext().getString(R.string.dialog_error_packet_header_content));
                }
            } else {
                showErrorDialog(mSettingView.getContext().getString(
                        R.string.dialog_error_payload_bits_title), mSettingView.getContext()
                        .getString(R.string.dialog_error_payload_bits_content));
            }
        } else {
            showErrorDialog(mSettingView.getContext().getString(
                    R.string.dialog_error_mac_address_title), mSettingView.getContext()
                    .getString(R.string.dialog_error_mac_address_content));
        }
        return ret;
    }

    private String getTrxParam(String defHexTxPacketCount) {
        // Each spinner position indexes a parallel ArticleActivity array of numeric values, and
        // each value is packed to a fixed byte width.
        String byteRFChannel = dec2Byte(
                ArticleActivity.mRFChannel[spRFChannel.getSelectedItemPosition()], 1);
        String byteTxPacketCount;
        // A count of 0 means "use the caller's default": "fff" for packet TX becomes "ff0f0000",
        // and "0" for continuous TX becomes "00000000". checkEditText has made sure the count
        // parses.
        if (Integer.parseInt(etTxPacketCount.getText().toString(), 10) == 0) {
            byteTxPacketCount = hexStr2Byte(defHexTxPacketCount, 4);
        } else {
            byteTxPacketCount = (dec2Byte(
                    Integer.parseInt(etTxPacketCount.getText().toString(), 10), 4));
        }
        String byteDataRate = dec2Byte(
                ArticleActivity.mPktType[spDataRate.getSelectedItemPosition()], 1);
        // Two bytes, little-endian: the maximum 8191 is 0x1fff and becomes "ff1f".
        String bytePayloadBits = dec2Byte(
                Integer.parseInt(etPayloadBits.getText().toString(), 10), 2);
        String bytePacketHeader = hexStr2Byte(etPacketHeader.getText().toString(), 4);
        // The checkbox adds 0x80 and the coefficient is at most 0x7f, so the OR fits one byte:
        // checked with "7f" gives "ff", unchecked gives "7f".
        String byteWhilteningCoeff = dec2Byte(
                hexStr2Dec(cbWhiteningCoef.isChecked() ? "80" : "00")
                        | hexStr2Dec(etWhiteningCoef.getText().toString()), 1);
        // The byte order is reversed like every other field: "001122334455" becomes
        // "554433221100".
        String byteMACAddress = hexStr2Byte(etMACAddress.getText().toString(), 6);
        String byteTxGainIndex = dec2Byte(
                ArticleActivity.mTxGainIndex[spTxGainIndex.getSelectedItemPosition()], 1);

        // The result is 22 bytes, or 44 hex characters: channel 1 byte, count 4, the fixed "0100"
        // 2, data rate 1, payload 2, header 4, coefficient 1, MAC 6, gain 1.
        return byteRFChannel + byteTxPacketCount + "0100" + byteDataRate + bytePayloadBits
                + bytePacketHeader + byteWhilteningCoeff + byteMACAddress +
                byteTxGainIndex;
    }

    // formats num as hex and emits its bytes in little-endian order
    private String dec2Byte(long num, int bytes) {
        // The value is zero-padded to bytes*2 hex digits, then the digit pairs are read from last
        // to first. Example: dec2Byte(0x12345, 4) formats "00012345" and returns "45" "23" "01"
        // "00", that is "45230100".
        String tmp = String.format("%0" + (bytes * 2) + "x", num);
        String ret = "";
        for (int i = bytes; i > 0; i--) {
            if (tmp.length() >= i * 2) {
                ret += tmp.substring((i * 2) - 2, (i * 2));
            }
        }
        return ret;
    }

    private long hexStr2Dec(String hexStr) {
        // Throws NumberFormatException on empty or non-hex text; the callers here pass constants
        // or field text that has already matched a hex regex.
        return Long.parseLong(hexStr, 16);
    }

    /**
     * Example: hexStr2Byte("3ffff", 4) parses 0x3ffff, formats "0003ffff" and returns "ffff0300".
     */
    private String hexStr2Byte(String hexStr, int bytes) {
        return dec2Byte(hexStr2Dec(hexStr), bytes);
    }

    public void StartProcessing() {
        // Callers must fill mExecCmdList first, because ProgressThread starts reading it as soon
        // as it runs.
        if (mPgrsDialog != null) {
            mPgrsDialog.dismiss();
        }
        mPgrsDialog = ProgressDialog.show(mSettingView.getContext(), mSettingView
                .getContext().getString(R.string.dialog_processing_title), mSettingView
                .getContext().getString(R.string.dialog_processing_content), true, false);

        // The commands run off the UI thread; their results come back only through mHandler.
        new Thread(new ProgressThread(mHandler)).start();
    }

    /**
     * Runs the queued commands one after another and sends their joined output to the handler.
     */
    private class ProgressThread implements Runnable {
        Handler mHdlr;

        ProgressThread(Handler h) {
            mHdlr = h;
        }

        public void run() {
            synchronized (this) {
                String output = "";

                try {
                    long startTime = SystemClock.uptimeMillis();
                    for (int i = 0; i < mExecCmdList.size(); i++) {

                        String temp = RtwprivCmdParser.runCmd(mExecCmdList.get(i));
                        // Output containing "Operation not supported " is dropped, and the wait
                        // after dlfw is skipped for it.
                        if (!temp.contains("Operation not supported ")) {
                            if (mExecCmdList.get(i).contains("mp_setbt dlfw")) {
                                // wait for download fw finished
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The outputs are joined with no separator between them.
                            output = output + temp;
                        }

                    }

                    // check if need to add hex value of 'mp_ther'
                    int start = output.indexOf("mp_ther:");
                    // Everything after "mp_ther:" is replaced with a space and the value as
                    // uppercase hex of at least two digits. Example: "mp_ther: 30" becomes
                    // "mp_ther: 1E". Non-numeric text after the marker throws
                    // NumberFormatException, and the raw output is then sent as invalid_format.
                    if (start != -1) {
                        // 8 is the length of "mp_ther:".
                        start += 8;
                        String newStr = output.substring(0, start);
                        String retValue = output.substring(start).trim();
                        int value = Integer.parseInt(retValue);
                        String hex = Integer.toHexString(value).toUpperCase();
                        if (hex.length() == 1) {
                            hex = "0" + hex;
                        }
                        newStr = newStr + " " + hex;
                        output = newStr;
                    }

                    // Sleeping up to 1 s from the start keeps the progress dialog visible for a
                    // moment.
                    long millis = SystemClock.uptimeMillis() - startTime;

                    if (millis < 1000) {
                        try {
                            Thread.sleep(1000 - millis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Each message carries only one key; mHandler checks the keys in a fixed
                    // order.
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("result", output);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);

                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException!!!");
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("invalid_format", output);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "Exception!!!" + e.getMessage());
                } finally {
                    // Runs on every path, so the processing dialog closes even when a command
                    // throws.
                    mPgrsDialog.dismiss();
                }
            }
        }
    }

    // Define the Handler that receives messages from the thread and update the
    // progress
    final Handler mHandler = new Handler() {
        // Checks the keys in the order result, invalid_format, wifi_enable_result,
        // wifi_disable_result, and acts on the first one present.
        @Override
        public void handleMessage(Message msg) {
            String output = msg.getData().getString("result");
            if (output != null) {
                TextView result_tv = (TextView) mSettingView.findViewById(R.id.tvResult);
                // A ScrollingMovementMethod lets long command output scroll inside the TextView.
                result_tv.setMovementMethod(new ScrollingMovementMethod());
                result_tv.setText(output);
            } else {
                output = msg.getData().getString("invalid_format");
                if (output != null) {
                    TextView result_tv = (TextView) mSettingView.findViewById(R.id.tvResult);
                    result_tv.setMovementMethod(new ScrollingMovementMethod());
                    result_tv.setText(output);
                    Toast.makeText(mSettingView.getContext(), R.string.invalid_format,
                            Toast.LENGTH_SHORT).show();
                } else {
                    output = msg.getData().getString("wifi_enable_result");
                    if (output != null) {
                        // "ok" arrives after mp_start, so the stored interface name and the
                        // current MAC are shown again.
                        if (output.contentEquals("ok")) {
                            String ifname = mPref.getString("ifname", "");
                            TextView ifname_tv = (TextView) mSettingView
                                    .findViewById(R.id.tvIfname);
                            ifname_tv.setText(ifname);

                            TextView mac_tv = (TextView) mSettingView
                                    .findViewById(R.id.tvMacAddr);
                            mac_tv.setText(ArticleActivity.mWifiMgr.getConnectionInfo()
                                    .getMacAddress());

                            Toast.makeText(mSettingView.getContext(), R.string.toast_wifi_enabled,
                                    Toast.LENGTH_SHORT).show();
                        } else if (output.contentEquals("mp")) {
                            // "mp" arrives before the 5 s driver wait; only the dialog text
                            // changes, and the dialog stays open.
                            mPgrsDialog.setMessage(mSettingView.getContext().getString(
                                    R.string.toast_mp_starting));
                        } else {
                            // Wi-Fi enable fail!
                            ToggleButton nic_tb = (ToggleButton) mSettingView
                                    .findViewById(R.id.btnWifiOnOff);
                            // Any other value means the enable failed, so the toggle is set back
                            // to off.
                            nic_tb.setChecked(false);

                            Toast.makeText(mSettingView.getContext(), R.string.wifi_enable_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        output = msg.getData().getString("wifi_disable_result");
                        if (output != null) {
                            // A successful disable blanks the interface name, the MAC and the last
                            // result.
                            if (output.contentEquals("ok")) {
                                TextView ifname_tv = (TextView) mSettingView
                                        .findViewById(R.id.tvIfname);
                                ifname_tv.setText("");

                                TextView mac_tv = (TextView) mSettingView
                                        .findViewById(R.id.tvMacAddr);
                                mac_tv.setText("");

                                TextView result_tv = (TextView) mSettingView
                                        .findViewById(R.id.tvResult);
                                result_tv.setMovementMethod(new ScrollingMovementMethod());
                                result_tv.setText("");

                                Toast.makeText(mSettingView.getContext(),
                                        R.string.toast_wifi_disabled,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                ToggleButton nic_tb = (ToggleButton) mSettingView
                                        .findViewById(R.id.btnWifiOnOff);
                                // A failed disable puts the toggle back on.
                                nic_tb.setChecked(true);

                                Toast.makeText(mSettingView.getContext(),
                                        R.string.wifi_disable_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * mState selects the steps: WIFI_OFF disables, WIFI_ON enables, and WIFI_RESTART disables then
     * enables. The disable part stops MP on the stored interface and clears the "ifname"
     * preference. The other tabs read that preference as the sign that Wi-Fi is on.
     */
    private class WiFiThread implements Runnable {
        Handler mWiFiHdlr;

        WiFiThread(Handler h) {
            mWiFiHdlr = h;
        }

        public void run() {
            synchronized (this) {
                // The disable branch runs first, so WIFI_RESTART ends with the enable steps.
                if (mState == RtwprivCmdParser.WIFI_OFF || mState == RtwprivCmdParser.WIFI_RESTART) { // disable wifi+mp
                    int timeout_count = 0;
                    String ifname = mPref.getString("ifname", "").trim();

                    if (ifname.length() > 0) {
                        // mp_stop is sent only while an interface name is stored, and its output
                        // is ignored.
                        RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname
                                + " mp_stop");
                    }

                    // In manual mode Wi-Fi itself is not switched off; only the preference and the
                    // mWifiEnabled flag are cleared.
                    if (ArticleActivity.MANUAL_ENABLE_WIFI) {
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putString("ifname", "");
                        editor.commit();

                        Message msg = mWiFiHdlr.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("wifi_disable_result", "ok");
                        msg.setData(b);
                        mWiFiHdlr.sendMessage(msg);

                        ArticleActivity.mWifiEnabled = false;
                    } else {
                        ArticleActivity.mWifiMgr.setWifiEnabled(false);

                        // polling the status until "disabling" is finished
                        while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (++timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT) {
                                break; // skip if execution time exceed the max
                                       // timeout
                            }
                        }
                        // On a timeout, "ifname" is left as it was and "fail" is reported.
                        if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                            Message msg = mWiFiHdlr.obtainMessage();
                            Bundle b = new Bundle();
                            b.putString("wifi_disable_result", "fail");
                            msg.setData(b);
                            mWiFiHdlr.sendMessage(msg);

                            mPgrsDialog.dismiss();
                            // Returning here also skips the enable branch, so a failed
                            // WIFI_RESTART does not re-enable Wi-Fi.
                            return;
                        }

                        // "ifname" is cleared only after the state has reached DISABLED.
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putString("ifname", "");
                        editor.commit();

                        Message msg = mWiFiHdlr.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("wifi_disable_result", "ok");
                        msg.setData(b);
                        mWiFiHdlr.sendMessage(msg);

                        ArticleActivity.mWifiEnabled = false;
                    }
                }

                if (mState == RtwprivCmdParser.WIFI_ON || mState == RtwprivCmdParser.WIFI_RESTART) { // enable wifi+mp
                    int timeout_count = 0;
                    String ifname = "";
                    SharedPreferences.Editor editor;
                    Message msg;
                    Bundle b;

                    if (ArticleActivity.MANUAL_ENABLE_WIFI) {
                        // Manual mode uses the fixed name "wlan0" and skips WifiManager entirely.
                        ifname = "wlan0";
                    } else {
                        ArticleActivity.mWifiMgr.setWifiEnabled(true);
                        // polling the status until "enabling" is finished
                        while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (++timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT) {
                                break; // skip if execution time exceed the max
                                       // timeout
                            }
                        }

                        // Same timeout pattern as the disable branch; on failure mWifiEnabled is
                        // set false and no name is stored.
                        if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                            msg = mWiFiHdlr.obtainMessage();
                            b = new Bundle();
                            b.putString("wifi_enable_result", "fail");
                            msg.setData(b);
                            mWiFiHdlr.sendMessage(msg);

                            ArticleActivity.mWifiEnabled = false;
                            mPgrsDialog.dismiss();
                            return;
                        }

                        // polling if failed to get interfaces details
                        for (int retry = 0; retry < 3; retry++) {
                            ifname = RtkMainActivity.getWiFiDisplayName(ArticleActivity.mWifiMgr);
                            if (ifname.length() > 0) {
                                break;
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (ifname.length() == 0) {
                            msg = mWiFiHdlr.obtainMessage();
                            b = new Bundle();
                            b.putString("wifi_enable_result", "fail");
                            msg.setData(b);
                            mWiFiHdlr.sendMessage(msg);

                            ArticleActivity.mWifiEnabled = false;
                            mPgrsDialog.dismiss();
                            return;
                        }
                    }

                    // The name is stored before mp_start, so "ifname" is already non-empty during
                    // the driver wait below.
                    editor = mPref.edit();
                    editor.putString("ifname", ifname);
                    editor.commit();

                    msg = mWiFiHdlr.obtainMessage();
                    b = new Bundle();
                    // Tells mHandler to switch the dialog text to the MP-starting message.
                    b.putString("wifi_enable_result", "mp");
                    msg.setData(b);
                    mWiFiHdlr.sendMessage(msg);

                    // wait for WiFi driver ready
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";

                    // The output of mp_start is not checked; "ok" is reported whatever it returns.
                    RtwprivCmdParser.runCmd(prefix + "mp_start");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    msg = mWiFiHdlr.obtainMessage();
                    b = new Bundle();
                    b.putString("wifi_enable_result", "ok");
                    msg.setData(b);
                    mWiFiHdlr.sendMessage(msg);

                    ArticleActivity.mWifiEnabled = true;
                }
                // Reached on every path that does not return early, including after both branches
                // of WIFI_RESTART.
                mPgrsDialog.dismiss();
            }
        }
    }
}
