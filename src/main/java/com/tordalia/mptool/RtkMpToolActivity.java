/*
 * Runs the start-up sequence for MP mode and shows a list of headlines that each open an
 * ArticleActivity. On first creation, a background ProgressThread stops any running MP session on
 * the saved interface, turns Wi-Fi off and then on while polling its state, looks up the interface
 * name, saves it as "ifname", and runs mp_start. Progress and failures are posted to handler,
 * which updates the dialog text or shows toasts. The shared flag ArticleActivity.mWifiEnabled
 * becomes true only at the end of a successful run, and onHeadlineSelected checks it to block
 * every entry except settings. When ArticleActivity.MANUAL_ENABLE_WIFI is true, Wi-Fi is not
 * toggled and "wlan0" is used as the interface name.
 */
package com.tordalia.mptool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.tordalia.R;
import com.tordalia.main.RtkMainActivity;
import com.tordalia.main.RtwprivCmdParser;

public class RtkMpToolActivity extends FragmentActivity
						implements HeadlinesFragment.OnHeadlineSelectedListener {
	private static final String TAG = "RtkMpToolActivity";

	HeadlinesFragment mHeadlinesFragment;

	/**
	 * Index of the last opened headline, written into the saved instance state.
	 */
	int mArtIndex = 0;

	private ProgressDialog mPgrsDialog = null;
	private SharedPreferences mPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mp_main_layout);

		mPref = getApplicationContext().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
		// The WifiManager is kept in a static field of ArticleActivity that ProgressThread uses;
		// it is fetched only when no earlier instance has set it.
		if (ArticleActivity.mWifiMgr == null) {
			ArticleActivity.mWifiMgr = (WifiManager) this.getBaseContext().getSystemService(Context.WIFI_SERVICE);
		}
		// A recreated activity (after a rotation) does not run the sequence again: the first
		// activity's thread goes on, or has finished.
		if (savedInstanceState == null) {
			// The dialog cannot be cancelled; handler changes its message, and ProgressThread
			// dismisses it on every exit path.
			mPgrsDialog = ProgressDialog.show(
	    			this,
	    			this.getString(R.string.dialog_processing_title),
	    			this.getString(R.string.toast_wifi_enabling),
	    			true,
	    			false);
	    	new Thread(new ProgressThread(handler)).start();
		}

		// Get a reference to the HeadlinesFragment
		mHeadlinesFragment = (HeadlinesFragment) getSupportFragmentManager()
				.findFragmentById(R.id.headlines);
		// Set the listener
		mHeadlinesFragment.setOnHeadlineSelectedListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// Dismisses the dialog if this activity still holds one when it is destroyed.
		if (mPgrsDialog != null) mPgrsDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onHeadlineSelected(int index) {
		// Settings stays reachable while Wi-Fi is off. Every other entry needs the start-up
		// sequence to have succeeded.
		if (!ArticleActivity.mWifiEnabled && index != HeadlinesFragment.MP_SETTINGS) { // wifi disabled
			Toast.makeText(getApplicationContext(), R.string.wifi_enable_failed, Toast.LENGTH_LONG).show();
		} else {
			mArtIndex = index;
			Intent i = new Intent(this, ArticleActivity.class);
			i.putExtra("artIndex", index);
			startActivity(i);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("artIndex", mArtIndex);
		super.onSaveInstanceState(outState);
	}

    /**
     * Reads "wifi_disable_result" first and "wifi_enable_result" otherwise; "ok" on disable moves
     * the dialog text on, "mp" on enable shows the MP-starting text, and any other value shows the
     * failure toast.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String output = msg.getData().getString("wifi_disable_result");
        	if (output != null) {
            	if (output.contentEquals("ok")) {
            		mPgrsDialog.setMessage(
            				getApplicationContext().getString(R.string.toast_wifi_enabling));
            	} else { // fail
            		Toast.makeText(getApplicationContext(), R.string.wifi_enable_failed, Toast.LENGTH_LONG).show();
            	}
        	} else {
        		output = msg.getData().getString("wifi_enable_result");
            	if (output != null) {
	            	if (output.contentEquals("ok")) {
	        			Toast.makeText(getApplicationContext(), R.string.toast_wifi_enabled, Toast.LENGTH_LONG).show();
	        		} else if (output.contentEquals("mp")) {
	        			mPgrsDialog.setMessage(
	            				getApplicationContext().getString(R.string.toast_mp_starting));
	        		} else { // fail
	            		Toast.makeText(getApplicationContext(), R.string.wifi_enable_failed, Toast.LENGTH_LONG).show();
	            	}
            	}
        	}
        }
    };

    private class ProgressThread extends Thread
    {
    	Handler mHandler;

    	ProgressThread(Handler h) {
    		mHandler = h;
    	}

    	@Override
		public void run() {
            int timeout_count = 0;
            String ifname = mPref.getString("ifname", "").trim();
            // mp_stop is sent only when an interface name was saved by an earlier run.
            if (ifname.length() > 0) {
            	// stop any running MP session
        		String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_stop";
        		RtwprivCmdParser.runCmd(cmd);
            }
            Message msg;
            Message wifi_enable_msg;
            Bundle bundle;

            if (ArticleActivity.MANUAL_ENABLE_WIFI == false) {
                ArticleActivity.mWifiMgr.setWifiEnabled(false);
    	    	// Polls once a second and gives up after ArticleActivity.MAX_TIMEOUT_COUNT sleeps;
    	    	// the state is checked again afterwards to decide the outcome.
    	    	while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
    	    		try {
    	    			Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
    	    		timeout_count ++;
    	    		if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)	break;
    	    	}

    	    	// If Wi-Fi could not be disabled, the thread stops here and never tries to enable
    	    	// it.
    	    	if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
    	    		// disable wifi failed
        	    	msg = mHandler.obtainMessage();
        			bundle = new Bundle();
        			bundle.putString("wifi_disable_result", "fail");
        			msg.setData(bundle);
        	    	mHandler.sendMessage(msg);
        			ArticleActivity.mWifiEnabled = false;
        			mPgrsDialog.dismiss();
        			return;
        		}
        		// disable wifi successfully
	    		msg = mHandler.obtainMessage();
	    		bundle = new Bundle();
	    		bundle.putString("wifi_disable_result", "ok");
	    		msg.setData(bundle);
		    	mHandler.sendMessage(msg);
		    	ArticleActivity.mWifiEnabled = false;
            } else {
	    		// In manual mode, "ok" is reported without touching Wi-Fi, so the dialog text
	    		// still moves on.
	    		wifi_enable_msg = mHandler.obtainMessage();
	    		bundle = new Bundle();
	    		bundle.putString("wifi_disable_result", "ok");
	    		wifi_enable_msg.setData(bundle);
		    	mHandler.sendMessage(wifi_enable_msg);
		    	ArticleActivity.mWifiEnabled = false;
            }

    		timeout_count = 0;
    		if (ArticleActivity.MANUAL_ENABLE_WIFI == false) {
	    		ArticleActivity.mWifiMgr.setWifiEnabled(true);
	    		while (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
		    		try {
		    			Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    		timeout_count ++;
		    		if (timeout_count == ArticleActivity.MAX_TIMEOUT_COUNT)	break;
		    	}
	    		if (ArticleActivity.mWifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
	    			//enable wifi failed
		    		msg = mHandler.obtainMessage();
		    		bundle = new Bundle();
		    		bundle.putString("wifi_enable_result", "fail");
		    		msg.setData(bundle);
			    	mHandler.sendMessage(msg);
			    	// After an enable failure the saved interface name is cleared, so no old name
			    	// stays in the preferences.
			    	SharedPreferences.Editor editor = mPref.edit();
					editor.putString("ifname", "");
					editor.commit();
					ArticleActivity.mWifiEnabled = false;
					mPgrsDialog.dismiss();
					return;
				}

				ifname = "";
	    		//enable wifi successfully, get the interface name
	    		for (int i = 0; i < 3; i++) {
	    			ifname = RtkMainActivity.getWiFiDisplayName(ArticleActivity.mWifiMgr);
	    			if (ifname.length() > 0) break;
	    			try {
	    				Thread.sleep(1000);
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
	    		}
	    		if (ifname.length() == 0) {
	    			//failed to get wifi interface name
	    			wifi_enable_msg = mHandler.obtainMessage();
		    		bundle = new Bundle();
		    		bundle.putString("wifi_enable_result", "fail");
		    		wifi_enable_msg.setData(bundle);
			    	mHandler.sendMessage(wifi_enable_msg);
					ArticleActivity.mWifiEnabled = false;
					mPgrsDialog.dismiss();
	    			return;
	    		}
    		} else { //manual enable wifi interface
    			ifname = "wlan0";
    		}

        	// The name is saved before mp_start so that screens such as RegRWFragment read it
        	// under "ifname".
        	SharedPreferences.Editor editor = mPref.edit();
    		editor.putString("ifname", ifname);
			editor.commit();
			wifi_enable_msg = mHandler.obtainMessage();
    		bundle = new Bundle();
    		bundle.putString("wifi_enable_result", "mp");
    		wifi_enable_msg.setData(bundle);
	    	mHandler.sendMessage(wifi_enable_msg);
			try {
				// Waits five seconds after the "mp" message before sending mp_start.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			//start MP mode
			String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
    		// The output of mp_start is not checked; success is reported after a one-second pause.
    		RtwprivCmdParser.runCmd(cmd + "mp_start");
    		try {
    			Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		wifi_enable_msg = mHandler.obtainMessage();
    		bundle = new Bundle();
    		bundle.putString("wifi_enable_result", "ok");
    		wifi_enable_msg.setData(bundle);
	    	mHandler.sendMessage(wifi_enable_msg);
	    	// Set true only here, after the whole sequence has finished, which unlocks every
	    	// headline in onHeadlineSelected.
	    	ArticleActivity.mWifiEnabled = true;
			mPgrsDialog.dismiss();
		}
    }
}
