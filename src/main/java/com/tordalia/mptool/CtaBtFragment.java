/*
 * Runs a Bluetooth test sequence and WiFi on/off cycles through shell commands built from an
 * interface name kept under "ifname" in the "mp_settings" preferences, where an empty value means
 * no usable interface. The test toggle either queues three commands for ProgressThread or, when
 * unchecked, starts WiFiThread in restart mode. The WiFi toggle starts WiFiThread to switch WiFi
 * on or off. Each click sets mState, the command list and the progress dialog on the UI thread
 * before starting a worker, which reads them and reports back through mHandler with one Bundle key
 * per message. mHandler then updates the labels, toggles and toasts.
 */
package com.tordalia.mptool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tordalia.R;
import com.tordalia.main.RtkMainActivity;
import com.tordalia.main.RtwprivCmdParser;

import java.util.ArrayList;

/**
 * Holds one inflated view, one preferences handle and at most one open progress dialog, all shared
 * between the click listeners, the two worker Runnables and mHandler.
 */
public class CtaBtFragment extends Fragment {
    public static final String TAG = "CtaBtFragment";
    private View mSettingView;
    private SharedPreferences mPref;
    /**
     * Each start of new work dismisses the previous dialog before showing another. The worker
     * threads dismiss it when they finish, including on their early-return paths.
     */
    private ProgressDialog mPgrsDialog = null;
    /**
     * Filled on the UI thread right before ProgressThread starts, then read by that thread in list
     * order.
     */
    private ArrayList<String> mExecCmdList = new ArrayList<String>();

    // WIFI_OFF: disable WiFi, WIFI_ON: enable WiFi, WIFI_RESTART: disable then re-enable WiFi
    private int mState = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared layout is reused here, with its title and open button given Bluetooth text;
        // the open button's handler in initButtons opens the Bluetooth settings screen.
        mSettingView = inflater.inflate(R.layout.cta, container, false);
        TextView tv = (TextView) mSettingView.findViewById(R.id.tv_cta_title);
        tv.setText(R.string.cta_bt_title);
        Button bt_btn = (Button) mSettingView.findViewById(R.id.btn_cta_open_wifi);
        bt_btn.setText(R.string.open_bt);
        mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);

        // These calls must come after mPref is assigned above, because updateText and the
        // listeners read "ifname" through it.
        initIfnameTextView(mSettingView);
        initToggleButtons(mSettingView);
        initButtons(mSettingView);
        return mSettingView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // When the screen is destroyed with the test toggle still checked, MP mode is stopped on
        // the UI thread. WiFi is then switched off without waiting for its state, and the stored
        // name is cleared so later screens see no interface.
        ToggleButton cta_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_onoff);
        String ifname = mPref.getString("ifname", "").trim();

        // Both conditions must hold: a name such as "  " trims to empty and skips the whole block,
        // as does an unchecked toggle.
        if (ifname.length() > 0 && cta_tb.isChecked()) {
            String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_stop";
            RtwprivCmdParser.runCmd(cmd);
            ArticleActivity.mWifiEnabled = false;
            if (!ArticleActivity.MANUAL_ENABLE_WIFI) {
                ArticleActivity.mWifiMgr.setWifiEnabled(false);
            }
            // ifname is "" after interface disable, too
            Editor editor = mPref.edit();
            editor.putString("ifname", "");
            editor.commit();
            Toast.makeText(this.mSettingView.getContext(), R.string.bt_stop, Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }

    private void initIfnameTextView(View setting_view) {
        // The view argument is not used; the labels and WiFi toggle are filled from the stored
        // name and the current WiFi state.
        updateText();
    }

    private void initToggleButtons(View setting_view) {
        final ToggleButton cta_tb = (ToggleButton) setting_view.findViewById(R.id.tb_cta_onoff);
        cta_tb.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike updateText and onDestroy, the value is not trimmed here, so only an
                // exactly empty string counts as missing.
                String ifname = mPref.getString("ifname", "");
                if (ifname.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
                    builder.setTitle(R.string.dialog_title_warning);
                    builder.setMessage(R.string.cta_wifi_not_found);
                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing, just close the dialog
                        }
                    };
                    builder.setNeutralButton(R.string.ok_button, OkClick);
                    builder.show();
                    // The toggle has already flipped its checked state before onClick runs, so it
                    // is set back to unchecked because nothing was started.
                    cta_tb.setChecked(false);
                    return;
                }
                String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                // Cleared on every click so that only the three commands below run, in the order
                // added.
                mExecCmdList.clear();
                if (cta_tb.isChecked()) {
                    // ProgressThread pauses 2 seconds after the "mp_setbt dlfw" command, so it
                    // must stay ahead of the other two in the list.
                    String cmd = new String(prefix + "mp_setbt dlfw");
                    mExecCmdList.add(cmd);
                    cmd = new String(prefix + "mp_setbt  testmode,01");
                    mExecCmdList.add(cmd);
                    cmd = new String(prefix + "mp_set_h2c_cmd 600100000000");
                    mExecCmdList.add(cmd);
                    StartProcessing();
                } else {
                    // Turning off
                    if (mPgrsDialog != null) {
                        mPgrsDialog.dismiss();
                    }
                    mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                            mSettingView.getContext().getString(R.string.dialog_processing_title),
                            mSettingView.getContext().getString(R.string.toast_wifi_disabling), true, false);
                    // Unchecking the test toggle does not only stop MP mode: restart mode sends
                    // mp_stop and turns WiFi off, then turns it on again, sends mp_start and
                    // writes the two registers.
                    mState = RtwprivCmdParser.WIFI_RESTART;
                    new Thread(new WiFiThread(mHandler)).start();
                }
            }
        });

        final ToggleButton nic_tb = (ToggleButton) setting_view.findViewById(R.id.tb_cta_wifi_onoff);
        // The initial checked state mirrors WifiManager, not any stored preference.
        nic_tb.setChecked(ArticleActivity.mWifiMgr.isWifiEnabled());
        nic_tb.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nic_tb.isChecked()) {
                    // Turning on
                    if (mPgrsDialog != null) {
                        mPgrsDialog.dismiss();
                    }
                    mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                            mSettingView.getContext().getString(R.string.dialog_processing_title),
                            mSettingView.getContext().getString(R.string.toast_wifi_enabling), true, false);
                    // mState must be set before the thread starts, because WiFiThread reads it
                    // only once run begins.
                    mState = RtwprivCmdParser.WIFI_ON;
                    new Thread(new WiFiThread(mHandler)).start();
                } else {
                    // Turning off
                    if (mPgrsDialog != null) {
                        mPgrsDialog.dismiss();
                    }
                    mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                            mSettingView.getContext().getString(R.string.dialog_processing_title),
                            mSettingView.getContext().getString(R.string.toast_wifi_disabling), true, false);
                    mState = RtwprivCmdParser.WIFI_OFF;
                    new Thread(new WiFiThread(mHandler)).start();
                }
            }
        });
    }

    private void initButtons(View setting_view) {
        Button open_bt_btn = (Button) setting_view.findViewById(R.id.btn_cta_open_wifi);
        open_bt_btn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });
    }

    /**
     * Shows an indeterminate, non-cancelable dialog, then runs the queued commands on a new
     * thread. That thread dismisses the dialog in its finally block, so the dialog must be
     * assigned before the thread starts.
     */
    public void StartProcessing() {
        if (mPgrsDialog != null) {
            mPgrsDialog.dismiss();
        }
        mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                mSettingView.getContext().getString(R.string.dialog_processing_title),
                mSettingView.getContext().getString(R.string.dialog_processing_content), true, false);
        new Thread(new ProgressThread(mHandler)).start();
    }

    /**
     * The null check lets this be called before onCreateView has inflated the view. Both branches
     * set the WiFi toggle from the live WiFi state, and the MAC label is filled only when a name
     * is stored.
     */
    public void updateText() {
        if (mSettingView != null) {
            TextView ifname_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_ifname_txt);
            TextView mac_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_mac_txt);
            ToggleButton nic_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_wifi_onoff);
            String ifname = mPref.getString("ifname", "").trim();
            if (ifname.length() > 0) {
                ifname_tv.setText(ifname);
                mac_tv.setText(ArticleActivity.mWifiMgr.getConnectionInfo().getMacAddress());
                nic_tb.setChecked(ArticleActivity.mWifiMgr.isWifiEnabled());
            } else {
                ifname_tv.setText("");
                mac_tv.setText("");
                nic_tb.setChecked(ArticleActivity.mWifiMgr.isWifiEnabled());
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this fragment, so
     * the view updates below run there rather than on the worker threads.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Keys are tried in a fixed order: "result", "invalid_format", "wifi_enable_result",
            // then "wifi_disable_result". The first one present decides the branch, and a message
            // with none of them changes nothing.
            String output = msg.getData().getString("result");

            // An empty "result" is still non-null, so when every command reported itself
            // unsupported the result view is cleared rather than left as it was.
            if (output != null) {
                TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_result);
                result_tv.setMovementMethod(new ScrollingMovementMethod());
                result_tv.setText(output);
            } else {
                output = msg.getData().getString("invalid_format");
                if (output != null) {
                    TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_result);
                    result_tv.setMovementMethod(new ScrollingMovementMethod());
                    result_tv.setText(output);
                    Toast.makeText(mSettingView.getContext(), R.string.invalid_format, Toast.LENGTH_SHORT).show();
                } else {
                    output = msg.getData().getString("wifi_enable_result");
                    if (output != null) {
                        // "ok" and "mp" are the only accepted values; any other string, such as
                        // the "fail" sent by WiFiThread, is treated as a failed enable.
                        if (output.contentEquals("ok")) {
                            // enable WiFi ok
                            String ifname = mPref.getString("ifname", "");
                            TextView ifname_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_ifname_txt);
                            ifname_tv.setText(ifname);
                            TextView mac_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_mac_txt);
                            mac_tv.setText(ArticleActivity.mWifiMgr.getConnectionInfo().getMacAddress());

                            Toast.makeText(mSettingView.getContext(), R.string.toast_wifi_enabled, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (output.contentEquals("mp")) {
                            // "mp" arrives while WiFiThread still holds the dialog open during its
                            // waits and MP commands, so only the dialog text changes here.
                            mPgrsDialog.setMessage(mSettingView.getContext().getString(R.string.toast_mp_starting));
                        } else {
                            // enable WiFi failed
                            ToggleButton nic_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_wifi_onoff);
                            // The click had checked the WiFi toggle, so a failed enable unchecks
                            // it to match the real state.
                            nic_tb.setChecked(false);
                            Toast
                                    .makeText(mSettingView.getContext(),
                                            R.string.wifi_enable_failed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        output = msg.getData().getString("wifi_disable_result");
                        if (output != null) {
                            if (output.contentEquals("ok")) {
                                // disable WiFi ok
                                TextView ifname_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_ifname_txt);
                                ifname_tv.setText("");
                                TextView mac_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_mac_txt);
                                mac_tv.setText("");
                                ToggleButton cta_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_onoff);
                                // A successful disable sent mp_stop when a name was stored and
                                // cleared "ifname", so the test toggle and result text are reset
                                // as well.
                                cta_tb.setChecked(false);
                                TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_result);
                                result_tv.setMovementMethod(new ScrollingMovementMethod());
                                result_tv.setText("");

                                Toast.makeText(mSettingView.getContext(), R.string.toast_wifi_disabled,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // disable WiFi failed
                                ToggleButton nic_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_wifi_onoff);
                                // The click had unchecked the WiFi toggle, so a failed disable
                                // checks it again because WiFi is still not disabled.
                                nic_tb.setChecked(true);
                                Toast.makeText(mSettingView.getContext(), R.string.wifi_disable_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs mExecCmdList in order and joins the output of the commands that did not report
     * "Operation not supported ". It keeps the dialog up for at least about a second, then posts
     * the joined text under "result".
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
                    int i;
                    for (i = 0; i < mExecCmdList.size(); i++) {
                        String cmd_output = RtwprivCmdParser.runCmd(mExecCmdList.get(i));
                        // When a command's output contains that text, its output is dropped and
                        // the 2-second pause after dlfw is skipped too.
                        if (!cmd_output.contains("Operation not supported ")) {
                            if (mExecCmdList.get(i).contains("mp_setbt dlfw")) {
                                try {
                                    // Gives the "mp_setbt dlfw" command 2 seconds before the next
                                    // command in the list is run.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            output += cmd_output;
                        }
                    }
                    long diff = SystemClock.uptimeMillis() - startTime;
                    // Keeps the progress dialog up for about a second: 300 ms since the start
                    // gives a 700 ms sleep, and 1000 ms or more gives none.
                    if (diff < 1000) {
                        try {
                            Thread.sleep(1000 - diff);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent even when output is empty, so the result view is always replaced after
                    // a normal run.
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("result", output);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);

                } catch (NumberFormatException e) {
                    // The text collected before the failure is sent under "invalid_format"; the
                    // handler shows it with a toast. The return still runs the finally block, so
                    // the dialog is closed.
                    Log.e(TAG, "NumberFormatException!!!");
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("invalid_format", output);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
                    return;
                } catch (Exception e) {
                    // Any other exception is only logged and no message is sent, so the result
                    // view keeps its old text while finally still closes the dialog.
                    Log.e(TAG, "Exception!!!");
                } finally {
                    // close the progress dialog
                    mPgrsDialog.dismiss();
                }
            }
        }
    }

    /**
     * Switches WiFi according to mState, which the click listener sets before starting the thread.
     * Off clears the stored name, and on stores the found name, then runs mp_start and two
     * register writes. Each outcome is reported through mHandler.
     */
    private class WiFiThread implements Runnable {
        Handler mWiFiHdlr;

        WiFiThread(Handler h) {
            mWiFiHdlr = h;
        }

        public void run() {
            // Disable and/or enable WiFi depending on mState
            synchronized (this) {
                Message msg;
                Bundle b;
                int timeout_count = 0;
                // WIFI_RESTART runs this disable block and then the enable block below, so one thread
                // does a full off and on cycle.
                if (mState == RtwprivCmdParser.WIFI_OFF || mState == RtwprivCmdParser.WIFI_RESTART) { // to disable
                    // mp_stop is sent only when a name is stored, and before WiFi is switched off.
                    String ifname = mPref.getString("ifname", "").trim();
                    if (ifname.length() > 0) {
                        String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_stop";
                        RtwprivCmdParser.runCmd(cmd);
                    }
                    // When WiFi is enabled manually, the WiFi radio is left alone; only the stored
                    // name is cleared and "ok" is reported.
                    if (!ArticleActivity.MANUAL_ENABLE_WIFI) {
                        ArticleActivity.mWifiMgr.setWifiEnabled(false);
                        // Polls once per second until the state reads disabled or
                        // MAX_TIMEOUT_COUNT sleeps have passed, so the wait is about one second
                        // per count.
                        while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // If the WiFi is still not in disabled state after
                            // timeout, the thread terminates.
                            timeout_count++;
                            if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT) {
                                break;
                            }
                        }
                        // The state is checked again because leaving the loop by timeout looks the
                        // same as leaving it on success.
                        if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                            // disable WiFi failed
                            msg = mHandler.obtainMessage();
                            b = new Bundle();
                            b.putString("wifi_disable_result", "fail");
                            msg.setData(b);
                            mHandler.sendMessage(msg);

                            mPgrsDialog.dismiss();
                            // Returning here also skips the enable block in restart mode, so a
                            // failed disable never leads to a re-enable.
                            return;
                        }
                        // disable WiFi ok
                        Editor editor = mPref.edit();
                        // Clearing the name keeps onDestroy and later toggle clicks from sending
                        // commands to an interface that is down.
                        editor.putString("ifname", "");
                        editor.commit();
                        msg = mHandler.obtainMessage();
                        b = new Bundle();
                        b.putString("wifi_disable_result", "ok");
                        msg.setData(b);
                        mHandler.sendMessage(msg);
                        ArticleActivity.mWifiEnabled = false;
                    } else {
                        // ifname is "" after interface disable, too
                        Editor editor = mPref.edit();
                        editor.putString("ifname", "");
                        editor.commit();
                        msg = mHandler.obtainMessage();
                        b = new Bundle();
                        b.putString("wifi_disable_result", "ok");
                        msg.setData(b);
                        mHandler.sendMessage(msg);
                        ArticleActivity.mWifiEnabled = false;
                    }
                }

                if (mState == RtwprivCmdParser.WIFI_ON || mState == RtwprivCmdParser.WIFI_RESTART) { // to enable
                    // Reset because in restart mode the disable block may already have counted up
                    // the same variable.
                    timeout_count = 0;
                    // Stays empty only if the lookup below finds nothing; the manual branch sets
                    // it to "wlan0" instead.
                    String ifname = "";
                    if (!ArticleActivity.MANUAL_ENABLE_WIFI) {
                        ArticleActivity.mWifiMgr.setWifiEnabled(true);
                        while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // If the WiFi is still not in enabled state after
                            // timeout, the thread terminates.
                            timeout_count++;
                            if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT) {
                                break;
                            }
                        }

                        // As in the disable block, a timeout exit is told apart from success by
                        // reading the state once more.
                        if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                            // enable WiFi failed
                            msg = mHandler.obtainMessage();
                            b = new Bundle();
                            b.putString("wifi_enable_result", "fail");
                            msg.setData(b);
                            mHandler.sendMessage(msg);
                            ArticleActivity.mWifiEnabled = false;
                            mPgrsDialog.dismiss();
                            return;
                        }

                        // Up to three lookups, one second apart, with no sleep after a successful
                        // one: a name found on the second try costs about 1 second, and none found
                        // costs about 3.
                        for (int i = 0; i < 3; i++) {
                            ifname = RtkMainActivity.getWiFiDisplayName(ArticleActivity.mWifiMgr);
                            if (ifname.length() > 0) {
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (ifname.length() == 0) { // interface name not found
                            // enable WiFi failed
                            msg = mHandler.obtainMessage();
                            b = new Bundle();
                            b.putString("wifi_enable_result", "fail");
                            msg.setData(b);
                            mHandler.sendMessage(msg);
                            ArticleActivity.mWifiEnabled = false;
                            mPgrsDialog.dismiss();
                            return;
                        }
                    } else {
                        ifname = "wlan0"; // WiFi enabled manually, assume the ifname is "wlan0"
                    }
                    // enable WiFi ok
                    Editor editor = mPref.edit();
                    // The stored name is what the handler shows on "ok" and what later commands
                    // and onDestroy use.
                    editor.putString("ifname", ifname);
                    editor.commit();

                    msg = mHandler.obtainMessage();
                    b = new Bundle();
                    // Sent before the long waits so the dialog text changes while MP mode is being
                    // started.
                    b.putString("wifi_enable_result", "mp");
                    msg.setData(b);
                    mHandler.sendMessage(msg);

                    try {
                        // MP mode is started only after a 5-second wait, and the register writes
                        // follow after a further second.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                    // The outputs of mp_start and both register writes are not checked; the enable
                    // is reported as "ok" regardless of them.
                    String cmd = prefix + "mp_start";
                    RtwprivCmdParser.runCmd(cmd);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The two writes run in this order with the arguments given and no pause
                    // between them.
                    cmd = prefix + "write_reg w,870,300";
                    RtwprivCmdParser.runCmd(cmd);

                    cmd = prefix + "write_reg w,860,110";
                    RtwprivCmdParser.runCmd(cmd);

                    msg = mHandler.obtainMessage();
                    b = new Bundle();
                    b.putString("wifi_enable_result", "ok");
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                    // Set to true only after the whole enable sequence, while every failure path
                    // above sets it to false.
                    ArticleActivity.mWifiEnabled = true;
                }
                // Reached after a completed off, on or restart run; the early-return failure paths
                // dismiss the dialog themselves.
                mPgrsDialog.dismiss();
            }
        }
    }
}
