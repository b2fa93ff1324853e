/*
 * Shows two buttons that each queue a fixed series of driver commands for the stored interface
 * name, then run them in order on a background thread behind a modal progress dialog. The worker
 * joins the outputs of all commands and posts them in a Bundle to mHandler, which shows them in a
 * scrolling TextView on the UI thread. A button press also sets mBtMp, and onDestroy uses that
 * flag to send mp_stop, clear the shared Wi-Fi state and clear the saved interface name.
 * StartProcessing must run only after mExecCmdList has been refilled, because the worker reads
 * that list directly.
 */
package com.tordalia.mptool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tordalia.R;
import com.tordalia.main.RtwprivCmdParser;

import java.util.ArrayList;

public class DebugFragment extends Fragment
{
    /** LOG TAG */
    public static final String TAG = "DebugFragment";
    /**
     * The dialog opened by StartProcessing; each run dismisses the old one and shows a new one,
     * which the worker dismisses in its finally block.
     */
    private ProgressDialog mPgrsDialog = null;

    /**
     * Commands for the next run, rebuilt on the UI thread by each button handler and read in order
     * by ProgressThread.
     */
    private ArrayList<String> mExecCmdList = new ArrayList<String>();
    private View mSettingView;
    private SharedPreferences mPref;
    /**
     * Set once either button has started its command series, and never set back to false here; it
     * tells onDestroy that the mp_stop cleanup is due.
     */
    private boolean mBtMp = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mSettingView = inflater.inflate(R.layout.debug, container, false);
        // The same "mp_settings" file that EfuseRWFragment uses; its "ifname" entry names the
        // interface that every command addresses.
        mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);
        init8723bsButtons(mSettingView);
        return mSettingView;
    }

    @Override
    public void onDestroy()
    {
        // Cleanup runs only if a button was pressed during this fragment's life; otherwise nothing
        // is sent and the settings are left alone.
        if (mBtMp)
        {
            String ifname = mPref.getString("ifname", "").trim();
            // This call runs directly on the calling thread, unlike the button series, and its
            // returned output is discarded.
            RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_stop");
            ArticleActivity.mWifiEnabled = false;
            // The radio is switched off only when Wi-Fi is not in manual mode, but the shared
            // mWifiEnabled flag is cleared either way.
            if (!ArticleActivity.MANUAL_ENABLE_WIFI)
                ArticleActivity.mWifiMgr.setWifiEnabled(false);
            SharedPreferences.Editor editor = mPref.edit();
            // Stores an empty interface name, so the next read of "ifname" from this file yields
            // an empty string.
            editor.putString("ifname", "");
            editor.commit();
            Toast.makeText(mSettingView.getContext(), R.string.bt_stop, Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }

    private void init8723bsButtons(final View setting_view)
    {
        Button s0_btn = (Button) setting_view.findViewById(R.id.btn_8723bs_s0);
        s0_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name is read again on each press, so a value saved elsewhere is picked up,
                // and surrounding spaces are trimmed before the commands are built.
                String ifname = mPref.getString("ifname", "").trim();

                // If either check fails, the handler returns before the list, the dialog or mBtMp
                // are touched.
                if (!ArticleActivity.checkIfName(ifname, setting_view) ||
                    !ArticleActivity.checkWiFi(setting_view))
                    return;

                String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                // The list is cleared first so that commands from an earlier press are not run
                // again.
                mExecCmdList.clear();

                String cmd = new String(prefix+"write 1,39,8");
                mExecCmdList.add(cmd);

                cmd = new String(prefix+"write 1,64,01");
                mExecCmdList.add(cmd);

                // ProgressThread pauses two seconds after this command before it sends the next
                // one.
                cmd = new String(prefix+"mp_setbt dlfw");
                mExecCmdList.add(cmd);

                cmd = new String(prefix+"mp_setbt  testmode,01");
                mExecCmdList.add(cmd);

                // StartProcessing returns as soon as the thread is started, so mBtMp is set while
                // the commands may still be running.
                StartProcessing();
                mBtMp = true;
            }
        });
        Button s1_btn = (Button) setting_view.findViewById(R.id.btn_8723bs_s1);
        s1_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String ifname = mPref.getString("ifname", "").trim();

                if (!ArticleActivity.checkIfName(ifname, setting_view) ||
                    !ArticleActivity.checkWiFi(setting_view))
                    return;

                String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
                mExecCmdList.clear();

                // This series puts two extra writes ahead of the same steps as the first button,
                // and its fourth write ends in "0" where the first button's ends in "01".
                String cmd = new String(prefix+"write 1,948,80");
                mExecCmdList.add(cmd);

                cmd = new String(prefix+"write 1,949,2");
                mExecCmdList.add(cmd);

                cmd = new String(prefix+"write 1,39,8");
                mExecCmdList.add(cmd);

                cmd = new String(prefix+"write 1,64,0");
                mExecCmdList.add(cmd);

                cmd = new String(prefix+"mp_setbt dlfw");
                mExecCmdList.add(cmd);

                cmd = new String(prefix+"mp_setbt  testmode,01");
                mExecCmdList.add(cmd);

                StartProcessing();
                mBtMp = true;
            }
        });
    }

    /**
     * Dismisses any dialog left from an earlier run, then shows a new indeterminate dialog that
     * cannot be cancelled; the worker gets mHandler so that its result comes back to the UI
     * thread.
     */
    public void StartProcessing() {
        if (mPgrsDialog != null) mPgrsDialog.dismiss();

        mPgrsDialog = ProgressDialog.show(mSettingView.getContext(),
                mSettingView.getContext().getString(R.string.dialog_processing_title),
                mSettingView.getContext().getString(R.string.dialog_processing_content), true,
                false);

        // start a background thread
        new Thread(new ProgressThread(mHandler)).start();
    }

    /**
     * Runs the queued commands off the UI thread and hands their joined text to the handler it was
     * given.
     */
    private class ProgressThread implements Runnable {
        // Class constructor
        ProgressThread(Handler h) {
            mHdlr = h;
        }

        @Override
        public void run() {
            synchronized (this) {
                String result = "";
                try {
                    long startTime = SystemClock.uptimeMillis();
                    // Outputs are concatenated with nothing between them, so the text shown is
                    // exactly the commands' outputs back to back.
                    for (int i=0; i<mExecCmdList.size(); i++) {
                        result += RtwprivCmdParser.runCmd(mExecCmdList.get(i));
                        // The match is on a substring, so any command containing this text waits
                        // two seconds; an interrupt ends the wait early and the loop goes on.
                        if (mExecCmdList.get(i).contains("mp_setbt dlfw"))
                        {
                            try
                            {
                                Thread.sleep(2000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The result is shown at least about one second after the start.
                    long elapsedTime = SystemClock.uptimeMillis() - startTime;
                    // Example: if the commands took 300 ms, the thread sleeps 700 ms more; once
                    // the two-second wait has run, this branch is skipped.
                    if (elapsedTime<1000) {
                        try {
                            // sleep minimum 1 second
                            Thread.sleep(1000-elapsedTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // send message to main thread
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("result", result);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception!!!"+e.getMessage());
                    // The failure is shown in place of the result.
                    Message msg = mHdlr.obtainMessage();
                    Bundle b = new Bundle();
                    // Sends the output gathered before the failure followed by the exception's
                    // toString, so partial output is kept.
                    b.putString("result", result + e);
                    msg.setData(b);
                    mHdlr.sendMessage(msg);
                }
                finally {
                    // This runs even when a command throws, so the dialog never stays open.
                    mPgrsDialog.dismiss();
                }
            }
        }

        Handler mHdlr;

    }

    // Handler that receives messages from the thread
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message carrying "result" shows that text; otherwise the "invalid_format" key is
            // tried, and a message with neither key changes nothing.
            String output = msg.getData().getString("result");
            TextView result_tv;
            if (output != null) {
                result_tv = (TextView) mSettingView.findViewById(R.id.tv_debug_result);
                // A new scrolling method is set on each message so that long output can be
                // scrolled inside the TextView.
                result_tv.setMovementMethod(new ScrollingMovementMethod());
                result_tv.setText(output);
            }
            else {
                output = msg.getData().getString("invalid_format");
                if (output != null) {
                    result_tv = (TextView) mSettingView.findViewById(R.id.tv_debug_result);
                    result_tv.setMovementMethod(new ScrollingMovementMethod());
                    result_tv.setText(output);
                    ((EditText) mSettingView.findViewById(R.id.et_regrw_value_txt)).setText("");
                    Toast.makeText(mSettingView.getContext(), R.string.invalid_format, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

}
