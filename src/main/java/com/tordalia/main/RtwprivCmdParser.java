/*
 * Holds the command-word strings for the rtwpriv tool and runs shell commands, returning their
 * text output under a header that names the command. runCmd waits for the process and collects
 * stderr followed by stdout. runCmd_nowait starts the process and returns only the header.
 * CMD_NAME and PMACT_NAME start as bare names until RtkMainActivity replaces them with full paths
 * in the app data directory.
 */
package com.tordalia.main;

import android.util.Log;

import java.io.IOException;

public class RtwprivCmdParser 
{
	/**
	 * Log tag used by both runners.
	 */
	private static final String TAG = "SettingsFragment";
	public static String PMACT_NAME = "rtw_pmact";
	public static String CMD_NAME = "rtwpriv";
	
	/**
	 * Both power-management strings end in '=', so the value is written directly after them with
	 * no space.
	 */
	public static final String LPS_CMD = "pm_set lps=";
	public static final String IPS_CMD = "pm_set ips="; 
	
	public static final String REG_MACBB_READ = "read_reg";
	public static final String REG_MACBB_WRITE = "write_reg";
	public static final String DM_CMD = "dbg 0x7fee0000";
	public static final String REG_RF_READ = "read_rf";
	public static final String REG_RF_WRITE = "write_rf";
	public static final String PSD_GET_DATA = "mp_psd";
	public static final String TEST_CFG_CMD = "test_cfg";
	
	public static final String EFUSE_READ = "efuse_get";
	public static final String EFUSE_SUB_READ = "rmap";
	public static final String EFUSE_SUB_READ_MAP = "realmap";
	public static final String EFUSE_SUB_READ_RAW = "realraw";
	public static final String EFUSE_WRITE = "efuse_set";
	public static final String EFUSE_SUB_WRITE = "wmap";
	
	public static final String MP_CHANNEL = "mp_channel";
	public static final String MP_BW = "mp_bandwidth";
	public static final String MP_DEBUG_WRITE = "write";
	
	public static final String TX_MP = "mp_tx";
	public static final String RX_MODE = "mp_arx";
	public static final String TX_MODE = "mp_ctx";
	public static final String TX_PWR_INDEX = "mp_txpower";
	public static final String TX_DATA_RATE = "mp_rate";
	public static final String TX_PWR_TRACK = "mp_pwrtrk";
	public static final String RX_ANTENNA = "mp_ant_rx";
	public static final String TX_ANTENNA = "mp_ant_tx";
	public static final String MP_BT_START = "600100000000";
	public static final String MP_SETBT_CMD = "mp_setbt";
	public static final String BTCOEXIT_CMD = "mp_disa_btcoex";
	public static final String TX_GET_PWR_INDEX = "mp_get_txpower";
	public static final String MP_START = "mp_start";
	public static final String MP_STOP = "mp_stop";
	public static final String TX_PHYPARA = "mp_phypara";
	public static final String MP_QUERY_PKT_CNT = "mp_query";
	public static final String MP_RESET_PKT_CNT = "mp_reset_stats";
	public static final String MP_DEVICE_ID = "mp_device_id";
	
	/**
	 * Same text as MP_SETBT_CMD under a second name.
	 */
	public static final String SETTINGS_BT_MP = "mp_setbt";
	public static final String SETTINGS_SET_H2C_CMD = "mp_set_h2c_cmd";
	public static final String SETTINGS_READ_TSSI = "mp_tssi";
	public static final String SETTINGS_READ_THER = "mp_ther";
	
	public static final int WIFI_OFF = 0;
	public static final int WIFI_ON = 1;
	public static final int WIFI_RESTART = 2;
	
	/**
	 * Execute the shell command which defined in 'cmd' string.
	 * Wait until command is finished.
	 */
	public static String runCmd(String cmd)
	{
		// Output starts empty; the error stream's text is added before stdout's.
		String tmp, output = "";
		String response_msg = null;
		StreamGobbler error;
		StreamGobbler output_stream;
		try {
			Runtime rt = Runtime.getRuntime();
		    Process p = rt.exec(cmd);
			error = new StreamGobbler(p.getErrorStream());
			output_stream = new StreamGobbler(p.getInputStream());
			error.start();
			output_stream.start();
			// Both streams are read on their own threads before waitFor, and each join then waits
			// at most three seconds for its reader.
			p.waitFor();
			error.join(3*1000);
			output_stream.join(3*1000);
			response_msg = error.str_out;
			output += response_msg;
			response_msg = output_stream.str_out;
			output += response_msg;
			// For example, a command that prints nothing returns "#### CMD: <cmd> ####\nNo
			// response message!\n\n".
			if (output.length() == 0)
				output = "No response message!\n";
			tmp = "#### CMD: "+cmd+" ####\n";
			output = tmp + output + "\n";
		}
		catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			tmp = "#### CMD: "+cmd+" ####\n";
			output = tmp + e.getMessage() + "\n";
		}
		catch (InterruptedException e) {
			Log.e(TAG, e.getMessage(), e);
			tmp = "#### CMD: "+cmd+" ####\n";
			output = tmp + e.getMessage() + "\n";
		}
		catch (SecurityException e) {
			Log.e(TAG, e.getMessage(), e);
			tmp = "#### CMD: "+cmd+" ####\n";
			output = tmp + e.getMessage() + "\n";
		}
    	
		return output;
	}
	
	/**
	 * Execute the shell command which defined in 'cmd' string.
	 * Do not wait until command is finished; its output is drained and dropped.
	 */
	public static String runCmd_nowait(String cmd)
	{
		String tmp, output = "";
		try {
			Runtime rt = Runtime.getRuntime();
		    Process p = rt.exec(cmd);
			// The reader threads keep draining both streams after this returns. The result is only
			// the header, for example "#### CMD: <cmd> ####\n", and only IOException is caught
			// here.
			new StreamGobbler(p.getErrorStream()).start();
			new StreamGobbler(p.getInputStream()).start();
			tmp = "#### CMD: "+cmd+" ####\n";
			output = tmp;
		}
		catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			tmp = "#### CMD: "+cmd+" ####\n";
			output = tmp + e.getMessage() + "\n";
		}
		return output;
	}
}
