/*
 * Runs a receive test from a fragment screen: it restores the antenna, bandwidth and channel
 * choices from the "mp_settings" preferences and saves them back in onPause. Starting or stopping
 * reception queues command strings in mExecCmdList, which ProgressThread runs off the UI thread
 * behind a modal progress dialog before posting the joined output to mHandler under "result".
 * CounterThread polls the counters about once a second, packs eight values into one
 * comma-separated string under "mp_query_result", and mHandler writes them into the counter
 * TextViews. The polling toggle and mPollGeneration decide when a poller stops, and mSettingView,
 * mPref and mExecCmdList are shared by the handler, the click listeners and both worker threads.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tordalia.R;
import com.tordalia.main.RtwprivCmdParser;

import java.util.ArrayList;

public class RxFragment extends Fragment {
    /**
     * True until the first call of initChannelSpinner: that call restores the saved channel
     * position, and every later call keeps the current channel by matching mChannel against the
     * new labels.
     */
    private boolean init_state_channel = true;
    private SharedPreferences mPref;
    private View mSettingView;
    /**
     * Holds a channel number parsed from a label, not a spinner position, so it can be looked up
     * again in a different list after a bandwidth change; it is the value sent with mp_channel.
     */
    private int mChannel = 1;
    /**
     * Labels for the current bandwidth, replaced on every bandwidth selection; the channel
     * listener indexes into whichever array is current.
     */
    private String[] mChannelList = null;
    /**
     * At most one dialog is kept here: StartProcessing dismisses an older one before showing a new
     * one, and ProgressThread dismisses it when its batch ends.
     */
    private ProgressDialog mPgrsDialog = null;
    /**
     * Filled on the UI thread by the start/stop toggle and cleared before each new batch;
     * ProgressThread reads it in list order.
     */
    private ArrayList<String> mExecCmdList = new ArrayList();
    /** Counts the pollers started; an older one ends after its current pass. */
    private volatile int mPollGeneration = 0;
    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * messages from both worker threads are handled there, where the views are changed.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only ProgressThread sets "result"; when it is absent, the message is taken as a
            // counter update from CounterThread.
            String output = msg.getData().getString("result");
            if(output != null) {
                TextView result_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_result);
                // Set on each result so that output longer than the view can be scrolled.
                result_tv.setMovementMethod(new ScrollingMovementMethod());
                result_tv.setText(output);
            } else {
                output = msg.getData().getString("mp_query_result");
                if(output != null) {
                    // CounterThread always builds its fields in this order: Rx OK, CRC, PHY OK,
                    // PHY CRC, PHY FA, MAC OK, MAC CRC, MAC drop. The indexes below depend on that
                    // order. A blank value stays a field of its own, also the last one.
                    String[] sub_str = output.split(",", -1);
                    // With fewer than eight fields nothing is updated; for example
                    // "12,0,10,1,3,9,0,0" splits into eight fields and sets Rx OK to "12" and MAC
                    // drop to "0".
                    if(sub_str.length >= 8) {
                        TextView rxok_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_ok_txt);
                        rxok_tv.setText(sub_str[0]);
                        
                        TextView rxcrc_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_crc_txt);
                        rxcrc_tv.setText(sub_str[1]);
                        
                        TextView rx_phyok_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_ok_txt);
                        rx_phyok_tv.setText(sub_str[2]);
                        
                        TextView rx_phycrc_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_crc_txt);
                        rx_phycrc_tv.setText(sub_str[3]);

                        TextView rx_phyfa_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_fa_txt);
                        rx_phyfa_tv.setText(sub_str[4]);

                        TextView rx_macok_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_ok_txt);
                        rx_macok_tv.setText(sub_str[5]);
                        
                        TextView rx_maccrc_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_crc_txt);
                        rx_maccrc_tv.setText(sub_str[6]);

                        TextView rx_macdrop_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_drop_txt);
                        rx_macdrop_tv.setText(sub_str[7]);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached to the container, because the fragment returns the view and the framework
        // attaches it.
        mSettingView = inflater.inflate(R.layout.rx, container, false);
        mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);

        // The channel spinner is not filled here; it is filled from the bandwidth spinner's
        // selection listener once that spinner reports its first selection.
        this.initRxTitle(mSettingView);
        this.initCheckBoxs(mSettingView);
        this.initBandwidthSpinner(mSettingView);
        this.initStartRxToggleButton(mSettingView);
        this.initPollingToggleButton(mSettingView);
        this.initResetButton(mSettingView);

        return mSettingView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Positions are stored, not values, so the saved channel position only means something
        // together with the bandwidth position saved beside it.
        SharedPreferences.Editor editor = mPref.edit();
        
        CheckBox rx_antA_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_a);
        boolean antA_chk = rx_antA_chk.isChecked();
        editor.putBoolean("rx_ant_a", antA_chk);
        
        CheckBox rx_antB_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_b);
        boolean antB_chk = rx_antB_chk.isChecked();
        editor.putBoolean("rx_ant_b", antB_chk);
        
        CheckBox rx_antC_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_c);
        boolean antC_chk = rx_antC_chk.isChecked();
        editor.putBoolean("rx_ant_c", antC_chk);
        
        CheckBox rx_antD_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_d);
        boolean antD_chk = rx_antD_chk.isChecked();
        editor.putBoolean("rx_ant_d", antD_chk);
        
        Spinner bw_sp = (Spinner)mSettingView.findViewById(R.id.sp_rx_bw);
        int bw = bw_sp.getSelectedItemPosition();
        editor.putInt("rx_bandwidth", bw);
        
        Spinner channel_sp = (Spinner)mSettingView.findViewById(R.id.sp_rx_channel);
        int channel = channel_sp.getSelectedItemPosition();
        editor.putInt("rx_channel", channel);

        // commit writes synchronously before onPause returns.
        editor.commit();
    }
    @Override
    public void onDestroy()
    {
        // setChecked does not fire the click listener; it only makes the loop condition of any
        // running CounterThread false, so that poller ends after its current pass.
        ToggleButton rx_poll_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_rx_polling);
        rx_poll_btn.setChecked(false);
        
        // The stop command runs only when an interface name is stored and reception is on; it runs
        // synchronously on the calling thread, with no progress dialog.
        String ifname = mPref.getString("ifname", "").trim();
        if(ifname.length() > 0) {
            ToggleButton rx_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_rx_start_stop);
            if(rx_btn.isChecked() == true) {
                RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_arx stop");
            }
        }
        super.onDestroy();
    }
    private void initRxTitle(View setting_view)
    {
        TextView rx_title_tv = (TextView) mSettingView.findViewById(R.id.tv_rx_title);
        rx_title_tv.setOnClickListener(new SevenClickListener() {
            @Override
            public void onSevenClick(View v) {               
                // Once these views are visible, starting reception no longer starts a poller by
                // itself (the start handler checks the Rx OK title's visibility), so polling is
                // left to the user; unchecking here ends a running poller after its pass.
                ToggleButton rx_poll_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_rx_polling);
                rx_poll_btn.setVisibility(View.VISIBLE);
                rx_poll_btn.setChecked(false);

                TextView rx_ok_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_ok);
                rx_ok_tv.setVisibility(View.VISIBLE);
                
                TextView rx_crc_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_crc);
                rx_crc_tv.setVisibility(View.VISIBLE);

                TextView rx_phy_fa_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_fa);
                rx_phy_fa_tv.setVisibility(View.VISIBLE);

                TextView rx_mac_ok_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_ok);
                rx_mac_ok_tv.setVisibility(View.VISIBLE);

                TextView rx_mac_crc_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_crc);
                rx_mac_crc_tv.setVisibility(View.VISIBLE);
                
                TextView rx_mac_drop_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_drop);
                rx_mac_drop_tv.setVisibility(View.VISIBLE);
                
                TextView rx_ok_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_ok_txt);
                rx_ok_txt_tv.setVisibility(View.VISIBLE);
                
                TextView rx_crc_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_crc_txt);
                rx_crc_txt_tv.setVisibility(View.VISIBLE);

                TextView rx_phy_fa_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_fa_txt);
                rx_phy_fa_txt_tv.setVisibility(View.VISIBLE);

                TextView rx_mac_ok_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_ok_txt);
                rx_mac_ok_txt_tv.setVisibility(View.VISIBLE);

                TextView rx_mac_crc_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_crc_txt);
                rx_mac_crc_txt_tv.setVisibility(View.VISIBLE);
                
                TextView rx_mac_drop_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_drop_txt);
                rx_mac_drop_txt_tv.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Antenna A to D map to indexes 0 to 3; each box is usable only when ArticleActivity.mRfType
     * is at least its index, otherwise it is unchecked and disabled whatever was saved. For
     * example, mRfType 1 leaves A and B usable and clears C and D.
     */
    private void initCheckBoxs(View setting_view)
    {
        boolean antA_chk = mPref.getBoolean("rx_ant_a", false);
        CheckBox rx_antA_chk = (CheckBox)setting_view.findViewById(R.id.cb_rx_ant_a);
        antA_chk = (ArticleActivity.mRfType >= 0)? antA_chk:false;
        rx_antA_chk.setChecked(antA_chk);
        rx_antA_chk.setEnabled((ArticleActivity.mRfType >= 0)? true:false);

        boolean antB_chk = mPref.getBoolean("rx_ant_b", false);
        CheckBox rx_antB_chk = (CheckBox)setting_view.findViewById(R.id.cb_rx_ant_b);
        antB_chk = (ArticleActivity.mRfType >= 1)? antB_chk:false;
        rx_antB_chk.setChecked(antB_chk);
        rx_antB_chk.setEnabled((ArticleActivity.mRfType >= 1)? true:false);

        boolean antC_chk = mPref.getBoolean("rx_ant_c", false);
        CheckBox rx_antC_chk = (CheckBox)setting_view.findViewById(R.id.cb_rx_ant_c);
        antC_chk = (ArticleActivity.mRfType >= 2)? antC_chk:false;
        rx_antC_chk.setChecked(antC_chk);
        rx_antC_chk.setEnabled((ArticleActivity.mRfType >= 2)? true:false);

        boolean antD_chk = mPref.getBoolean("rx_ant_d", false);
        CheckBox rx_antD_chk = (CheckBox)setting_view.findViewById(R.id.cb_rx_ant_d);
        antD_chk = (ArticleActivity.mRfType >= 3)? antD_chk:false;
        rx_antD_chk.setChecked(antD_chk);
        rx_antD_chk.setEnabled((ArticleActivity.mRfType >= 3)? true:false);
    }
    private void initBandwidthSpinner(View setting_view)
    {
        Spinner bw_sp = (Spinner)setting_view.findViewById(R.id.sp_rx_bw);
        ArrayAdapter<String> bw_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.getBandwidthList());
        bw_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bw_sp.setAdapter(bw_adapter);
        // A saved position outside the current list is ignored, leaving the spinner at its default
        // position.
        int bw = mPref.getInt("rx_bandwidth", 0);
        if (bw >= 0 && bw < ArticleActivity.getBandwidthList().length) {
            bw_sp.setSelection(bw);
        }
        // Every bandwidth selection, including the first one reported after the adapter is set,
        // rebuilds the channel spinner.
        bw_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                initChannelSpinner(mSettingView);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });        
    }
    private void initChannelSpinner(View setting_view)
    {
        Spinner bw_sp = (Spinner)setting_view.findViewById(R.id.sp_rx_bw);
        int bw = bw_sp.getSelectedItemPosition();

        // Positions 0, 1 and 2 pick lists 0 to 2; any other position, including -1 when nothing is
        // selected, picks list 3.
        if(bw == 0) {
            mChannelList = ArticleActivity.getChannelList(0);
        } else if(bw == 1) {
            mChannelList = ArticleActivity.getChannelList(1);
        } else if(bw == 2) {
            mChannelList = ArticleActivity.getChannelList(2);
        } else {
            mChannelList = ArticleActivity.getChannelList(3);
        }

        Spinner channel_sp = (Spinner)setting_view.findViewById(R.id.sp_rx_channel);
        final ArrayAdapter<String> channel_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
                android.R.layout.simple_spinner_item, mChannelList);
        channel_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter drops the old selection, so one of the two branches below sets it again.
        channel_sp.setAdapter(channel_adapter);
        // The first call restores the saved position, which indexes into the list of the restored
        // bandwidth.
        if (init_state_channel) {
            init_state_channel = false;
            int channel = mPref.getInt("rx_channel", 0);
            if (channel >= 0 && channel < mChannelList.length) {
                channel_sp.setSelection(channel);
            }
     } else {
            // Each label must start with an integer before " - ", such as "6 - ..." which parses
            // to 6; if no label matches mChannel, the spinner keeps its default position and the
            // listener below takes that label's number.
            for (int i=0; i<mChannelList.length;i++) {
                  if (Integer.parseInt(mChannelList[i].split(" - ")[0]) == mChannel) {
                      channel_sp.setSelection(i);
                      break;
                  }
           }
        }
        channel_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Storing the number rather than the position lets the next bandwidth change find
                // the same channel in the new list.
                mChannel = Integer.parseInt(mChannelList[position].split(" - ")[0]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }
    private void initStartRxToggleButton(View setting_view)
    {
        // The toggle has already changed state when onClick runs, so each failed check below flips
        // it back to its previous state.
        final ToggleButton rx_btn = (ToggleButton) setting_view.findViewById(R.id.tb_rx_start_stop);
        final ToggleButton rx_poll_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_rx_polling);
        final TextView rxok_title_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_ok);
        rx_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ifname = mPref.getString("ifname", "").trim();
                if(ArticleActivity.checkIfName(ifname, mSettingView) == false) {
                    rx_btn.setChecked(rx_btn.isChecked()?false:true);
                    return;
                }
                if(ArticleActivity.checkWiFi(mSettingView) == false) {
                    rx_btn.setChecked(rx_btn.isChecked()?false:true);
                    return;
                }
                String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                // Unchecked means stop: a single command is queued, the controls are enabled
                // again, and the polling toggle is cleared so a running poller ends after its
                // pass.
                if(rx_btn.isChecked() == false) {
                    mExecCmdList.clear();
                    String cmd = new String(prefix + "mp_arx stop");
                    mExecCmdList.add(cmd);
                    setCompState(true);
                    rx_poll_btn.setChecked(false);
                    StartProcessing();
                    return;
                }
                // checkAnts shows its own warning when no antenna is checked; here the toggle only
                // needs to be reverted.
                String ants = checkAnts();
                if(ants.length() == 0) {
                    rx_btn.setChecked(rx_btn.isChecked()?false:true);
                    return; 
                }
                // The start batch runs in this order; for example antennas A and B, bandwidth
                // position 1 and channel 6 give mp_ant_rx ab, mp_bandwidth 40M=1,shortGI=0,
                // mp_channel 6, mp_reset_stats and mp_arx start, each after CMD_NAME and the
                // interface name.
                mExecCmdList.clear();
                String cmd = new String(prefix + "mp_ant_rx " + ants);
                mExecCmdList.add(cmd);
                Spinner bw_sp = (Spinner)mSettingView.findViewById(R.id.sp_rx_bw);
                int bw = bw_sp.getSelectedItemPosition();
                cmd = new String(prefix + "mp_bandwidth 40M=" + bw + ",shortGI=0");
                mExecCmdList.add(cmd);
                cmd = new String(prefix + "mp_channel " + mChannel);
                mExecCmdList.add(cmd);
                cmd = new String(prefix + "mp_reset_stats");
                mExecCmdList.add(cmd);
                cmd = new String(prefix + "mp_arx start");
                mExecCmdList.add(cmd);
                // The controls are locked while receiving, so what is shown stays the same as what
                // was sent.
                setCompState(false);
                StartProcessing();

                // A poller starts by itself only while the counter titles are still hidden.
                if(rxok_title_tv.getVisibility() != View.VISIBLE)
                {
                    rx_poll_btn.setChecked(true);
                    new Thread(new CounterThread(mHandler)).start();
                }
            }
        });
    }
    private void initPollingToggleButton(View setting_view)
    {
        final ToggleButton rx_btn = (ToggleButton) setting_view.findViewById(R.id.tb_rx_start_stop);
        final ToggleButton rx_poll_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_rx_polling);
        // Checking starts a new poller only while reception is on, otherwise the toggle is
        // reverted and a toast is shown; unchecking needs no code here, because the running poller
        // reads the toggle at the end of each pass.
        rx_poll_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(rx_poll_btn.isChecked() == true) {
                if(rx_btn.isChecked() == true) {
                         // Each new CounterThread takes a newer generation, so an older poller
                         // still running stops after its current pass.
                         new Thread(new CounterThread(mHandler)).start();
                  } else {
                         rx_poll_btn.setChecked(false);
                            Toast.makeText(mSettingView.getContext(),
                             R.string.rx_not_allow_polling, Toast.LENGTH_LONG).show();
                   }
             }
            }
        });
    }
    private void initResetButton(View setting_view)
    {
       Button reset_btn = (Button)setting_view.findViewById(R.id.btn_rx_cnt_reset);
       reset_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ifname = mPref.getString("ifname", "").trim();
                if(ArticleActivity.checkIfName(ifname, mSettingView) == false) {
                    return;
                }
                if(ArticleActivity.checkWiFi(mSettingView) == false) {
                    return;
                } else {
                    // Runs synchronously on the UI thread; the labels are zeroed only while
                    // reception is off, because while it is on a poller may refresh them.
                    RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_reset_stats");
                    ToggleButton rx_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_rx_start_stop);
                    if(!rx_btn.isChecked()) {
                        TextView rx_ok_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_ok_txt);
                        rx_ok_txt_tv.setText("0");
    
                        TextView rx_crc_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_crc_txt);
                        rx_crc_txt_tv.setText("0");

                        TextView rx_phy_ok_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_ok_txt);
                        rx_phy_ok_txt_tv.setText("0");
                        
                        TextView rx_phy_crc_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_crc_txt);
                        rx_phy_crc_txt_tv.setText("0");

                        TextView rx_phy_fa_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_fa_txt);
                        rx_phy_fa_txt_tv.setText("0");

                        TextView rx_mac_ok_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_ok_txt);
                        rx_mac_ok_txt_tv.setText("0");

                        TextView rx_mac_crc_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_crc_txt);
                        rx_mac_crc_txt_tv.setText("0");

                        TextView rx_mac_drop_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_drop_txt);
                        rx_mac_drop_txt_tv.setText("0");
                    }
                 }    
            }
      });
      
      // Set default text message at Rx tab entered first time
      TextView rx_ok_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_ok_txt);
      rx_ok_txt_tv.setText("0");
      
      TextView rx_crc_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_crc_txt);
      rx_crc_txt_tv.setText("0");
      
      TextView rx_phy_ok_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_ok_txt);
      rx_phy_ok_txt_tv.setText("0");
      
      TextView rx_phy_crc_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_crc_txt);
      rx_phy_crc_txt_tv.setText("0");
      
      TextView rx_phy_fa_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_phy_fa_txt);
      rx_phy_fa_txt_tv.setText("0");
      
      TextView rx_mac_ok_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_ok_txt);
      rx_mac_ok_txt_tv.setText("0");
      
      TextView rx_mac_crc_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_crc_txt);
      rx_mac_crc_txt_tv.setText("0");
      
      TextView rx_mac_drop_txt_tv = (TextView)mSettingView.findViewById(R.id.tv_rx_mac_drop_txt);
      rx_mac_drop_txt_tv.setText("0");
    }
    /**
     * true enables and false disables the controls, but antennas above ArticleActivity.mRfType
     * stay disabled either way, as in initCheckBoxs.
     */
    private void setCompState(boolean flag) {
        CheckBox rx_antA_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_a);
        rx_antA_chk.setEnabled((ArticleActivity.mRfType >= 0)? flag:false);

        CheckBox rx_antB_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_b);
        rx_antB_chk.setEnabled((ArticleActivity.mRfType >= 1)? flag:false);

        CheckBox rx_antC_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_c);
        rx_antC_chk.setEnabled((ArticleActivity.mRfType >= 2)? flag:false);

        CheckBox rx_antD_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_d);
        rx_antD_chk.setEnabled((ArticleActivity.mRfType >= 3)? flag:false);

        Spinner bw_sp = (Spinner)mSettingView.findViewById(R.id.sp_rx_bw);
        bw_sp.setEnabled(flag);
        
        Spinner channel_sp = (Spinner)mSettingView.findViewById(R.id.sp_rx_channel);
        channel_sp.setEnabled(flag);
    }

    /**
     * Letters are added in the order a, b, c, d for each checked box; for example A and C give
     * "ac". When none is checked it shows a warning dialog whose OK button only closes it, and
     * returns "".
     */
    public String checkAnts() {
        String ants = "";
        CheckBox rx_antA_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_a);
        ants += rx_antA_chk.isChecked()?"a":"";

        CheckBox rx_antB_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_b);
        ants += rx_antB_chk.isChecked()?"b":"";

        CheckBox rx_antC_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_c);
        ants += rx_antC_chk.isChecked()?"c":"";

        CheckBox rx_antD_chk = (CheckBox)mSettingView.findViewById(R.id.cb_rx_ant_d);
        ants += rx_antD_chk.isChecked()?"d":"";

        if(ants.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
            builder.setTitle(R.string.dialog_title_warning);
            builder.setMessage(R.string.rx_ant_not_found);
            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            };
            builder.setNeutralButton(R.string.ok_button, OkClick);
            builder.show();
        }

        return ants;
    }
    public void StartProcessing() {
        if (mPgrsDialog != null) {
            mPgrsDialog.dismiss();
        }
        
        // The dialog is indeterminate and cannot be cancelled, so it stays until ProgressThread
        // dismisses it.
        mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                mSettingView.getContext().getString(R.string.dialog_processing_title),
                mSettingView.getContext().getString(R.string.dialog_processing_content),
                true, false);
        new Thread(new ProgressThread(mHandler)).start();
    }

    private class ProgressThread implements Runnable {
        Handler mHndlr;

        ProgressThread(Handler h) {
            mHndlr = h;
        }

        @Override
        public void run() {
            synchronized(this) {
                String output="";
                try {   
                      long startTime = SystemClock.uptimeMillis();
                      // Outputs are joined in list order with no separator between them.
                      for(int nCmd=0; nCmd<mExecCmdList.size(); nCmd++) {
                          output += RtwprivCmdParser.runCmd(mExecCmdList.get(nCmd));
                      }

                      // While the time since the start is under 1000 ms, the thread sleeps the
                      // remainder.
                      long elapsedTime = SystemClock.uptimeMillis() - startTime;
                      // For example, commands that take 300 ms lead to a 700 ms sleep; from 1000
                      // ms upward there is no sleep.
                      if (elapsedTime < 1000) {
                          try {
                          Thread.sleep(1000-elapsedTime);
                         } catch (InterruptedException e) {
                          e.printStackTrace();
                         }
                     }
                     // Acquire a Message object from the static pool
                     Message msg = mHndlr.obtainMessage();
                     Bundle data = new Bundle();
                     // The "result" key sends this message down the handler's text branch.
                     data.putString("result", output);
                     msg.setData(data);
                     mHndlr.sendMessage(msg);

                 } catch(Exception e) {
                     e.printStackTrace();
                 } finally {
                     // Runs even when a command throws; in that case the dialog closes but no
                     // result message is sent.
                     mPgrsDialog.dismiss();
                 }
             }
        }
    }
    private class CounterThread implements Runnable {
        ToggleButton rx_poll_btn = null;
        Handler mHndlr;
        int mGeneration;

        CounterThread(Handler h) {
            mHndlr = h;
            // Incremented on the thread that builds the poller; since mPollGeneration is volatile,
            // every older poller sees the mismatch in its loop condition.
            mGeneration = ++mPollGeneration;
            // Looked up once here; the loop then reads the toggle's state from the worker thread.
            rx_poll_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_rx_polling);
        }

        @Override
        public void run() {
            synchronized(this) {
                String ifname = mPref.getString("ifname", "").trim();
                // Without a valid interface name the poller ends before it runs any query.
                if(ArticleActivity.checkIfName(ifname, mSettingView) == false) {
                    return;
                }
                // This is a do-while, so one query pass always runs, even if polling was unchecked
                // in the meantime. It repeats about once a second until the polling toggle is
                // turned off or a newer poller starts.
                do {
                    try {
                      String output = RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_query");
                      // indexOf gives -1 when the label is missing, so start becomes 5 and the
                      // start > 5 test rejects it; for example "Rx OK:12, CRC error:3 " gives
                      // "12", taken untrimmed up to ", CRC".
                      int start = output.indexOf("Rx OK:") + 6;
                      int end = output.indexOf(", CRC", start);
                      String result = "0";
                      if(start > 5 && end > -1 && end > start) {
                          result = output.substring(start, end);
                      }
                      // The value ends at the next space; for "CRC error:3 " this adds ",3", while
                      // a value with no space after it adds ",0".
                      start = output.indexOf("CRC error:") + 10;
                      end = output.indexOf(" ", start);
                      if(start > 9 && end > -1 && end > start) {
                          result += "," + output.substring(start, end);
                      } else {
                          result += ",0";
                      }
                      Thread.sleep(5);
                      output = RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_arx phy");
                      // Each field below follows the same rule: the offset is the label's length,
                      // the start test rejects a missing label (start equal to length minus one),
                      // and a missing label or end marker adds ",0".
                      start = output.indexOf("packet OK:") + 10;
                      end = output.indexOf(" CRC", start);
                      if(start > 9 && end > -1 && end > start) {
                          result += "," + output.substring(start, end).trim();
                      } else {
                          result += ",0";
                      }
                      start = output.indexOf("CRC error:") + 10;
                      end = output.indexOf(" FA", start);
                      if(start > 9 && end > -1 && end > start) {
                          result += "," + output.substring(start, end).trim();
                      } else {
                          result += ",0";
                      }
                      // The FA counter takes the rest of the output up to its end, trimmed.
                      start = output.indexOf("FA Counter:") + 11;
                      end = output.length();
                      if(start > 10 && end > -1 && end > start) {
                          result += "," + output.substring(start, end).trim();
                      } else {
                          result += ",0";
                      }
                      output = RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_arx mac");
                      start = output.indexOf("packet OK:") + 10;
                      end = output.indexOf(", CRC", start);
                      if(start > 9 && end > -1 && end > start) {
                          result += "," + output.substring(start, end).trim();
                      } else {
                          result += ",0";
                      }
                      start = output.indexOf("CRC error:") + 10;
                      end = output.indexOf(", FA", start);
                      if(start > 9 && end > -1 && end > start) {
                          result += "," + output.substring(start, end).trim();
                      } else {
                          result += ",0";
                      }
                      // The drop count stops at the next newline, so output with no newline after
                      // it gives ",0".
                      start = output.indexOf("Drop Packets:") + 13;
                      end = output.indexOf("\n", start);
                      if(start > 12 && end > -1 && end > start) {
                          result += "," + output.substring(start, end).trim();
                      } else {
                          result +=",0";
                      }

                      // One message per pass carries all eight fields in the order the handler's
                      // indexes expect.
                      Message msg = mHndlr.obtainMessage();
                      Bundle data = new Bundle();
                      data.putString("mp_query_result", result);
                      msg.setData(data);
                      mHndlr.sendMessage(msg);
                      Thread.sleep(1000);
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                   
               }while(rx_poll_btn.isChecked() == true && mGeneration == mPollGeneration);
            }
        }
    }
}
