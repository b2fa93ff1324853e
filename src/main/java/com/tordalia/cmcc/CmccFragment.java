/*
 * Drives a Wi-Fi test screen with two toggles. One toggle turns the adapter on or off through
 * WifiManager. The other queues a batch of driver commands built from the interface name saved
 * under "ifname" in the "mp_settings" preferences. Both toggles show a progress dialog and pass
 * the slow work to a background Runnable, which reports back by putting one keyed string into a
 * Message for mHandler. The Wi-Fi runnable writes or clears the saved name, and the command toggle
 * refuses to run while no name is saved; onDestroy resends the restoring commands if the command
 * toggle is still on.
 */
package com.tordalia.cmcc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class CmccFragment extends Fragment{
    public static final String TAG = "CmccFragment";
    private View mSettingView;
    private ProgressDialog mPgrsDialog = null;
    /**
     * Filled by the command toggle's click handler and read by ProgressThread in list order; it is
     * cleared before each fill, so a run sends only the latest batch.
     */
    private ArrayList<String> mExecCmdList = new ArrayList<String>();
    /**
     * Direction of the last Wi-Fi toggle click: true means WiFiThread waits for the enabled state,
     * false for disabled; the thread reads it once when it starts.
     */
    private boolean mState = false;
    /**
     * Holds the "ifname" entry that gates the command toggle, selects the onDestroy restore and
     * fills the interface field; WiFiThread writes it.
     */
    private SharedPreferences mPref;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mSettingView = inflater.inflate(R.layout.cmcc, container, false);
        
        // Must be loaded before the init calls below, because updateText and both click handlers
        // read "ifname" from it.
        mPref = getActivity().getSharedPreferences("mp_settings", 
                Activity.MODE_PRIVATE);
        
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

        // The restore runs only when a name is saved and the command toggle is still checked. It
        // sends the same four commands, in the same order, as the toggle's off branch, but runs
        // them directly on this thread instead of through ProgressThread, with no pauses.
        ToggleButton cmcc_tb =
                (ToggleButton) mSettingView.findViewById(R.id.tb_cmcc_onoff);
        String ifname = mPref.getString("ifname", "").trim();

        /* If interface name is not empty, auto restore settings. */ 
        if (ifname.length() > 0) {
            if (cmcc_tb.isChecked() == true) {        
                String rtwcmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";;
                RtwprivCmdParser.runCmd(rtwcmd + "test_cfg 2 0");
                RtwprivCmdParser.runCmd(rtwcmd + "pm_set lps=1");          
                RtwprivCmdParser.runCmd(rtwcmd + "pm_set ips=1");                   
                RtwprivCmdParser.runCmd(rtwcmd + "mp_disa_btcoex 1");
            }
        }
        
        super.onDestroy();
    }
    
    private void initIfnameTextView(View setting_view) {
        // The argument is not used; updateText finds its views through mSettingView, which
        // onCreateView has already assigned.
        updateText();
    }
    
    private void initToggleButtons(View setting_view) {
       
        final ToggleButton cmcc_tb = 
            (ToggleButton) setting_view.findViewById(R.id.tb_cmcc_onoff);
        cmcc_tb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                String ifname = mPref.getString("ifname", "");

                // With no saved interface the click is undone after the warning, so the toggle
                // does not stay on when no commands were sent.
                if (ifname.length() == 0) {
                    AlertDialog.Builder builder = 
                            new AlertDialog.Builder(mSettingView.getContext());
    
                    builder.setTitle(R.string.dialog_title_warning);
                    builder.setMessage(R.string.cta_wifi_not_found);
    
                    // Empty listener: the neutral button only closes the dialog.
                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
    
                    builder.setNeutralButton(R.string.ok_button, OkClick);
                    builder.show();
                    cmcc_tb.setChecked(false);
    
                } else {
                    // Every command is the command name, the interface and the arguments separated
                    // by single spaces; with ifname "wlan0" the first on-command is CMD_NAME + "
                    // wlan0 test_cfg 2 1".
                    String rtwcmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                    mExecCmdList.clear();
                    
                    // The on batch sets test_cfg 2 1, btcoex 0, lps=0 and ips=0, which the off
                    // batch sets back to 2 0, 1, 1 and 1. The on batch also has two register
                    // writes that the off batch does not repeat.
                    if (cmcc_tb.isChecked() == true) { 
                        String cmd = new String(rtwcmd + "test_cfg 2 1");
                        mExecCmdList.add(cmd);             
                        cmd = new String(rtwcmd + "mp_disa_btcoex 0");
                        mExecCmdList.add(cmd);
                        cmd = new String(rtwcmd + "pm_set lps=0");
                        mExecCmdList.add(cmd);
                        cmd = new String(rtwcmd + "pm_set ips=0");
                        mExecCmdList.add(cmd);
                        cmd = new String(rtwcmd + "write_reg w,870,300");
                        mExecCmdList.add(cmd);
                        cmd = new String(rtwcmd + "write_reg w,860,110");
                        mExecCmdList.add(cmd);
                         
                    } else {
                        String cmd = new String(rtwcmd + "test_cfg 2 0"); 
                        mExecCmdList.add(cmd);
                        cmd = new String(rtwcmd + "pm_set lps=1");
                        mExecCmdList.add(cmd);
                        cmd = new String(rtwcmd + "pm_set ips=1");
                        mExecCmdList.add(cmd);
                        cmd = new String(rtwcmd + "mp_disa_btcoex 1");
                        mExecCmdList.add(cmd);
                    }
                    // Runs on the worker only after the list is complete; the click handler adds
                    // nothing after this call.
                    StartProcessing();
                }
            }
        });
        
        final ToggleButton nic_tb = 
            (ToggleButton) setting_view.findViewById(R.id.tb_cmcc_wifi_onoff);
        // Starts in step with the adapter; this needs ArticleActivity.mWifiMgr to be set, which
        // CmccMainActivity does before adding the fragment.
        nic_tb.setChecked(ArticleActivity.mWifiMgr.isWifiEnabled());
        nic_tb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // WifiManager is asked to switch first, then a non-cancelable dialog covers the
                // wait. mState must be set before the thread starts because WiFiThread reads it to
                // choose the state to poll for.
                if (nic_tb.isChecked() == true) {
                    ArticleActivity.mWifiMgr.setWifiEnabled(true);
                    // An earlier dialog is closed first, so only the newest one is held in
                    // mPgrsDialog and later dismissed by the worker.
                    if (mPgrsDialog != null) {
                        mPgrsDialog.dismiss();
                    }

                    mPgrsDialog = 
                        ProgressDialog.show(mSettingView.getContext(),
                        mSettingView.getContext().getString(R.string.dialog_processing_title),
                        mSettingView.getContext().getString(R.string.toast_wifi_enabling),
                        true, false);
                    mState = true;
                    new Thread(new WiFiThread(mHandler)).start();
                }
                else {
                    ArticleActivity.mWifiMgr.setWifiEnabled(false);
                    if (mPgrsDialog != null) {
                        mPgrsDialog.dismiss();
                    }
                    
                    mPgrsDialog = 
                        ProgressDialog.show(mSettingView.getContext(),
                        mSettingView.getContext().getString(R.string.dialog_processing_title),
                        mSettingView.getContext().getString(R.string.toast_wifi_disabling),
                        true, false);
                    mState = false;
                    new Thread(new WiFiThread(mHandler)).start();
                } 
            } 
        });
    }
    
    private void initButtons(View setting_view) {
        Button open_wifi_btn = 
            (Button) setting_view.findViewById(R.id.btn_cmcc_open_wifi);
        open_wifi_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the system Wi-Fi settings screen; nothing here reads a result from it.
                startActivity(
                    new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    /**
     * Shows an indeterminate, non-cancelable dialog and runs mExecCmdList on a ProgressThread;
     * callers must fill the list first. The worker dismisses the dialog in its finally block.
     */
    public void StartProcessing() {
        if (mPgrsDialog != null) {
            mPgrsDialog.dismiss();
        }

        mPgrsDialog = ProgressDialog.show(mSettingView.getContext(), 
                mSettingView.getContext().getString(R.string.dialog_processing_title),
                mSettingView.getContext().getString(R.string.dialog_processing_content),
                true, false);

        new Thread(new ProgressThread(mHandler)).start();
    }
    
    /**
     * Does nothing before onCreateView has inflated the view. With a saved name it shows the name
     * and the adapter's MAC address. Without one both text fields are blanked, but the Wi-Fi
     * toggle still follows the adapter state in both cases.
     */
    public void updateText() {
        if (mSettingView != null) {
            TextView ifname_tv = 
                (TextView) mSettingView.findViewById(R.id.tv_cmcc_ifname_txt);
            TextView mac_tv = 
                (TextView) mSettingView.findViewById(R.id.tv_cmcc_mac_txt);
            
            final ToggleButton nic_tb = 
                (ToggleButton) mSettingView.findViewById(R.id.tb_cmcc_wifi_onoff);
            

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
     * Runs the queued commands in order, pausing 300 ms after each, and sends the joined output to
     * mHandler under "result". A NumberFormatException sends the output gathered so far under
     * "invalid_format" instead. Any other exception is only logged and sends no message. The
     * dialog is dismissed in all three cases.
     */
    private class ProgressThread implements Runnable {
        Handler mHdlr;

        ProgressThread(Handler h) {
            mHdlr = h;
        }

        @Override
        public void run() {
            synchronized (this) {
                String output = "";

                try {
                    for (int index = 0; 
                         index < mExecCmdList.size(); 
                         index++) {
                        
                        // Outputs are joined with no separator, so outputs "A" and "B" are shown
                        // as "AB".
                        output = output + RtwprivCmdParser.runCmd(mExecCmdList.get(index));
                    
                        try { 
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("result", output);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "NumberFormatException!!!");
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("invalid_format", output);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
    
                } catch (Exception e) {
                    Log.e(TAG, "Exception!!!");
                } finally {
                    mPgrsDialog.dismiss();
                }
            }
        
        }
    }
    
    /**
     * Polls getWifiState once a second until the target state is reached or the poll limit is hit.
     * It then reports "ok" or "fail" under "wifi_enable_result" or "wifi_disable_result", sets
     * ArticleActivity.mWifiEnabled and dismisses the dialog on every path.
     */
    private class WiFiThread implements Runnable {
        Handler mWiFiHdlr;

        WiFiThread(Handler h) {
            mWiFiHdlr = h;
        }

        @Override
        public void run() {
            synchronized (this) {
                if (mState == true) {    
                    int timeout_count = 0;

                    while (ArticleActivity.mWifiMgr.getWifiState() != 
                            WifiManager.WIFI_STATE_ENABLED) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                        timeout_count++;        
                        // The loop ends after MAX_TIMEOUT_COUNT one-second polls, so the wait is
                        // about that many seconds. The state is checked again below because both a
                        // timeout and success leave the loop.
                        if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT) {
                            break;
                        }
                    }
                    if (ArticleActivity.mWifiMgr.getWifiState() != 
                            WifiManager.WIFI_STATE_ENABLED) {
                        Message msg = mWiFiHdlr.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("wifi_enable_result", "fail");
                        msg.setData(b);
                        mWiFiHdlr.sendMessage(msg); 

                        ArticleActivity.mWifiEnabled = false;
                        mPgrsDialog.dismiss();
                        return;
                    }
                    /* Try 3 times */
                    int ii = 0;
                    String ifname = "";
                    // Tries getWiFiDisplayName up to three times and sleeps one second after each
                    // empty result. If all three tries are empty, this is reported as a failed
                    // enable even though the adapter is on.
                    for (ii = 0; ii < 3; ii++) {
                        ifname = RtkMainActivity.getWiFiDisplayName(ArticleActivity.mWifiMgr);
                        if (ifname.length() > 0) {
                            // Got ifname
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
                        Message msg = mWiFiHdlr.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("wifi_enable_result", "fail");
                        msg.setData(b);
                        mWiFiHdlr.sendMessage(msg); 
                        
                        ArticleActivity.mWifiEnabled = false;
                        mPgrsDialog.dismiss();
                        return;
                    }

                    // commit is synchronous, so the name is stored before the "ok" message is
                    // sent; the handler reads it back from mPref to fill the interface field.
                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putString("ifname", ifname);
                    editor.commit();
            
                    Message msg = mWiFiHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("wifi_enable_result", "ok");
                    msg.setData(b);
                    mWiFiHdlr.sendMessage(msg); 
                    
                    ArticleActivity.mWifiEnabled = true;
                    mPgrsDialog.dismiss();
                } else {
                    // The disable path mirrors the enable path, but it waits for
                    // WIFI_STATE_DISABLED and has no name lookup.
                    int timeout_count = 0;

                    while (ArticleActivity.mWifiMgr.getWifiState() != 
                            WifiManager.WIFI_STATE_DISABLED) {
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
                    if (ArticleActivity.mWifiMgr.getWifiState() != 
                            WifiManager.WIFI_STATE_DISABLED) {
                        Message msg = mWiFiHdlr.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("wifi_disable_result", "fail");
                        msg.setData(b);
                        mWiFiHdlr.sendMessage(msg); 
                        
                        ArticleActivity.mWifiEnabled = true;
                        mPgrsDialog.dismiss();
                        return;
                    }

                    // Clearing the name makes the command toggle show its warning and makes
                    // onDestroy skip the restore commands.
                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putString("ifname", "");
                    editor.commit();
                    
                    Message msg = mWiFiHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("wifi_disable_result", "ok");
                    msg.setData(b);
                    mWiFiHdlr.sendMessage(msg); 
                    
                    ArticleActivity.mWifiEnabled = false;
                    mPgrsDialog.dismiss();
                } 
            }
        }
    }

    /**
     * Built with no Looper argument while the fragment is constructed, so handleMessage runs on
     * that thread's looper, the main thread here. Keys are checked in a fixed order: result,
     * invalid_format, wifi_enable_result, wifi_disable_result. Every sender puts exactly one key,
     * and a message with none of them is ignored.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Get the result from the action.
            String output = msg.getData().getString("result");
                
            if (output != null) {
                TextView result_tv = 
                    (TextView) mSettingView.findViewById(R.id.tv_cmcc_result);
                result_tv.setMovementMethod(new ScrollingMovementMethod());
                result_tv.setText(output);
            } else {
                // Invalid format.
                output = msg.getData().getString("invalid_format");
                if (output != null) {
                    TextView result_tv = 
                        (TextView) mSettingView.findViewById(R.id.tv_cmcc_result);
                    result_tv.setMovementMethod(new ScrollingMovementMethod());
                    result_tv.setText(output);
                    Toast toast = Toast.makeText(mSettingView.getContext(),
                    R.string.invalid_format, Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // WiFi Enable:
                    output = msg.getData().getString("wifi_enable_result");
                    if (output != null) {
                        if (output.contentEquals("ok")) {
                            String ifname = mPref.getString("ifname", "");
                            TextView ifname_tv = 
                                (TextView) mSettingView.findViewById(R.id.tv_cmcc_ifname_txt);
                            ifname_tv.setText(ifname);
                            TextView mac_tv = 
                                (TextView) mSettingView.findViewById(R.id.tv_cmcc_mac_txt);
                            mac_tv.setText(ArticleActivity.mWifiMgr.getConnectionInfo().getMacAddress());
                            Toast toast = Toast.makeText(mSettingView.getContext(),
                                R.string.toast_wifi_enabled2, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {                            
                            /* Wifi enable failed */
                            ToggleButton nic_tb =
                                (ToggleButton) mSettingView.findViewById(R.id.tb_cmcc_wifi_onoff);      
                            // A failed enable unchecks the Wi-Fi toggle so it matches the adapter
                            // again; the saved name is left as it was.
                            nic_tb.setChecked(false);
                            Toast toast = Toast.makeText(mSettingView.getContext(),
                                R.string.wifi_enable_failed, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } else { 
                        // WiFi Disable:
                        output = msg.getData().getString("wifi_disable_result");
                        if (output != null) {
                            if (output.contentEquals("ok")) {
                                // A successful disable also unchecks the command toggle and clears
                                // the result text, since the interface name has been cleared and
                                // no commands can run.
                                TextView ifname_tv = 
                                    (TextView) mSettingView.findViewById(R.id.tv_cmcc_ifname_txt);
                                ifname_tv.setText("");
                                TextView mac_tv = 
                                    (TextView) mSettingView.findViewById(R.id.tv_cmcc_mac_txt);
                                mac_tv.setText("");
                                ToggleButton cmcc_tb =
                                    (ToggleButton) mSettingView.findViewById(R.id.tb_cmcc_onoff);      
                                cmcc_tb.setChecked(false);
                                TextView result_tv = 
                                    (TextView) mSettingView.findViewById(R.id.tv_cmcc_result);
                                result_tv.setMovementMethod(
                                    new ScrollingMovementMethod());
                                result_tv.setText("");
                                Toast toast = Toast.makeText(mSettingView.getContext(),
                                    R.string.toast_wifi_disabled, Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                /* Wifi disable fail */
                                ToggleButton nic_tb =
                                    (ToggleButton) mSettingView.findViewById(R.id.tb_cmcc_wifi_onoff);      
                                // A failed disable checks the Wi-Fi toggle again to match the
                                // adapter, which is still reported as not disabled.
                                nic_tb.setChecked(true);
                                Toast toast = Toast.makeText(mSettingView.getContext(),
                                    R.string.wifi_disable_failed, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    }
                }
            }
        };
    };
}
