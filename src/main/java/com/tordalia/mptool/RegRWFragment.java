/*
 * Provides a screen for reading and writing chip registers: RF registers by path and MAC/BB
 * registers by access width. Each button handler checks the interface name, the Wi-Fi state and
 * the hex fields, puts one command string into mExecCmdList, and calls StartProcessing.
 * StartProcessing shows a progress dialog and runs that list on a background ProgressThread. The
 * thread rewrites decimal read results as hex and posts them to mHandler, which shows the output
 * and copies read values into the value field. Field text and spinner positions are restored from
 * the "mp_settings" preferences in onCreateView and saved back in onPause.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordalia.R;
import com.tordalia.main.RtwprivCmdParser;

import java.util.ArrayList;

public class RegRWFragment extends Fragment {
	public static final String TAG = "RegRWFragment";

	/**
	 * Labels shown in the length spinner; the label at index i pairs with mLengthValueList[i], the
	 * width letter placed in read_reg and write_reg commands.
	 */
	private static final String[] mLengthList = {
		"1 Byte (b)",
		"2 Bytes (w)",
		"4 Bytes (dw)"
	};
	private static final String[] mLengthValueList = {
			"b",
			"w",
			"dw"
	};
	/**
	 * RF path labels; a label's index is the path number sent in read_rf and write_rf, so "A" is 0
	 * and "D" is 3.
	 */
	private String[] mRfPathList = null;

	private static final int OFFSET_FIELD = 0;
	private static final int VALUE_FIELD = 1;
	private View mSettingView = null;
	private ProgressDialog mPgrsDialog = null;
	private SharedPreferences mPref;
	/**
	 * Commands for the next ProgressThread run; each handler clears it and adds exactly one
	 * command before StartProcessing, and the background thread then reads it.
	 */
	private ArrayList<String> mExecCmdList = new ArrayList<String>();

	public RegRWFragment() {
		super();
		// The path count follows ArticleActivity.mRfType: 0 gives one path, 1 gives two, and any
		// other value gives four.
		if (ArticleActivity.mRfType == 0) {
			mRfPathList = new String[] {
					"A"
			};
		} else if (ArticleActivity.mRfType == 1) {
			mRfPathList = new String[] {
					"A",
					"B"
			};
		} else {
			mRfPathList = new String[] {
					"A",
					"B",
					"C",
					"D"
			};
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSettingView = inflater.inflate(R.layout.reg_rw, container, false);
		mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);

		// mPref must be assigned before these init calls, because they read the saved field values
		// and spinner positions from it.
		initEditViews(mSettingView);
		initRfButtons(mSettingView);
		initMacBbButtons(mSettingView);
		initLengthSpinner(mSettingView);
		initRFPathSpinner(mSettingView);

		return mSettingView;
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences.Editor editor = mPref.edit();
		// With false, no dialog is shown; an empty or non-hex field is saved as "", and checkInput
		// also writes the stripped text back into the field.
		String offset = checkInput(OFFSET_FIELD, false);
		editor.putString("reg_offset", offset);
		String value = checkInput(VALUE_FIELD, false);
		editor.putString("reg_value", value);
		Spinner length_sp = (Spinner) mSettingView.findViewById(R.id.sp_regrw_length);
		int length = length_sp.getSelectedItemPosition();
		editor.putInt("reg_length", length);
		Spinner rfpath_sp = (Spinner) mSettingView.findViewById(R.id.sp_regrw_rfpath);
		int rfpath = rfpath_sp.getSelectedItemPosition();
		editor.putInt("reg_rfpath", rfpath);
		editor.commit();
	}

	private void initEditViews(final View setting_view) {
		String offset = mPref.getString("reg_offset", "");
		EditText offset_et = (EditText) setting_view.findViewById(R.id.et_regrw_offset_txt);
		offset_et.setText(offset);

		String value = mPref.getString("reg_value", "");
		EditText value_et = (EditText) setting_view.findViewById(R.id.et_regrw_value_txt);
		value_et.setText(value);
	}

	private void initRfButtons(final View setting_view) {
		// RF Read button
		Button read_btn = (Button) setting_view.findViewById(R.id.btn_regrw_rf_read);
		read_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The interface name comes from the "ifname" preference written by
				// RtkMpToolActivity's start-up thread.
				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) && ArticleActivity.checkWiFi(mSettingView)) {
					String offset = checkInput(OFFSET_FIELD, true);
					// An empty result means checkInput rejected the field and has already shown a
					// warning, so nothing is queued.
					if (offset.length() != 0) {
						int rfpath_num = getRfPathFromSp();
						mExecCmdList.clear();
						// Example: interface wlan0, path B and offset 8C give "<CMD_NAME> wlan0
						// read_rf 1,8C".
						String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " read_rf " + rfpath_num + "," + offset;
						mExecCmdList.add(cmd);
						StartProcessing();
					}
				}
			}
		});

		// RF Write button
		Button write_btn = (Button) setting_view.findViewById(R.id.btn_regrw_rf_write);
		write_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) && ArticleActivity.checkWiFi(mSettingView)) {
					String offset = checkInput(OFFSET_FIELD, true);
					if (offset.length() != 0) {
						String value = checkInput(VALUE_FIELD, true);
						if (value.length() != 0) {
							int rfpath_num = getRfPathFromSp();
							mExecCmdList.clear();
							// A write needs both fields; the command adds the value after the
							// offset, e.g. path A, offset 8C and value 3F give "write_rf 0,8C,3F".
							String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " write_rf "
								+ rfpath_num + "," + offset + "," + value;
							mExecCmdList.add(cmd);
							StartProcessing();
						}
					}
				}
			}
		});
	}

	private void initMacBbButtons(final View setting_view) {
		// MAC/BB Read button
		Button read_btn = (Button) setting_view.findViewById(R.id.btn_regrw_macbb_read);
		read_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) && ArticleActivity.checkWiFi(mSettingView)) {
					String offset = checkInput(OFFSET_FIELD, true);
					if (offset.length() != 0) {
						String length_item = getLengthFromSp();
						mExecCmdList.clear();
						// Example: "2 Bytes (w)" with offset 100 gives "read_reg w,100".
						String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " read_reg "
							+ length_item + "," + offset;
						mExecCmdList.add(cmd);
						StartProcessing();
					}
				}
			}
		});

		// MAC/BB Write button
		Button write_btn = (Button) setting_view.findViewById(R.id.btn_regrw_macbb_write);
		write_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) && ArticleActivity.checkWiFi(mSettingView)) {
					String offset = checkInput(OFFSET_FIELD, true);
					if (offset.length() != 0) {
						String value = checkInput(VALUE_FIELD, true);
						if (value.length() != 0) {
							String length_item = getLengthFromSp();
							mExecCmdList.clear();
							// Same as the read command with the value added, e.g. "write_reg
							// dw,100,12345678".
							String cmd = RtwprivCmdParser.CMD_NAME + " " + ifname + " write_reg "
								+ length_item + "," + offset + "," + value;
							mExecCmdList.add(cmd);
							StartProcessing();
						}
					}
				}
			}
		});
	}

	private void initLengthSpinner(final View setting_view) {
		Spinner length_sp = (Spinner) setting_view.findViewById(R.id.sp_regrw_length);

		ArrayAdapter<String> length_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
					android.R.layout.simple_spinner_item, mLengthList);
		length_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		length_sp.setAdapter(length_adapter);

		int length = mPref.getInt("reg_length", 0);
		// The length list always has three entries, so a saved position from 0 to 2 is restored as
		// is.
		length_sp.setSelection(length);
	}

	private void initRFPathSpinner(final View setting_view) {
		Spinner rfpath_sp = (Spinner) setting_view.findViewById(R.id.sp_regrw_rfpath);

		ArrayAdapter<String> rfpath_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
					android.R.layout.simple_spinner_item, mRfPathList);
		rfpath_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		rfpath_sp.setAdapter(rfpath_adapter);

		// A saved path index from an IC with more paths can exceed mRfPathList when mRfType
		// gives fewer entries; it is restored only if still within the list.
		int rfpath = mPref.getInt("reg_rfpath", 0);
		if (rfpath >= 0 && rfpath < mRfPathList.length) {
			rfpath_sp.setSelection(rfpath);
		}
	}

	/**
	 * Reads the offset or value field, trims it and removes hex prefixes, then returns the cleaned
	 * text, or "" when it is empty or not pure hex; showDialog decides whether a warning is also
	 * shown.
	 */
	public String checkInput(int field_type, boolean showDialog) {
		EditText input_et = (EditText) mSettingView.findViewById(
				field_type == OFFSET_FIELD ?
						R.id.et_regrw_offset_txt :
						R.id.et_regrw_value_txt);
		String input = input_et.getText().toString().trim();
		// Every "0x" or "0X" is removed, not only a leading one, so "0x1A" becomes "1A".
		input = input.replace("0x", "");
		input = input.replace("0X", "");

		// The cleaned text is written back into the field before validation, so the user sees what
		// was checked.
		input_et.setText(input);
		if (input.length() == 0) {
			if (showDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
				builder.setTitle(R.string.dialog_title_warning);
				builder.setMessage(
						field_type == OFFSET_FIELD ?
							R.string.regrw_offset_not_found :
							R.string.regrw_value_not_found);
				DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				};
				builder.setNeutralButton(R.string.ok_button, OkClick);
				builder.show();
			}
			input = "";
		} else {
			// Only hex digits pass, so "1G" is rejected and "" is returned.
			boolean isHex = input.matches("^[0-9A-Fa-f]+$");
			if (!isHex) {
				if (showDialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mSettingView.getContext());
					builder.setTitle(R.string.dialog_title_warning);
					builder.setMessage(
							field_type == OFFSET_FIELD ?
								R.string.regrw_offset_invalid_hex :
								R.string.regrw_value_invalid_hex);
					DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					};
					builder.setNeutralButton(R.string.ok_button, OkClick);
					builder.show();
				}
				input = "";
			}
		}

		return input;
	}

	/**
	 * Returns the index of the selected RF path label, e.g. "B" gives 1; 0 is the fallback when no
	 * label matches.
	 */
	public int getRfPathFromSp() {
		int rfpath_num = 0;

		Spinner rfpath_sp = (Spinner) mSettingView.findViewById(R.id.sp_regrw_rfpath);
		String rfpath_item = rfpath_sp.getSelectedItem().toString();
		for (int i = 0; i < mRfPathList.length; i++) {
			if (mRfPathList[i].endsWith(rfpath_item)) {
				rfpath_num = i;
				break;
			}
		}

		return rfpath_num;
	}

	/**
	 * Maps the selected length label to its width letter by position, e.g. "4 Bytes (dw)" gives
	 * "dw"; "b" is the fallback.
	 */
	public String getLengthFromSp() {
		Spinner length_sp = (Spinner) mSettingView.findViewById(R.id.sp_regrw_length);
		String length_item = length_sp.getSelectedItem().toString();
		for (int i = 0; i < mLengthList.length; i++) {
			if (mLengthList[i].endsWith(length_item))
				return mLengthValueList[i];
		}
		return mLengthValueList[0];
	}

    public void StartProcessing()
    {
    	// Any earlier dialog is dismissed first, so only one is shown; the new one is
    	// indeterminate and cannot be cancelled, and ProgressThread's finally block dismisses it.
    	if (mPgrsDialog != null) mPgrsDialog.dismiss();
        // Show a progress spinner, and run the queued commands in a background thread.
    	mPgrsDialog = ProgressDialog.show(
    			mSettingView.getContext(),
    			mSettingView.getContext().getString(R.string.dialog_processing_title),
    			mSettingView.getContext().getString(R.string.dialog_processing_content),
    			true,
    			false);
        new Thread(new ProgressThread(mHandler)).start();
    }

    /**
     * Receives ProgressThread's single message: "result" carries the output, and "invalid_format"
     * carries the output of a command whose read values were not decimal.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String output = msg.getData().getString("result");
            if (output != null) {
            	TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_regrw_result);
            	result_tv.setMovementMethod(new ScrollingMovementMethod());
            	result_tv.setText(output);

            	try {
					int start_reg = output.indexOf("read_reg:");
					int start_rf = output.indexOf("read_rf:");
					if (start_reg != -1 || start_rf != -1) {
						// 9 and 8 are the lengths of "read_reg:" and "read_rf:"; when both markers
						// appear, the read_reg one is used.
						int start = (start_reg != -1) ? (start_reg + 9) : (start_rf + 8);
						// Example: "read_reg: 0A FF" splits into "0A" and "FF", and "0AFF" goes
						// into the value field, ready for a later write.
						String[] regValues = output.substring(start).trim().split(" ");
						String value = "";
						for (int j = 0; j < regValues.length; j++) {
							// Repeated spaces split into empty tokens, which are skipped here.
							if (regValues[j].length() == 0) continue;
							// validates the hex token; throws NumberFormatException otherwise
							Integer.parseInt(regValues[j], 16);
							value += regValues[j];
						}
						value = value.trim();
						final EditText input_et = (EditText) mSettingView.findViewById(R.id.et_regrw_value_txt);
						input_et.setText(value);
					}
	            } catch (NumberFormatException e) {
	            	// A token that is not hex leaves the value field unchanged and shows a toast.
	            	Log.e(TAG, "NumberFormatException!!!");
	            	Toast.makeText(mSettingView.getContext(), R.string.invalid_format, Toast.LENGTH_SHORT).show();
	            }
            } else {
            	// This branch shows the raw output and empties the value field, so no stale value
            	// remains for a write.
            	output = msg.getData().getString("invalid_format");
            	if (output != null) {
                	TextView result_tv = (TextView) mSettingView.findViewById(R.id.tv_regrw_result);
                	result_tv.setMovementMethod(new ScrollingMovementMethod());
                	result_tv.setText(output);
                	// clear edittext
					((EditText) mSettingView.findViewById(R.id.et_regrw_value_txt)).setText("");
	                // show toast
                	Toast.makeText(mSettingView.getContext(), R.string.invalid_format, Toast.LENGTH_SHORT).show();
            	}
            }
        }
    };

    /**
     * Runs every queued command in order, joins the outputs, holds the dialog for at least one
     * second, and posts the result to the handler.
     */
    private class ProgressThread implements Runnable
    {
    	Handler mHdlr;

    	ProgressThread(Handler h) {
    		mHdlr = h;
    	}

    	public void run() {
            synchronized (this) {
            	String result = "", output = "";
            	try {
            		long startTime = SystemClock.uptimeMillis();
            		for (int i = 0; i < mExecCmdList.size(); i++) {
            			output = RtwprivCmdParser.runCmd(mExecCmdList.get(i));
            			int start_reg = output.indexOf("read_reg:");
    					int start_rf = output.indexOf("read_rf:");
    					if (start_reg != -1 || start_rf != -1) {
    						// Text up to and including the marker is kept as is, and only the
    						// values after it are rewritten.
    						int start = (start_reg != -1) ? (start_reg + 9) : (start_rf + 8);
    						String newStr = output.substring(0, start);
    						String retValue = output.substring(start).trim();
    						String[] regValues = retValue.split(" ");
    						for (int j = 0; j < regValues.length; j++) {
    							// Values are parsed as decimal and written as uppercase hex;
    							// single digits are padded, so "read_rf: 10 255" becomes "read_rf:
    							// 0A FF", while 4096 becomes "1000".
    							int value = Integer.parseInt(regValues[j]);
    							String hex = Integer.toHexString(value).toUpperCase();
    							if (hex.length() == 1) {
    								hex = "0" + hex;
    							}
    							newStr += (" " + hex);
    						}
    						output = newStr;
    					}
    					// Outputs of all commands are joined with no separator.
    					result += output;
            		}
            		// Keeps the dialog up for about a second: if the commands took 300 ms, it
            		// sleeps another 700 ms.
            		long elapsedTime = SystemClock.uptimeMillis() - startTime;
            		if (elapsedTime < 1000L) {
            			try {
            				Thread.sleep(1000 - elapsedTime);
            			} catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                	}

            		// trigger the handler to update the TextView
            		Message msg = mHdlr.obtainMessage();
            		Bundle bundle = new Bundle();
                	bundle.putString("result", result);
                	msg.setData(bundle);
            		mHdlr.sendMessage(msg);
            	} catch (NumberFormatException e) {
                	Log.e(TAG, "NumberFormatException!!!");
                	Message msg = mHdlr.obtainMessage();
                	Bundle bundle = new Bundle();
                	bundle.putString("invalid_format", output);
                	msg.setData(bundle);
                	mHdlr.sendMessage(msg);
                    return;
                } catch (Exception ex) {
                	Log.e(TAG, "Exception!!!" + ex.getMessage());
                	// The failure is shown in place of the result.
                	Message msg = mHdlr.obtainMessage();
                	Bundle bundle = new Bundle();
                	bundle.putString("result", result + ex);
                	msg.setData(bundle);
                	mHdlr.sendMessage(msg);
                } finally {
                	// Runs on every path, including after the return in the NumberFormatException
                	// branch.
                	mPgrsDialog.dismiss();
                }
        	}
        }
    }
}
