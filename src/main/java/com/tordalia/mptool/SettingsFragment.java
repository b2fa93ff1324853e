/*
 * Drives a settings screen that switches WiFi and a BT test mode and runs read commands through
 * RtwprivCmdParser. Click handlers on the UI thread either fill mExecCmdList or set mState. They
 * then show a non-cancelable progress dialog and start a ProgressThread or WiFiThread. The worker
 * runs the commands, posts Bundles to mHandler and dismisses the dialog. mHandler updates text
 * views, toggles and toasts according to which key a message carries. The interface name found
 * when WiFi comes up is stored under "ifname" in the "mp_settings" preferences, which the screen
 * and onDestroy read back.
 */
package com.tordalia.mptool;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tordalia.R;
import com.tordalia.main.RtkMainActivity;
import com.tordalia.main.RtwprivCmdParser;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {
	public static final String TAG = "SettingsFragment";
	
	private View mSettingView;
	/**
	 * The one progress dialog in view: each starter dismisses the previous one before showing a
	 * new, non-cancelable one, and the worker threads dismiss it when they end.
	 */
	private ProgressDialog mPgrsDialog = null;
	/**
	 * Commands for the next ProgressThread batch; each click handler clears it before adding, and
	 * the worker runs them in list order.
	 */
	private ArrayList<String> mExecCmdList = new ArrayList<String>();
	/**
	 * Holds "ifname", which is set when WiFi comes up and reset to "" when it goes down; an empty
	 * value means no interface is active.
	 */
	private SharedPreferences mPref;
    /**
     * Tells WiFiThread what to do: WIFI_OFF disables, WIFI_ON enables, WIFI_RESTART disables then
     * enables. -1 means no action yet.
     */
    private int mState = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSettingView = inflater.inflate(R.layout.settings, container, false);
		mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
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
		// Clean-up runs only when a name is stored and the BT toggle is on. It sends mp_stop and
		// marks WiFi off. It turns the radio off unless MANUAL_ENABLE_WIFI is set, and clears the
		// stored name.
		String ifname = mPref.getString("ifname", "").trim();
		ToggleButton bt_btn = (ToggleButton)mSettingView.findViewById(R.id.tb_settings_bt_onoff);
		if (ifname.length() > 0 && bt_btn.isChecked()){
			RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_stop");
			ArticleActivity.mWifiEnabled = false;
			if (!ArticleActivity.MANUAL_ENABLE_WIFI)
				ArticleActivity.mWifiMgr.setWifiEnabled(false);
			SharedPreferences.Editor editor = mPref.edit();
			editor.putString("ifname", "");
			editor.commit();
			Toast.makeText(mSettingView.getContext(), R.string.bt_stop, Toast.LENGTH_SHORT).show();
		}
		super.onDestroy();
	}

	/**
	 * Receives results from both worker threads on the thread that created it. Keys are tested in
	 * the order result, invalid_format, wifi_enable_result, wifi_disable_result, and the first one
	 * present wins; each message the workers send carries just one of them.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String output = msg.getData().getString("result");
			if (output != null) {
				TextView result_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_result);
				result_tv.setMovementMethod(new ScrollingMovementMethod());
				result_tv.setText(output);
			} else {
				output = msg.getData().getString("invalid_format");
				if (output != null) {
					TextView result_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_result);
					result_tv.setMovementMethod(new ScrollingMovementMethod());
					result_tv.setText(output);
					Toast.makeText(mSettingView.getContext(),
						R.string.invalid_format, Toast.LENGTH_SHORT).show();
				} else {
					output = msg.getData().getString("wifi_enable_result");
					if (output != null) {
						// "mp" arrives first, while mp_start is pending, and only changes the
						// dialog text; "ok" follows and shows the stored name and the MAC. Any
						// other value unchecks the WiFi toggle to match the failed state.
						if (output.contentEquals("ok")) {
							String ifname = mPref.getString("ifname", "");
							TextView ifname_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_ifname_txt);
							ifname_tv.setText(ifname);
							TextView mac_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_mac_txt);
							mac_tv.setText(ArticleActivity.mWifiMgr.getConnectionInfo().getMacAddress());
							Toast.makeText(mSettingView.getContext(),
								R.string.toast_wifi_enabled, Toast.LENGTH_SHORT).show();
						} else if (output.contentEquals("mp")) {
							mPgrsDialog.setMessage(mSettingView.getContext().getString(
								R.string.toast_mp_starting));
						} else {
							ToggleButton nic_tb = (ToggleButton)mSettingView.findViewById(R.id.tb_settings_wifi_onoff);
							nic_tb.setChecked(false);
							Toast.makeText(mSettingView.getContext(), R.string.wifi_enable_failed,
								Toast.LENGTH_SHORT).show();
						}
					} else {
						output = msg.getData().getString("wifi_disable_result");
						if (output != null) {
							// On success the name, MAC, BT toggle and result text are all reset;
							// on failure the WiFi toggle is checked again because the radio stayed
							// on.
							if (output.contentEquals("ok")) {
								TextView ifname_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_ifname_txt);
								ifname_tv.setText("");
								TextView mac_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_mac_txt);
								mac_tv.setText("");
								ToggleButton bt_tb = (ToggleButton)mSettingView.findViewById(R.id.tb_settings_bt_onoff);
								bt_tb.setChecked(false);
								TextView result_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_result);
								result_tv.setMovementMethod(new ScrollingMovementMethod());
								result_tv.setText("");
								Toast.makeText(mSettingView.getContext(),
									R.string.toast_wifi_disabled, Toast.LENGTH_SHORT).show();
							} else {
								ToggleButton nic_tb = (ToggleButton)mSettingView.findViewById(R.id.tb_settings_wifi_onoff);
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
	 * Restores the name saved in preferences; the MAC is read only when a name is stored, so an
	 * empty name leaves both fields blank.
	 */
	private void initIfnameTextView(View setting_view) {
		String ifname = mPref.getString("ifname", "");
		TextView ifname_tv = (TextView)setting_view.findViewById(R.id.tv_settings_ifname_txt);
		ifname_tv.setText(ifname);
		TextView mac_tv = (TextView)setting_view.findViewById(R.id.tv_settings_mac_txt);
		if (ifname.length() > 0)
			mac_tv.setText(ArticleActivity.mWifiMgr.getConnectionInfo().getMacAddress());
		else
			mac_tv.setText("");
	}

	private void initToggleButtons(View setting_view) {
		final ToggleButton nic_tb = (ToggleButton)setting_view.findViewById(R.id.tb_settings_wifi_onoff);
		// Starts in the radio's current state; by the time onClick runs the click has already
		// flipped isChecked, so the handler reads the newly wanted state.
		nic_tb.setChecked(ArticleActivity.mWifiMgr.isWifiEnabled());
		nic_tb.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {        
				if (nic_tb.isChecked()) {
					if (mPgrsDialog != null)
						mPgrsDialog.dismiss();
					mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
						mSettingView.getContext().getString(R.string.dialog_processing_title),
						mSettingView.getContext().getString(R.string.toast_wifi_enabling), true, false);
					mState = RtwprivCmdParser.WIFI_ON;
					new Thread(new WiFiThread(mHandler)).start();
				} else {
					if (mPgrsDialog != null)
						mPgrsDialog.dismiss();
					mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
						mSettingView.getContext().getString(R.string.dialog_processing_title),
						mSettingView.getContext().getString(R.string.toast_wifi_disabling), true, false);
					mState = RtwprivCmdParser.WIFI_OFF;
					new Thread(new WiFiThread(mHandler)).start();
				}
			}
		});
		final ToggleButton bt_tb = (ToggleButton)setting_view.findViewById(R.id.tb_settings_bt_onoff);
		bt_tb.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {        
				TextView input_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_ifname_txt);
				// The name comes from the displayed field, which is filled from the stored
				// preference; checkWiFi is only called when checkIfName returns true.
				String ifname = input_tv.getText().toString().trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) &&
					ArticleActivity.checkWiFi(mSettingView)) {
					String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
					mExecCmdList.clear();
					// Turning BT on sends the firmware download, test mode and H2C command in this
					// order, as one batch on ProgressThread. Turning it off restarts WiFi through
					// WIFI_RESTART.
					if (bt_tb.isChecked()) {
						String cmd = new String(prefix + "mp_setbt dlfw");
						mExecCmdList.add(cmd);
						cmd = new String(prefix + "mp_setbt  testmode,01");
						mExecCmdList.add(cmd);
						cmd = new String(prefix + "mp_set_h2c_cmd 600100000000");
						mExecCmdList.add(cmd);
						StartProcessing();
					} else {
						if (mPgrsDialog != null)
							mPgrsDialog.dismiss();
						mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
							mSettingView.getContext().getString(R.string.dialog_processing_title),
							mSettingView.getContext().getString(R.string.toast_wifi_disabling), true, false);
						mState = RtwprivCmdParser.WIFI_RESTART;
						new Thread(new WiFiThread(mHandler)).start();
					}
				}
			}
		});
	}

	private void initButtons(View setting_view) {
		Button read_tssi_btn = (Button)setting_view.findViewById(R.id.btn_settings_read_tssi);
		// The TSSI button starts disabled, so its listener runs only if something else enables it.
		read_tssi_btn.setEnabled(false);
		read_tssi_btn.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {        
				TextView input_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_ifname_txt);
				String ifname = input_tv.getText().toString().trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) &&
					ArticleActivity.checkWiFi(mSettingView)) {
					mExecCmdList.clear();
					String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_tssi";
					mExecCmdList.add(cmd);
					StartProcessing();
				}
			}
		});

		Button read_ther_btn = (Button)setting_view.findViewById(R.id.btn_settings_read_ther);
		read_ther_btn.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {        
				TextView input_tv = (TextView)mSettingView.findViewById(R.id.tv_settings_ifname_txt);
				String ifname = input_tv.getText().toString().trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) &&
					ArticleActivity.checkWiFi(mSettingView)) {
					mExecCmdList.clear();
					String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_ther";
					mExecCmdList.add(cmd);
					StartProcessing();
				}
			}
		});
	}

	/**
	 * Shows the generic processing dialog and runs the current mExecCmdList on a new
	 * ProgressThread, so callers must fill the list first.
	 */
	public void StartProcessing() {
		if (mPgrsDialog != null)
			mPgrsDialog.dismiss();
		mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
			mSettingView.getContext().getString(R.string.dialog_processing_title),
			mSettingView.getContext().getString(R.string.dialog_processing_content), true, false);
		new Thread(new ProgressThread(mHandler)).start();
	}

	// To hinder WiFi toggling from blocking other functions
	private class WiFiThread implements Runnable {
		Handler mWiFiHdlr;

		WiFiThread(Handler h) {
			mWiFiHdlr = h;
		}

		/**
		 * Reads the mState set by the click that started it and reports only through mHandler
		 * messages; every exit path dismisses the dialog.
		 */
		public void run() {
			synchronized(this) {
				int timeout_count = 0;
				// WIFI_RESTART runs both blocks: WiFi is stopped here and restarted by the block below,
				// so the ifname is cleared and then replaced with the freshly found one.
				if ((mState == RtwprivCmdParser.WIFI_OFF) || (mState == RtwprivCmdParser.WIFI_RESTART)) {
					String ifname = mPref.getString("ifname", "").trim();
					if (ifname.length() > 0)
						RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_stop");
					// With MANUAL_ENABLE_WIFI the radio is left alone and the disable is reported
					// as ok at once; otherwise the radio is turned off and polled once per second.
					if (!ArticleActivity.MANUAL_ENABLE_WIFI) {
						ArticleActivity.mWifiMgr.setWifiEnabled(false);
						while (ArticleActivity.mWifiMgr.getWifiState() !=
							WifiManager.WIFI_STATE_DISABLED) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							timeout_count++;
							// Gives up after MAX_TIMEOUT_COUNT polls, about that many seconds; the
							// state is read again below, so a change that lands late still counts.
							if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)
								break;
						}
						// Still not disabled: reports fail and returns before the stored name is
						// touched, so for WIFI_RESTART the enable block is skipped as well.
						if (ArticleActivity.mWifiMgr.getWifiState() !=
							WifiManager.WIFI_STATE_DISABLED) {
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("wifi_disable_result", "fail");
							msg.setData(b);
							mHandler.sendMessage(msg);
							mPgrsDialog.dismiss();
							return;
						}
						SharedPreferences.Editor editor = mPref.edit();
						editor.putString("ifname", "");
						editor.commit();
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("wifi_disable_result", "ok");
						msg.setData(b);
						mHandler.sendMessage(msg);
						ArticleActivity.mWifiEnabled = false;
					} else {
						SharedPreferences.Editor editor = mPref.edit();
						editor.putString("ifname", "");
						editor.commit();
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("wifi_disable_result", "ok");
						msg.setData(b);
						mHandler.sendMessage(msg);
						ArticleActivity.mWifiEnabled = false;
					}
				}

				if ((mState == RtwprivCmdParser.WIFI_ON) || (mState == RtwprivCmdParser.WIFI_RESTART)) {
					timeout_count = 0;
					String ifname = "";
					if (!ArticleActivity.MANUAL_ENABLE_WIFI) {
						ArticleActivity.mWifiMgr.setWifiEnabled(true);
						while (ArticleActivity.mWifiMgr.getWifiState() !=
							WifiManager.WIFI_STATE_ENABLED) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							timeout_count++;
							if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)
								break;
						}
						if (ArticleActivity.mWifiMgr.getWifiState() !=
							WifiManager.WIFI_STATE_ENABLED) {
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("wifi_enable_result", "fail");
							msg.setData(b);
							mHandler.sendMessage(msg);
							ArticleActivity.mWifiEnabled = false;
							mPgrsDialog.dismiss();
							return;
						}
						// Check WLAN driver again
						for (int retry = 0; retry < 3; retry++) {
							ifname = RtkMainActivity.getWiFiDisplayName(
								ArticleActivity.mWifiMgr);
							if (ifname.length() > 0)
								break;
							// Delay for 1s to check WLAN driver again
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// No name after the retries counts as an enable failure even though the
						// radio is on.
						if (ifname.length() == 0) {
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("wifi_enable_result", "fail");
							msg.setData(b);
							mHandler.sendMessage(msg);
							ArticleActivity.mWifiEnabled = false;
							mPgrsDialog.dismiss();
							return;
						}
					} else {
						// In manual mode the name is fixed rather than looked up.
						ifname = "wlan0";
					}
					// Saved before mp_start so that the later "ok" message can show it.
					SharedPreferences.Editor editor = mPref.edit();
					editor.putString("ifname", ifname);
					editor.commit();
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("wifi_enable_result", "mp");
					msg.setData(b);
					mHandler.sendMessage(msg);
					// Need a delay before executing mp_start
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
					RtwprivCmdParser.runCmd(prefix + "mp_start");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// "ok" is sent without looking at what mp_start returned.
					msg = mHandler.obtainMessage();
					b = new Bundle();
					b.putString("wifi_enable_result", "ok");
					msg.setData(b);
					mHandler.sendMessage(msg);
					ArticleActivity.mWifiEnabled = true;
				}
				mPgrsDialog.dismiss();
			}
		}
	}

	// To hinder command execution from blocking other functions
	private class ProgressThread implements Runnable {
		Handler mHdlr;

		ProgressThread(Handler h) {
			mHdlr = h;
		}

		/**
		 * Runs each queued command in order and posts one combined result, or the raw output under
		 * invalid_format when the thermal value does not parse.
		 */
		public void run() {
			synchronized(this) {
		        String output = "";
				try {
					long startTime = SystemClock.uptimeMillis();
					for (int i = 0; i < mExecCmdList.size(); i++) {
						String temp = RtwprivCmdParser.runCmd(mExecCmdList.get(i));
						// Output of a command that reports "Operation not supported " is dropped,
						// and the firmware-download pause is skipped for it.
						if (temp.contains("Operation not supported ") == false) {
							// After the firmware download, waits 2 s before the next command in
							// the batch.
							if (mExecCmdList.get(i).contains("mp_setbt dlfw")) {
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							output = output + temp;
						}
					}

					// Example: for output "mp_ther:27", start moves past the 8-character tag, "27"
					// parses to 27, hex becomes "1B", and output becomes "mp_ther: 1B"; a value of
					// 5 gives "05". Text after the tag must be a lone decimal number, or parseInt
					// throws.
					int start = output.indexOf("mp_ther:");
					if (start != -1) {
						start = start + 8;
						String newStr = output.substring(0, start);
						String retValue = output.substring(start);
						retValue = retValue.trim();
						int value = Integer.parseInt(retValue);
						String hex = Integer.toHexString(value).toUpperCase();
						if (hex.length()==1)
							hex = "0" + hex;
						newStr = newStr + " " + hex;
						output = newStr;
					}

					// The wait tops the time since the start up to about 1 s.
					long millis = SystemClock.uptimeMillis() - startTime;
					if (millis<1000) {
						try {
							Thread.sleep(1000 - millis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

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
					mPgrsDialog.dismiss();
				}
			}
		}
	}
}
