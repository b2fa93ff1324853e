/*
 * Puts a wireless chip into a spectrum-measurement state, polls its power readings on a background
 * thread, and plots them as a line chart that can be saved as PNG images. onCreateView first runs
 * startPSD, which changes several hardware registers and copies the fields it reads into shared
 * preferences; onResume then reloads every setting from those preferences. The on/off toggle fills
 * mExecCmdList, and StartProcessing runs that list on a ProgressThread, which posts a "result"
 * message. mHandler answers the start batch's "result" by starting a DrawThread, which loops
 * until mRun is cleared, posting each parsed reading or a failure back to mHandler for plotting.
 * onDestroy clears mRun and calls stopPSD to set the changed register bits back.
 */
package com.tordalia.mptool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tordalia.R;
import com.tordalia.main.RtwprivCmdParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class IsoMonFragment extends Fragment {
	public static final String TAG = "IsoMonFragment";
	private View mSettingView;
	private SharedPreferences mPref;
	/**
	 * mAnt, mCorner, mIQPath, mAvg and mPts are indices into the ArticleActivity lists used for
	 * the chart title and commands; mChannel holds the channel number parsed in onResume, not an
	 * index.
	 */
	private int mRxGain;
	private int mAnt;
	private int mCorner;
	private int mIQPath;
	private int mAvg;
	private int mPts;
	private int mChannel;
	private int mBW;
	private int mBtChannel;

	private ProgressDialog mPgrsDialog = null;
	/**
	 * Command batch rebuilt and cleared by each toggle branch before StartProcessing, then read in
	 * list order by ProgressThread.
	 */
	private ArrayList<String> mExecCmdList = new ArrayList<String>();
	private GraphicalView mChartView;
	/**
	 * Polling flag shared by the UI thread and DrawThread; DrawThread checks it only after each
	 * full poll.
	 */
	private volatile boolean mRun = false;
	/**
	 * One label for every 7-bit gain value, 0x0 through 0x7F, so a spinner position equals the
	 * gain written to the register.
	 */
	private String[] mRxGainList = new String[128];
	private String mFileName = "psd.png";
	/**
	 * Made absolute under external storage once, in initButtons.
	 */
	private String mDirPath = "RealtekMP";
	
	/**
	 * The current series and renderer are kept so each new reading replaces the previous curve
	 * instead of adding another one.
	 */
	private XYSeries mCurrentSeries;
    private XYSeriesRenderer mCurrentRenderer;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

    /**
     * Counter for saved image names; reset to 0 each time measuring is switched on.
     */
    private int mFigNum = 0;

	/**
	 * Dispatches on the bundle key present: "result" from ProgressThread, and "mp_query_failed" or
	 * "mp_query_result" from DrawThread.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			String output = msg.getData().getString("result");
			if (output != null) {
				// Both the start and the stop batch post a non-null "result"; only the start batch
				// (toggle on) sets mRun and starts a new poller.
				if (!((ToggleButton) mSettingView.findViewById(R.id.tb_psd_fig_onoff)).isChecked())
					return;
				mRun = true;
				new Thread(new DrawThread(mHandler)).start();
			} else {
				output = msg.getData().getString("mp_query_failed");
				if (output != null) {
					// Reached after DrawThread has failed three polls in a row and has already
					// cleared mRun.
					Toast.makeText(mSettingView.getContext(), R.string.psd_no_data, Toast.LENGTH_LONG).show();
				} else {
					output = msg.getData().getString("mp_query_result");
					if (output != null) {
						try {
							String[] inFFT = output.split(" ");
							List<Double> outFFT = new ArrayList<Double>();
							List<Integer> yValueList = new ArrayList<Integer>();

							// Tokens that are empty, which split gives for repeated spaces, or not
							// pure hex are skipped, so stray text does not stop parsing.
							for (int i = 0; i < inFFT.length; i++) {
								if (inFFT[i].length() == 0) {
									continue;
								}
								if (!inFFT[i].matches("^[0-9A-Fa-f]+$")) {
									continue;
								}

								int temp = Integer.parseInt(inFFT[i], 16);
								// Converts a magnitude to dB as 20·log10; for example, 0x3E8
								// (1000) gives 60.0. Zero maps to 0.0 rather than the negative
								// infinity Math.log(0) would give.
								Double yValue = temp > 0 ? (20.0 * (Math.log(temp) / Math.log(10))) : 0.0;
								outFFT.add(yValue);
								yValueList.add(temp);
							}

							if (mCurrentSeries != null) {
								mDataset.removeSeries(mCurrentSeries);
							}

							XYSeries series = new XYSeries("PSD Data");
							double xOffset = -20.0;
							double xMax = 40.0;
							// Points are added only when the token count equals the selected point
							// count; otherwise an empty series replaces the old one and the chart
							// goes blank. If the entry were 128, xUnit = 40/127 ≈ 0.315, spreading
							// points from -20.0 to +20.0 to match the fixed x axis.
							if (outFFT.size() == Integer.parseInt(ArticleActivity.mPSDPtsList[mPts])) {
								double xUnit = xMax / (outFFT.size() - 1);
								for (int i = 0; i < outFFT.size(); i++) {
									series.add(i * xUnit + xOffset, outFFT.get(i));
								}
							}
							mCurrentSeries = series;
							mDataset.addSeries(mCurrentSeries);

							if (mCurrentRenderer != null) {
								mRenderer.removeSeriesRenderer(mCurrentRenderer);
							}
							XYSeriesRenderer r = new XYSeriesRenderer();
							r.setColor(Color.BLUE);
							r.setPointStyle(PointStyle.POINT);
							r.setFillPoints(true);
							mCurrentRenderer = r;

							mRenderer.addSeriesRenderer(mCurrentRenderer);
                		  	// The title shows the current settings; mBW of 0 shows "20 MHz" and
                		  	// any other value "40 MHz".
                		  	mRenderer.setChartTitle(new StringBuilder()
                		  			.append("Ant: ").append(ArticleActivity.mAntennaList[mAnt])
                					.append(", CH: ").append(mChannel)
                					.append(", BW: ").append(mBW == 0 ? "20 MHz" : "40 MHz")
                					.append(", PTS: ").append(ArticleActivity.mPSDPtsList[mPts])
                					.append(", AVG: ").append(ArticleActivity.mPSDAvgList[mAvg])
                					.append(", ").append(ArticleActivity.mIQPathList[mIQPath])
                					.append(", Corner: ").append(ArticleActivity.mCornerList[mCorner])
                					.toString());
							
							mChartView.repaint();
						} catch (Exception e) {
							// A failure here also stops polling, because DrawThread exits once it
							// sees mRun false.
							Log.e(TAG, e.getMessage(), e);
							mRun = false;
						}
					}
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view must exist first, because startPSD and the init methods pass it to the
		// ArticleActivity checks and look up widgets in it.
		mSettingView = inflater.inflate(R.layout.iso_mon, container, false);
		mPref = getActivity().getSharedPreferences("mp_settings", Context.MODE_PRIVATE);

		setHasOptionsMenu(true);
		// Runs before initRxGainSpinner so that the spinner's saved "psd_rxgain" is the value just
		// read from the hardware.
		startPSD();

		initRxGainSpinner(mSettingView);
		initButtons(mSettingView);
		// Creates mChartView, which mHandler repaints and the save button renders to a bitmap.
		initGraphicalView(mSettingView);

		return mSettingView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.psd_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Does the same as the settings button: stops polling, unchecks the toggle and opens
		// PSDSettingActivity. The method returns true for every item.
		case R.id.psd_setting_menuitem:
			mRun = false;
			ToggleButton psd_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_psd_fig_onoff);
			psd_tb.setChecked(false);

			Intent myIntent = new Intent(getActivity(), PSDSettingActivity.class);
			myIntent.putExtra("type", "IsoMon");
			startActivity(myIntent);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings are reloaded on every resume, so changes made on the settings screen apply to
		// the next measurement; these values override what startPSD stored.
		mAnt = mPref.getInt("psd_ant", 0);
		mBW = mPref.getInt("psd_bandwidth", 0);
		mChannel = mPref.getInt("psd_channel", 0);
		// "psd_channel" stores a list position, and one past the list takes the first channel; the
		// entry text before " - " is parsed, so an entry "N - ..." gives channel N.
		String[] channels = ArticleActivity.getPSDChannelList();
		mChannel = Integer.parseInt(channels[mChannel < channels.length ? mChannel : 0].split(" - ")[0]);
		mPts = mPref.getInt("psd_pts", 0);
		mAvg = mPref.getInt("psd_avg", 0);
		mIQPath = mPref.getInt("psd_iqpath", 0);
		mCorner = mPref.getInt("psd_corner", 0);
		mBtChannel = mPref.getInt("im_bt_channel", 0);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences.Editor editor = mPref.edit();
		// Saves the spinner position so initRxGainSpinner can restore it when the view is next
		// created.
		Spinner rxgain_sp = (Spinner) mSettingView.findViewById(R.id.sp_psd_rxgain);
		int rxgain = rxgain_sp.getSelectedItemPosition();
		editor.putInt("psd_rxgain", rxgain);
		editor.commit();
	}

	@Override
	public void onDestroy() {
		// Clears mRun first so DrawThread exits after its current poll, then sets the register
		// bits back.
		mRun = false;
		stopPSD();
		super.onDestroy();
	}

	private void initRxGainSpinner (View setting_view) {
		for (int i = 0; i < mRxGainList.length; i++) {
			mRxGainList[i] = "0x" + Integer.toHexString(i).toUpperCase();
		}
		Spinner rxgain_sp = (Spinner) setting_view.findViewById(R.id.sp_psd_rxgain);
		ArrayAdapter<String> rxgain_adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, mRxGainList);
		rxgain_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rxgain_sp.setAdapter(rxgain_adapter);
		// Defaults to position 64 (0x40) when no gain has been saved.
		mRxGain = mPref.getInt("psd_rxgain", mRxGainList.length/2);
		rxgain_sp.setSelection(mRxGain);
		rxgain_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				mRxGain = position;

				String ifname = mPref.getString("ifname", "").trim();
				if (ArticleActivity.checkIfName(ifname, mSettingView) && 
					ArticleActivity.checkWiFi(mSettingView)) {
					// The gain register sits 8 bytes apart per antenna: mAnt 0 gives 0xC50, mAnt 1
					// gives 0xC58.
					int offset = 0xC50 + mAnt * 8;
					String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
					String cmd = prefix + "read_reg dw," + Integer.toHexString(offset);
					String output = RtwprivCmdParser.runCmd(cmd);
					long reg_value = processReadRegCmd(output);
					// Read-modify-write of bits 0–6 only: for a register 0x1234 and position 0x20,
					// clearing gives 0x1200 and the OR gives 0x1220, leaving other bits as read. A
					// failed read writes nothing.
					if (reg_value < 0) return;
					reg_value &= ~0x7F;
					reg_value |= mRxGain;
					RtwprivCmdParser.runCmd(prefix + "write_reg dw," + Integer.toHexString(offset) + "," + Long.toHexString(reg_value));
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
	}

	private void initButtons(View setting_view) {
		Button setting_btn = (Button) setting_view.findViewById(R.id.btn_psd_settings);
		setting_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Stops polling and unchecks the toggle before leaving, so measuring is off while
				// settings change.
				mRun = false;
				ToggleButton psd_tb = (ToggleButton) mSettingView.findViewById(R.id.tb_psd_fig_onoff);
				psd_tb.setChecked(false);

				Intent myIntent = new Intent(getActivity(), PSDSettingActivity.class);
				myIntent.putExtra("type", "IsoMon");
				startActivity(myIntent);
			}
		});

		final ToggleButton psd_tb = (ToggleButton) setting_view.findViewById(R.id.tb_psd_fig_onoff);
		psd_tb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Button setting_btn = (Button) mSettingView.findViewById(R.id.btn_psd_settings);

				// By the time onClick runs, isChecked already shows the new state, so false means
				// the user has just switched measuring off.
				if (! psd_tb.isChecked()) {
					mRun = false;
					setting_btn.setEnabled(true);
					String ifname = mPref.getString("ifname", "").trim();
					if (ArticleActivity.checkIfName(ifname, mSettingView) && 
						ArticleActivity.checkWiFi(mSettingView)) {
						String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
						mExecCmdList.clear();
						String cmd = prefix + "mp_setbt testctrl,00";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt getgen,01";
						mExecCmdList.add(cmd);
						
						// Runs the two stop commands on ProgressThread; the settings button is
						// enabled again only in this branch.
						StartProcessing();
					}
				} else {
					String ifname = mPref.getString("ifname", "").trim();
					if (!ArticleActivity.checkIfName(ifname, mSettingView)) {
						// Undoes the user's switch when the interface name check fails, so the
						// toggle stays off.
						psd_tb.setChecked(psd_tb.isChecked() ? false : true);
						return;
					}

					// The commands below are run one after another in this exact order by
					// ProgressThread; bandwidth and channel are set last.
					if (ArticleActivity.checkWiFi(mSettingView)) {
						String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
						mExecCmdList.clear();
						String cmd = new String(prefix + "write 2,948,0000");
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt dlfw";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt getgen,00003f000000";
						mExecCmdList.add(cmd);
						// Pads the channel to two hex digits: 5 becomes "05" and 39 becomes "27".
						// Values above 0xFF give three digits and are not cut.
						StringBuilder sb = new StringBuilder(Integer.toHexString(mBtChannel));
						if (sb.length() < 2) {
							sb.insert(0, '0');
						}
						String hex = sb.toString();
						cmd = prefix + "mp_setbt setgen,00003f000000" + hex + "000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt getgen,00012e000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt setgen,00012e000000000f0000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt getgen,00012c000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt setgen,00012c00000000c00000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt getgen,00012e000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt setgen,00012e00000008000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt getgen,00013c000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt setgen,00013c00000000100000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt testmode,00";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt setgen,00010000000002000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt getgen,00013e000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt setgen,00013e00000010000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt getgen,00013e000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt setgen,00013e00000000000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt setgen,00010000000000000000";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt trxparam," + hex + "00000000010108e81fffff0300ff338b9e00000007";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt testctrl,03";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_setbt getgen,01";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_bandwidth 40M=" + mBW + ",shortGI=0";
						mExecCmdList.add(cmd);
						cmd = prefix + "mp_channel " + mChannel;
						mExecCmdList.add(cmd);

						// Disabled while measuring so settings cannot change under a running poll.
						setting_btn.setEnabled(false);
						
						// File numbering restarts, so the next save writes psd_1.png again,
						// replacing any earlier file of that name.
						mFigNum = 0;
						StartProcessing();
					}else {
						psd_tb.setChecked(psd_tb.isChecked() ? false : true);
						return;
					}
				}
			}
		});

		mDirPath = Environment.getExternalStorageDirectory().toString() + "/" + mDirPath;
		Button save_btn = (Button) setting_view.findViewById(R.id.btn_save);
		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press saves to a new numbered name, psd_1.png, psd_2.png and so on, within
				// one measuring session.
				mFigNum++;
				mFileName = "psd_" + mFigNum + ".png";
				boolean sdCard_save = true;
				
				//Save to external storage directory
				if (isExternalStorageAvailable() == false || isExternalStorageReadOnly() == true) {
					sdCard_save = false;
				} else {					
					File dir = new File(mDirPath);
			    	dir.mkdir();
			    }
				
				File ext_file = null;
				if (sdCard_save) {
					ext_file = new File(mDirPath, mFileName);
					try (OutputStream outStream = new FileOutputStream(ext_file)) {
			            // Renders the chart as it is now, including a blank chart if the last
			            // reading had the wrong point count.
			            Bitmap bm = mChartView.toBitmap();
			            bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			            outStream.flush();
			            Toast.makeText(mSettingView.getContext(), "Save to \"" + mDirPath + "/" + mFileName +"\"", Toast.LENGTH_LONG).show();
			        } catch (FileNotFoundException e) {
			        	e.printStackTrace();
			        	Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
			        } catch (IOException e) {
			        	e.printStackTrace();
			        	Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
			        }
				}
				
				//Save to internal storage directory
				File int_file = new File(mSettingView.getContext().getFilesDir(), mFileName);
				try (OutputStream outStream = new FileOutputStream(int_file)) {
		            Bitmap bm = mChartView.toBitmap();
		            bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
		            outStream.flush();
		            Toast.makeText(mSettingView.getContext(), "Save to \""+ mSettingView.getContext().getFilesDir() + "/" + mFileName+"\"", Toast.LENGTH_LONG).show();
		        } catch (FileNotFoundException e) {
		        	e.printStackTrace();
		        	Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        	Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
		        }
			}
		});
	}

	/* Checks if external storage is mounted read-only */
	private static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is mounted for read and write */
	private static boolean isExternalStorageAvailable() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}

	/**
	 * The fixed x range -20 to 20 matches the mapping in mHandler; the y range 0 to 80 dB means
	 * magnitudes above 10000 (80 dB) go off the top, for example 0xFFFF ≈ 96.3 dB.
	 */
	private void initGraphicalView(View setting_view) {
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(15);
		mRenderer.setMargins(new int[] { 0, 20, 0, 20 });
		mRenderer.setPointSize(10);
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setChartTitle("PSD Dist.");
		mRenderer.setXTitle("Bandwidth");
		mRenderer.setYTitle("");
		mRenderer.setXAxisMin(-20);
		mRenderer.setXAxisMax(20);
		mRenderer.setYAxisMin(0);
		mRenderer.setYAxisMax(80);
		
		// The view keeps mDataset and mRenderer, so mHandler only has to change them and call
		// repaint.
		mChartView = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);

		LinearLayout layout = (LinearLayout) setting_view.findViewById(R.id.chart);
		layout.addView(mChartView);
	}

	/**
	 * Does nothing unless the interface name and Wi-Fi checks pass, in which case fields keep
	 * their defaults and no preferences are written. It stops at a failed register read, so no
	 * register is written from it.
	 */
	private void startPSD() {
		String ifname = mPref.getString("ifname", "").trim();
		if (ArticleActivity.checkIfName(ifname, mSettingView) && 
			ArticleActivity.checkWiFi(mSettingView)) {
			String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
			String cmd = prefix + "read_reg dw,C70";
			String output = RtwprivCmdParser.runCmd(cmd);
			long reg_value = processReadRegCmd(output);
			if (reg_value < 0) return;
			// Clears bit 0 of 0xC70, then bit 20 of 0xC7C and bit 24 of 0x800; stopPSD sets the
			// same three bits again.
			reg_value &= ~0x1;
			RtwprivCmdParser.runCmd(prefix + "write_reg dw,C70," + Long.toHexString(reg_value));
			
			cmd = prefix + "read_reg dw,C7C";	
			output = RtwprivCmdParser.runCmd(cmd);
			reg_value = processReadRegCmd(output);
			if (reg_value < 0) return;
			reg_value &= ~0x100000;
			RtwprivCmdParser.runCmd(prefix + "write_reg dw,C7C," + Long.toHexString(reg_value));
			
			cmd = prefix + "read_reg dw,800";
			output = RtwprivCmdParser.runCmd(cmd);
			reg_value = processReadRegCmd(output);
			if (reg_value < 0) return;
			reg_value &= ~0x01000000;
			RtwprivCmdParser.runCmd(prefix + "write_reg dw,800," + Long.toHexString(reg_value));
			
			cmd = prefix + "read_reg dw,804";
			output = RtwprivCmdParser.runCmd(cmd);
			reg_value = processReadRegCmd(output);
			if (reg_value < 0) return;
			// The antenna is bits 4–5 of 0x804, for example 0x23 gives (0x20)>>4 = 2. It must be
			// read first, because the RF read and the gain offset below depend on it.
			mAnt = (int) ((reg_value & 0x30) >> 4);
						
			cmd = prefix + "read_rf " + mAnt + ",00";
			output = RtwprivCmdParser.runCmd(cmd);
			reg_value = processReadRegCmd(output);
			if (reg_value < 0) return;
			// Corner is bit 13 of RF register 0 on the path chosen by mAnt.
			mCorner = (int) ((reg_value & 0x2000) >> 13);
			
			int offset = 0xC50 + mAnt * 8;
			cmd = prefix + "read_reg dw," + Integer.toHexString(offset);
			output = RtwprivCmdParser.runCmd(cmd);
			reg_value = processReadRegCmd(output);
			if (reg_value < 0) return;
			mRxGain = (int) (reg_value & 0x7F);
			
			cmd = prefix + "read_reg dw,808";
			output = RtwprivCmdParser.runCmd(cmd);
			reg_value = processReadRegCmd(output);
			if (reg_value < 0) return;
			// Three 2-bit fields of 0x808: bits 10–11, 12–13 and 14–15. For 0x5400, each gives 1.
			mIQPath = (int) ((reg_value & 0xC00) >> 10);
			mAvg = (int) ((reg_value & 0x3000) >> 12);
			mPts = (int) ((reg_value & 0xC000) >> 14);

			// Stored so onResume and the gain spinner start from the values read from the
			// hardware; bandwidth and channel are not read here.
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt("psd_ant", mAnt);
			editor.putInt("psd_corner", mCorner);
			editor.putInt("psd_rxgain", mRxGain);
			editor.putInt("psd_iqpath", mIQPath);
			editor.putInt("psd_avg", mAvg);
			editor.putInt("psd_pts", mPts);
			editor.commit();
		}
	}

	// A failed register read (-1) leaves that register as it is.
	private void stopPSD() {
		String ifname = mPref.getString("ifname", "").trim();
		if (ArticleActivity.checkIfName(ifname, mSettingView) && 
			ArticleActivity.checkWiFi(mSettingView)) {
			String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
			String cmd = prefix + "read_reg dw,C70";
			String output = RtwprivCmdParser.runCmd(cmd);
			long reg_value = processReadRegCmd(output);
			reg_value |= 0x1;
			if (reg_value >= 0) RtwprivCmdParser.runCmd(prefix + "write_reg dw,C70," + Long.toHexString(reg_value));
			
			cmd = prefix + "read_reg dw,C7C";	
			output = RtwprivCmdParser.runCmd(cmd);
			reg_value = processReadRegCmd(output);
			reg_value |= 0x100000;
			if (reg_value >= 0) RtwprivCmdParser.runCmd(prefix + "write_reg dw,C7C," + Long.toHexString(reg_value));
			
			cmd = prefix + "read_reg dw,800";
			output = RtwprivCmdParser.runCmd(cmd);
			reg_value = processReadRegCmd(output);
			reg_value |= 0x01000000;
			if (reg_value >= 0) RtwprivCmdParser.runCmd(prefix + "write_reg dw,800," + Long.toHexString(reg_value));
			
			cmd = prefix + "read_reg dw,808";
			output = RtwprivCmdParser.runCmd(cmd);
			reg_value = processReadRegCmd(output);
			// Also clears bit 22 of 0x808, which startPSD never sets.
			reg_value &= ~0x400000;
			if (reg_value >= 0) RtwprivCmdParser.runCmd(prefix + "write_reg dw,808," + Long.toHexString(reg_value));
		}
	}

	/**
	 * Takes the text after "read_reg:" (9 chars) or, failing that, "read_rf:" (8 chars), reads
	 * each space-separated token as decimal, writes it as two-digit hex and joins the results.
	 * "read_reg: 1 35" gives "01"+"23" = 0x123 = 291. A missing marker, an empty token from
	 * repeated spaces, a non-number, or a joined value too large for a signed long all give -1,
	 * which no register holds.
	 */
	public static long processReadRegCmd(String output) {
		long result = -1;
		try {
			String valueStr = "";
			int start_reg = output.indexOf("read_reg:");
			int start_rf  = output.indexOf("read_rf:");
			
			if ((start_reg != -1) || (start_rf != -1)){
				int start;
				if (start_reg != -1)
					start = start_reg + 9;
				else
					start = start_rf + 8;
				
				String[] regValues = output.substring(start).trim().split(" ");
				
				for (int j = 0; j < regValues.length; j++) {
					int value = Integer.parseInt(regValues[j]);
					String hex = Integer.toHexString(value).toUpperCase();
					if (hex.length() == 1) {
						hex = "0" + hex;
					}
					valueStr += hex;
				}
				result = Long.parseLong(valueStr, 16);
			}
		} catch (NumberFormatException e) {	
			Log.e(TAG, "NumberFormatException!!!");
		}
		return result;
	}

	/**
	 * Any earlier dialog is dismissed first; the new one cannot be cancelled and stays until
	 * ProgressThread's finally block dismisses it.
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

	private class ProgressThread implements Runnable {
        Handler mHdlr;

        ProgressThread(Handler h) {
            mHdlr = h;
        }

        public void run() {
        	synchronized (this) {
	        	try {
	    			String output = "";
	        		long elapsedTime;
	        		long startTime = SystemClock.uptimeMillis();

	        		// Run the queued commands
	        		for (int i = 0; i < mExecCmdList.size(); i++) {
	        			// Outputs are joined without separators; only whether the result is
	        			// non-null matters to mHandler.
	        			output += RtwprivCmdParser.runCmd(mExecCmdList.get(i));
	        		}
	
	        		// sleep to keep progress dialog show "processing" for a while
	        		elapsedTime = SystemClock.uptimeMillis() - startTime;
	        		// If the time since the start is below 1000 ms, sleeps for the rest of it
	        		// before posting.
	        		if (elapsedTime < 1000) {
	        			try {
	        				Thread.sleep(1000 - elapsedTime);
	        			} catch (InterruptedException e) {
	        				e.printStackTrace();
	        			}
	        		}

					Message msg = mHdlr.obtainMessage();
					Bundle b = new Bundle();
					b.putString("result", output);
					msg.setData(b);
					mHdlr.sendMessage(msg);
	        	} catch (Exception e) {
	    			e.printStackTrace();
	        	} finally {
	        		// Runs even when a command throws, so the dialog never stays open; in that
	        		// case no "result" is posted and polling does not start.
	        		mPgrsDialog.dismiss();
	        	}
        	}
        }
	}

	private class DrawThread implements Runnable {
		Handler mHdlr;

		DrawThread(Handler h) {
			mHdlr = h;
		}

		public void run() {
		    synchronized (this) {
				int failNum = 0;

				String ifname = mPref.getString("ifname", "").trim();
				// If the name check fails the thread ends at once without posting anything.
				if (ArticleActivity.checkIfName(ifname, mSettingView)) {
					ArrayList<String> outList = new ArrayList<String>();
					String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " mp_psd";

					while (true) {
						try {
							// The number of reads depends on mPts: index 0 or unknown reads bins
							// 64–192; 1 reads 128–384; 2 reads 256–768 in two calls; 3 reads
							// 512–1536 in four calls. Outputs are kept in request order.
							switch (mPts) {
								case 1:
									outList.add(RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=128,stop=384"));
									break;
								case 2:
									outList.add(RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=256,stop=512"));
									outList.add(RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=512,stop=768"));
									break;
								case 3:
									outList.add(RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=512,stop=768"));
									outList.add(RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=768,stop=1024"));
									outList.add(RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=1024,stop=1280"));
									outList.add(RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=1280,stop=1536"));
									break;
								case 0:
								default:
									outList.add(RtwprivCmdParser.runCmd(prefix + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=64,stop=192"));
									break;
						}

						String result = "";
						for (int i = 0; i < outList.size(); i++) {
							String output = outList.get(i);
							// indexOf gives -1 when "mp_psd:" is missing, so start becomes 6;
							// start <= 6 therefore means the marker was absent, and the rest of
							// the batch is skipped.
							int start = output.indexOf("mp_psd:") + 7;
							if (start <= 6 || start > output.length()) {
								failNum++;
								break;
							} else {
								result += output.substring(start, output.length());
								// Reset by every output that parses, so failNum counts failed
								// polls in a row; one or two failures post nothing and the poll is
								// simply retried.
								failNum = 0;
							}
						}

						if (failNum == 0) {
							// Newlines become spaces so mHandler's split(" ") also separates
							// values that were on different lines.
							result = result.replace('\n', ' ');
							Message msg = mHdlr.obtainMessage();
							Bundle b = new Bundle();
							b.putString("mp_query_result", result);
							msg.setData(b);
							mHdlr.sendMessage(msg);
						} else if (failNum >= 3) {
							Message msg = mHdlr.obtainMessage();
							Bundle b = new Bundle();
							b.putString("mp_query_failed", "failed");
							msg.setData(b);
							mHdlr.sendMessage(msg);
							mRun = false;
						}

						// Polls about twice a second; any exception is printed and the loop goes
						// on.
						Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}

						outList.clear();
						// Stopping takes effect only here, so a stop request can wait up to one
						// full poll plus the 500 ms pause.
						if (mRun == false) {
							break;
						}
					}
				}
			}
		}
	}
}
