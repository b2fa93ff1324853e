/*
 * Builds a screen with two toggles: one switches the Wi-Fi radio through the shared
 * ArticleActivity.mWifiMgr, the other sends a fixed batch of RtwprivCmdParser commands for the
 * interface name stored under "ifname" in the "mp_settings" preferences. Both toggles show a
 * progress dialog and hand the slow work to a background Runnable. That Runnable reports back by
 * putting one keyed string in a Message for mHandler, and the key picks how the views are updated.
 * The Wi-Fi worker writes the "ifname" preference that the command toggle, onDestroy and
 * updateText read, and the command toggle refuses to run while that preference is empty.
 */
package com.tordalia.cta;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import com.tordalia.mptool.ArticleActivity;

import java.util.ArrayList;

public class CtaFragment extends Fragment {
    /**
     * Root of the inflated layout; every later view lookup goes through it. It is null until
     * onCreateView runs, which updateText checks.
     */
    private View mSettingView;
    /**
     * The single progress dialog currently on screen. Each new operation dismisses the previous
     * one before showing its own, and the background workers dismiss it when they finish.
     */
    private ProgressDialog m_PgrsDialog = null;
    /**
     * Filled by the command toggle's click handler and then read by ProgressThread; it holds only
     * the batch for the latest click.
     */
    private ArrayList<String> m_ExecCmdList = new ArrayList<String>();
    /**
     * Tells WiFiThread which state to wait for: true waits for enabled, false for disabled. It is
     * set before the thread starts, and the thread reads it once.
     */
    private boolean m_state = false;
    private SharedPreferences m_pref;
    public final static String TAG = "CtaFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // m_pref must be assigned before initIfnameTextView, because updateText reads it.
        mSettingView = inflater.inflate(R.layout.cta, container, false);
        m_pref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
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
        // If the command toggle is still on and an interface name is stored, this runs the same
        // restore commands as the toggle's off branch, in the same order but without the register
        // read. They run synchronously on the calling thread. A whitespace-only name counts as
        // empty here because of the trim.
        ToggleButton cta_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_onoff);
        String ifname = m_pref.getString("ifname", "").trim();
        if(ifname.length() > 0 && cta_tb.isChecked()) {
            String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
            RtwprivCmdParser.runCmd(prefix + "test_cfg 1 0");
            RtwprivCmdParser.runCmd(prefix + "pm_set lps=1");
            RtwprivCmdParser.runCmd(prefix + "pm_set ips=1");
            RtwprivCmdParser.runCmd(prefix + "mp_disa_btcoex 1");
        }
        super.onDestroy();
    }

    /**
     * The argument is not used; the fields are filled through updateText, which works from
     * mSettingView.
     */
    private void initIfnameTextView(View setting_view) {
        updateText();
    }

    private void initToggleButtons(View setting_view) {
        final ToggleButton cta_tb = (ToggleButton) setting_view.findViewById(R.id.tb_cta_onoff);
        cta_tb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String ifname = m_pref.getString("ifname", "");
                // With no stored name there is nothing to address. The user is warned and the
                // toggle is unchecked again, so its state still matches what was sent.
                if(ifname.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
                    builder.setTitle(R.string.dialog_title_warning);
                    builder.setMessage(R.string.cta_wifi_not_found);
                    // The OK button only closes the dialog.
                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    builder.setNeutralButton(R.string.ok_button, OkClick);
                    builder.show();
                    cta_tb.setChecked(false);
                }
                else {
                    String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                    String cmd;
                    // Cleared first so the worker runs only this click's batch.
                    m_ExecCmdList.clear();
                    // isChecked already reflects the state after the click. On sends seven
                    // commands ending with a byte register read; off sends five, with the read
                    // after test_cfg.
                    if(cta_tb.isChecked()) {
                        cmd = new String(prefix + "mp_disa_btcoex 0");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "pm_set lps=0");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "pm_set ips=0");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "test_cfg 1 1");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "write_reg w,870,300");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "write_reg w,860,110");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "read_reg b,608");
                        m_ExecCmdList.add(cmd);
                    }
                    else {
                        cmd = new String(prefix + "test_cfg 1 0");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "read_reg b,608");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "pm_set lps=1");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "pm_set ips=1");
                        m_ExecCmdList.add(cmd);
                        cmd = new String(prefix + "mp_disa_btcoex 1");
                        m_ExecCmdList.add(cmd);
                    }
                    // The commands run on ProgressThread; results arrive through mHandler under
                    // the "result" or "invalid_format" key.
                    StartProcessing();
                }
            }
        });

        final ToggleButton nic_tb = (ToggleButton) setting_view.findViewById(R.id.tb_cta_wifi_onoff);
        // The initial state comes from the live radio, not from the stored name.
        nic_tb.setChecked(ArticleActivity.mWifiMgr.isWifiEnabled());
        nic_tb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(nic_tb.isChecked()) {
                    // setWifiEnabled returns before the radio changes state, so WiFiThread polls
                    // for the outcome and the handler corrects the toggle if it fails.
                    ArticleActivity.mWifiMgr.setWifiEnabled(true);
                    if (m_PgrsDialog != null) {
                        m_PgrsDialog.dismiss();
                    }
                    m_PgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                            mSettingView.getContext().getString(R.string.dialog_processing_title),
                            mSettingView.getContext().getString(R.string.toast_wifi_enabling), true, false);
                    // Set before the thread starts, because WiFiThread reads it to choose its
                    // branch.
                    m_state = true;
                    new Thread(new WiFiThread(mHandler)).start();
                }
                else {
                    ArticleActivity.mWifiMgr.setWifiEnabled(false);
                    if (m_PgrsDialog != null) {
                        m_PgrsDialog.dismiss();
                    }
                    m_PgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                            mSettingView.getContext().getString(R.string.dialog_processing_title),
                            mSettingView.getContext().getString(R.string.toast_wifi_disabling), true, false);
                    m_state = false;
                    new Thread(new WiFiThread(mHandler)).start();
                }
            }
        });
    }

    private void initButtons(View setting_view) {
        final Button open_wifi_btn = (Button) setting_view.findViewById(R.id.btn_cta_open_wifi);
        open_wifi_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    /**
     * Created without a Looper argument, so it binds to the thread that builds the fragment, and
     * the view updates run there. Each worker message carries exactly one key. The keys are tested
     * in a fixed order: "result", "invalid_format", "wifi_enable_result", then
     * "wifi_disable_result".
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String output = msg.getData().getString("result");
            if(output != null) {
                TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_result);
                result_tv.setMovementMethod(new ScrollingMovementMethod());
                result_tv.setText(output);
            } else {
                // Carries the output gathered before a register value failed to parse.
                output = msg.getData().getString("invalid_format");
                if (output != null) {
                    TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_result);
                    result_tv.setMovementMethod(new ScrollingMovementMethod());
                    result_tv.setText(output);
                    Toast.makeText(mSettingView.getContext(), R.string.invalid_format, Toast.LENGTH_SHORT).show();
                } else {
                    output = msg.getData().getString("wifi_enable_result");
                    if (output != null) {
                        // WiFiThread has already committed the new name, so the stored preference
                        // is current here.
                        if (output.contentEquals("ok")) {
                            String ifname = m_pref.getString("ifname", "");
                            TextView ifname_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_ifname_txt);
                            ifname_tv.setText(ifname);
                            TextView mac_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_mac_txt);
                            mac_tv.setText(ArticleActivity.mWifiMgr.getConnectionInfo().getMacAddress());
                            Toast.makeText(mSettingView.getContext(), R.string.toast_wifi_enabled2, Toast.LENGTH_SHORT).show();
                        } else {
                            // Enabling timed out or no interface name was found, so the toggle
                            // goes back to off.
                            ToggleButton nic_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_wifi_onoff);
                            nic_tb.setChecked(false);
                            Toast.makeText(mSettingView.getContext(), R.string.wifi_enable_failed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        output = msg.getData().getString("wifi_disable_result");
                        if (output != null) {
                            if (output.contentEquals("ok")) {
                                // The name and MAC fields and the last command output are cleared.
                                // The command toggle is unchecked, so onDestroy will not send
                                // restore commands.
                                TextView ifname_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_ifname_txt);
                                ifname_tv.setText("");
                                TextView mac_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_mac_txt);
                                mac_tv.setText("");
                                ToggleButton cta_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_onoff);
                                cta_tb.setChecked(false);
                                TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_result);
                                result_tv.setMovementMethod(new ScrollingMovementMethod());
                                result_tv.setText("");
                                Toast.makeText(mSettingView.getContext(), R.string.toast_wifi_disabled, Toast.LENGTH_SHORT).show();
                            } else {
                                // The radio did not reach the disabled state in time, so the
                                // toggle goes back to on.
                                ToggleButton nic_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_wifi_onoff);
                                nic_tb.setChecked(true);
                                Toast.makeText(mSettingView.getContext(), R.string.wifi_disable_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs whatever is in m_ExecCmdList. The dialog is indeterminate and cannot be cancelled (the
     * true and false arguments), so it stays up until ProgressThread dismisses it.
     */
    public void StartProcessing() {
        if(m_PgrsDialog != null) {
            m_PgrsDialog.dismiss();
        }
        m_PgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                mSettingView.getContext().getString(R.string.dialog_processing_title),
                mSettingView.getContext().getString(R.string.dialog_processing_content), true, false);
        new Thread(new ProgressThread(mHandler)).start();
    }

    private class ProgressThread implements Runnable {
        Handler mHdlr;

        ProgressThread(Handler h) {
            mHdlr = h;
        }

        public void run() {
            synchronized(this) {
                String output = "";
                String cmd_output;
                try {
                    // Commands run strictly in list order, and each one's output is appended to
                    // the text shown in the result view.
                    for(int i=0 ; i<m_ExecCmdList.size() ; ++i) {
                        cmd_output = RtwprivCmdParser.runCmd(m_ExecCmdList.get(i));
                        // For a register read, the text after "read_reg:" is split on single
                        // spaces, and each token is parsed as decimal and shown as uppercase hex.
                        // For example, "read_reg: 10 255" gives start = index + 9, the prefix
                        // "read_reg:", the tokens "10" and "255", and the result "read_reg: 0A
                        // FF". Only single-digit hex is zero-padded. Any token that does not
                        // parse, including an empty one from a double space, throws
                        // NumberFormatException.
                        int start_reg = cmd_output.indexOf("read_reg:");
                        if(start_reg != -1) {
                            int start = start_reg + 9;
                            String newStr = cmd_output.substring(0, start);
                            String retValue = cmd_output.substring(start).trim();
                            String[] regValues = retValue.split(" ");
                            for(int j=0 ; j<regValues.length ; ++j) {
                                int value = Integer.parseInt(regValues[j]);
                                String hex = Integer.toHexString(value).toUpperCase();
                                if(hex.length() == 1) {
                                    hex = "0" + hex;
                                }
                                newStr = newStr + " " + hex;
                            }
                            // Only reformatted read output gets a blank-line separator, and not
                            // after the last command. Other outputs are appended exactly as runCmd
                            // returns them.
                            cmd_output = newStr + (i<(m_ExecCmdList.size()-1)?"\n\n":"");
                        }
                        output += cmd_output;
                        try {
                            // A 300 ms pause follows every command, the last one included, so the
                            // seven-command batch takes at least 2.1 s.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // One message carries the whole batch output, sent only after every command
                    // has run.
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("result", output);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
                } catch(NumberFormatException nfe) {
                    // output holds the commands completed before the failing one. The failing
                    // command's own text is not included, because it had not yet been appended.
                    Log.e(TAG, "NumberFormatException!!!");
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("invalid_format", output);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
                } catch(Exception e) {
                    Log.e(TAG, "Exception!!!");
                    // The failure is shown in place of the result.
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    // The exception's string form follows whatever output was gathered.
                    b.putString("result", output + e);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
                } finally {
                    // The dialog is dismissed on every path, including exceptions.
                    m_PgrsDialog.dismiss();
                }
            }
        }
    }

    private class WiFiThread implements Runnable {
        Handler mWiFiHdlr;

        WiFiThread(Handler h) {
            mWiFiHdlr = h;
        }

        public void run() {
            synchronized(this) {
                int timeout_count;
                // Both branches poll once per second for up to ArticleActivity.MAX_TIMEOUT_COUNT
                // checks. They then test the state again, because the loop ends the same way
                // whether it succeeded or timed out.
                if(m_state) {
                    timeout_count = 0;
                    while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        timeout_count++;
                        if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT) {
                            break;
                        }
                    }
                    // The timeout case sends "fail", records the radio as off and dismisses the
                    // dialog before returning.
                    if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                        Message msg = mWiFiHdlr.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("wifi_enable_result", "fail");
                        msg.setData(b);
                        mWiFiHdlr.sendMessage(msg);
                        ArticleActivity.mWifiEnabled = false;
                        m_PgrsDialog.dismiss();
                        return;
                    }
                    String ifname = "";
                    // The interface name may appear only after the radio reports enabled. Up to
                    // three lookups are made one second apart, and a sleep follows each failed
                    // lookup, the third included.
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
                    if (ifname.length() == 0) {
                        Message msg = mWiFiHdlr.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("wifi_enable_result", "fail");
                        msg.setData(b);
                        mWiFiHdlr.sendMessage(msg);
                        ArticleActivity.mWifiEnabled = false;
                        m_PgrsDialog.dismiss();
                        return;
                    }
                    // commit writes synchronously, so the name is stored before the "ok" message
                    // lets the handler read it.
                    SharedPreferences.Editor editor = m_pref.edit();
                    editor.putString("ifname", ifname);
                    editor.commit();
                    Message msg = mWiFiHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("wifi_enable_result", "ok");
                    msg.setData(b);
                    mWiFiHdlr.sendMessage(msg);
                    ArticleActivity.mWifiEnabled = true;
                    m_PgrsDialog.dismiss();
                } else {
                    timeout_count = 0;
                    while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        timeout_count++;
                        if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT) {
                            break;
                        }
                    }
                    // Disabling did not finish in time, so the radio is recorded as still on.
                    if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                        Message msg = mWiFiHdlr.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("wifi_disable_result", "fail");
                        msg.setData(b);
                        mWiFiHdlr.sendMessage(msg);
                        ArticleActivity.mWifiEnabled = true;
                        m_PgrsDialog.dismiss();
                        return;
                    }
                    // Clearing the name makes the command toggle refuse to run until Wi-Fi is
                    // enabled again through this screen.
                    SharedPreferences.Editor editor = m_pref.edit();
                    editor.putString("ifname", "");
                    editor.commit();
                    Message msg = mWiFiHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("wifi_disable_result", "ok");
                    msg.setData(b);
                    mWiFiHdlr.sendMessage(msg);
                    ArticleActivity.mWifiEnabled = false;
                    m_PgrsDialog.dismiss();
                }
            }
        }
    }

    /**
     * Does nothing before the view is inflated. The MAC is read from the connection info only when
     * a name is stored. In both branches the Wi-Fi toggle follows the live radio state.
     */
    public void updateText() {
        if(mSettingView != null) {
            TextView ifname_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_ifname_txt);
            TextView mac_tv = (TextView) mSettingView.findViewById(R.id.tv_cta_mac_txt);
            ToggleButton nic_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_cta_wifi_onoff);
            String ifname = m_pref.getString("ifname", "").trim();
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
}
