/*
 * Runs a power-spectral-density capture screen. It sets radio registers through RtwprivCmdParser
 * command strings, polls the driver for PSD samples in a background loop, and plots them as a dB
 * line chart. On creation, startPSD changes register bits and saves the read-back capture fields
 * to shared preferences; onResume reloads them, and onDestroy calls stopPSD to apply the opposite
 * bit changes. Turning the toggle on queues bandwidth and channel commands, which ProgressThread
 * runs before posting to mHandler; mHandler then sets mRun and starts DrawThread, which posts
 * sample text back until mRun is cleared. mRun is the shared stop signal, written by the UI and
 * read by the draw loop.
 */
package com.tordalia.mptool;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GetPSDFragment extends Fragment {
	public final static String TAG="GetPSDFragment";
	private int mFigNum=0;
	private ProgressDialog mPgrsDialog =null;
	/**
	 * Commands queued by the toggle and run in list order by ProgressThread; the list is cleared
	 * before each start so earlier commands are not repeated.
	 */
	private ArrayList<String> mExecCmdList=new ArrayList<String>();
	private SharedPreferences mPref;
	private View mSettingView;
	/**
	 * Stop signal for DrawThread. The handler sets it when setup commands finish. The toggle,
	 * settings button, menu item, onDestroy, a parse failure and a third failed poll clear it. The
	 * loop only checks it at the end of a round, so one more round can run after it is cleared.
	 */
	private volatile boolean mRun=false;
	/**
	 * 128 spinner labels, one for each value of the 7-bit gain field, so every index 0..127 fits
	 * the low bits the gain is written into.
	 */
	private String[] mRxGainList = new String[128];
	/**
	 * mRxGain is the 7-bit gain, mRfGain is bits 5..12 of RF register 00, and mCorner is its bit
	 * 13; mAnt picks the register set and stays 0 until onResume first reads it.
	 */
	private int mRxGain=0, mRfGain=0, mCorner=0, mAnt=0;
	private String mFileName="psd.png";
	private String mDirPath="RealtekMP";
	/**
	 * mChannel holds the channel number, not the list index stored in preferences; mPts, mAvg and
	 * mIQPath are 2-bit fields (0..3) used as indexes into ArticleActivity's label lists.
	 */
	private int mChannel, mBW, mPts, mAvg, mIQPath;
	private GraphicalView mChartView;
	/**
	 * The single series and renderer now in the chart, kept so the next sample set can remove them
	 * before adding its own.
	 */
	private XYSeries mCurrentSeries;
	private XYSeriesRenderer mCurrentRenderer;
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSettingView=inflater.inflate(R.layout.psd,container, false);
		mPref=getActivity().getSharedPreferences("mp_settings",
				getActivity().MODE_PRIVATE);
		
		setHasOptionsMenu(true);
		
		// This must run before the spinner is built: startPSD stores the hardware gain under
		// psd_rxgain, which initRxGainSpinner then reads as its first selection. mSettingView must
		// already be set, because the checks take it.
		startPSD();
		
		initRxGainSpinner(mSettingView);
		initButtons(mSettingView);
		initGraphicalView(mSettingView);
		
		return mSettingView;
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.psd_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.psd_setting_menuitem:
			// Clearing mRun ends DrawThread after its current round, and unchecking the toggle
			// keeps the button in step with that stopped state.
			mRun=false;
			ToggleButton psd_tb=(ToggleButton)mSettingView.findViewById(R.id.tb_psd_fig_onoff);
			psd_tb.setChecked(false);
			
			Intent myIntent = new Intent(getActivity(),PSDSettingActivity.class);
			myIntent.putExtra("type", "PSD");
			startActivity(myIntent);
			break;
		}
		
		// Returns true for every item, including ones this switch does not handle.
		return true;
	}
	@Override
	public void onResume(){
		
		super.onResume();
		// Reloads the capture settings every time the fragment comes back, so values saved to
		// mp_settings while another activity was in front take effect.
		mAnt=mPref.getInt("psd_ant",0);
		mBW=mPref.getInt("psd_bandwidth", 0);
		mChannel=mPref.getInt("psd_channel", 0);
		// psd_channel holds an index into the channel list; one past the list (saved for an IC
		// with more channels) takes the first channel. The text before the first " - " of that
		// entry is parsed, so an entry shaped "N - text" gives channel N. A non-numeric prefix
		// throws here.
		String[] channels=ArticleActivity.getPSDChannelList();
		mChannel=Integer.parseInt(channels[mChannel < channels.length ? mChannel : 0].split(" - ")[0]);
		mPts=mPref.getInt("psd_pts",0);
		mAvg=mPref.getInt("psd_avg",0);
		mIQPath=mPref.getInt("psd_iqpath",0);
		mCorner=mPref.getInt("psd_corner",0);
	}
	
	public void onPause(){
		super.onPause();
		// Only the spinner position is saved here, under the same key that initRxGainSpinner reads
		// back.
		SharedPreferences.Editor editor=mPref.edit();
		Spinner rxgain_sp=(Spinner)mSettingView.findViewById(R.id.sp_psd_rxgain);
		int rxgain=rxgain_sp.getSelectedItemPosition();
		editor.putInt("psd_rxgain", rxgain);
		
		editor.commit();
	}
	
	public void onDestroy(){
		// mRun is cleared before the registers are restored, so the draw loop stops issuing
		// capture commands.
		mRun=false;
		stopPSD();
		
		super.onDestroy();
	}
	
	private void initRxGainSpinner(View setting_view){
		// Labels are uppercase hex with no padding: index 10 gives "0xA" and index 127 gives
		// "0x7F".
		for(int i=0;i<mRxGainList.length;i++)
			mRxGainList[i]="0x"+Integer.toHexString(i).toUpperCase();
		
		Spinner rxgain_sp=(Spinner)setting_view.findViewById(R.id.sp_psd_rxgain);
		ArrayAdapter<String> rxgain_adapter=new ArrayAdapter<String>(getActivity().getBaseContext(),
				android.R.layout.simple_spinner_item, mRxGainList);
		rxgain_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rxgain_sp.setAdapter(rxgain_adapter);
		
		// The default of 64 (length/2) is used only when psd_rxgain was never stored.
		mRxGain=mPref.getInt("psd_rxgain", mRxGainList.length/2);
		rxgain_sp.setSelection(mRxGain);
		rxgain_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Each selection writes the gain straight to hardware by read-modify-write, so
				// only the targeted bits change.
				mRxGain=position;
				
				String ifname=mPref.getString("ifname","").trim();
				if(ArticleActivity.checkIfName(ifname, mSettingView)){
					if(ArticleActivity.checkWiFi(mSettingView)){
						String cmd="";
						String output="";
						long reg_value=0;
						long mask=0;
						String reg="";
						
						String prefix=RtwprivCmdParser.CMD_NAME+" "+ifname+" ";
						
						// On this path the steps run in order: the mAnt bits in 88C are cleared,
						// the gain is written, then the same bits are set again. Only mAnt 0 and 1
						// are handled here.
						if(ArticleActivity.isSupportAC()==false){
							//cck block disable
							switch(mAnt){
							case 0:
								// The int literal sign-extends to a long with its upper 32 bits
								// set, so the AND clears only bits 20..21 (ant 0) or 22..23 (ant
								// 1).
								mask=0xffcfffff;
								break;
							case 1:
								mask=0xff3fffff;
								break;
							}
							cmd=prefix+"read_reg dw,88C";
							output=RtwprivCmdParser.runCmd(cmd);
							reg_value=processReadRegCmd(output);
							reg_value &= mask;
							RtwprivCmdParser.runCmd(prefix+"write_reg dw,88C,"+Long.toHexString(reg_value));
							
							switch(mAnt){
							case 0:
								reg="C50";
								break;
							case 1:
								reg="C58";
								break;
							}
							cmd=prefix+"read_reg dw,"+reg;
							output=RtwprivCmdParser.runCmd(cmd);
							reg_value=processReadRegCmd(output);
							// Example: reading 0x12345680 with gain 0x20 gives 0x12345680 & ~0x7F
							// = 0x12345680, then | 0x20 = 0x123456A0. The written text is
							// lowercase hex with no prefix.
							reg_value &=~0x7f;
							reg_value |=mRxGain;
							RtwprivCmdParser.runCmd(prefix+"write_reg dw,"+reg+","+
									Long.toHexString(reg_value));
							
							//cck block en
							switch(mAnt){
							case 0:
								mask=0x300000;
								break;
							case 1:
								mask=0xC00000;
								break;
							}
							cmd=prefix+"read_reg dw,88C";
							output=RtwprivCmdParser.runCmd(cmd);
							reg_value=processReadRegCmd(output);
							// Sets back exactly the two bits cleared above: 0x300000 is bits
							// 20..21 and 0xC00000 is bits 22..23.
							reg_value |=mask;
							RtwprivCmdParser.runCmd(prefix+"write_reg dw,88C,"+Long.toHexString(reg_value));
						}else{
							//cck
							switch(mAnt){
							case 0:
								reg="C00";
								break;
							case 1:
								reg="E00";
								break;
							case 2:
								reg="1800";
								break;
							case 3:
								reg="1A00";
								break;
							}
							// This path handles four antennas through the pairs C00/C50, E00/E50,
							// 1800/1850 and 1A00/1A50. The low two bits of the first register are
							// set before the gain write and cleared after it, the opposite bit
							// sense from the non-AC path.
							cmd=prefix+"read_reg dw,"+reg;
							output=RtwprivCmdParser.runCmd(cmd);
							reg_value=processReadRegCmd(output);
							reg_value |=0x3;
							RtwprivCmdParser.runCmd(prefix+"write_reg dw,"+reg+","+
									Long.toHexString(reg_value));
							//backoff gain
							switch(mAnt){
							case 0:
								reg="C50";
								break;
							case 1:
								reg="E50";
								break;
							case 2:
								reg="1850";
								break;
							case 3:
								reg="1A50";
								break;
							}
							cmd=prefix+"read_reg dw,"+reg;
							output=RtwprivCmdParser.runCmd(cmd);
							reg_value=processReadRegCmd(output);
							reg_value &=~0x7f;
							reg_value |=mRxGain;
							RtwprivCmdParser.runCmd(prefix+"write_reg dw,"+reg+","+
									Long.toHexString(reg_value));
							//cck en
							switch(mAnt){
							case 0:
								reg="C00";
								break;
							case 1:
								reg="E00";
								break;
							case 2:
								reg="1800";
								break;
							case 3:
								reg="1A00";
								break;
							}
							cmd=prefix+"read_reg dw,"+reg;
							output=RtwprivCmdParser.runCmd(cmd);
							reg_value=processReadRegCmd(output);
							reg_value &=~0x3;
							RtwprivCmdParser.runCmd(prefix+"write_reg dw,"+reg+","+
									Long.toHexString(reg_value));
						}
						
						// The RF gain is bits 5..12 of RF register 00 for the current antenna. A
						// read of 0x3FE0 gives (0x1FE0 & 0x3FE0) >> 5 = 0xFF. The value is only
						// recorded here, not written back.
						cmd=prefix+"read_rf "+mAnt+",00";
						output=RtwprivCmdParser.runCmd(cmd);
						reg_value=processReadRegCmd(output);
						mRfGain=(int)((0x1fe0L & reg_value) >> 5);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				
			}
		});
	}
	private void initButtons(View setting_view){
		Button setting_btn=(Button)setting_view.findViewById(R.id.btn_psd_settings);
		setting_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does the same as the settings menu item: stops sampling, unchecks the toggle,
				// then opens the settings screen.
				mRun=false;
				ToggleButton psd_tb=(ToggleButton)mSettingView.findViewById(R.id.tb_psd_fig_onoff);
				psd_tb.setChecked(false);
				
				Intent myIntent = new Intent(getActivity(),PSDSettingActivity.class);
				myIntent.putExtra("type", "PSD");
				startActivity(myIntent);
			}
		});
		final ToggleButton psd_tb=(ToggleButton)setting_view.findViewById(R.id.tb_psd_fig_onoff);
		psd_tb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button setting_btn=(Button)mSettingView.findViewById(R.id.btn_psd_settings);
				// ToggleButton flips its checked state before onClick runs, so unchecked here
				// means the user just turned sampling off.
				if(psd_tb.isChecked()==false){
					mRun=false;
					setting_btn.setEnabled(true);
				}else{
					String ifname=mPref.getString("ifname","").trim();
					// If the interface or Wi-Fi check fails, the toggle is flipped back; because
					// it is checked on this branch, that unchecks it.
					if(ArticleActivity.checkIfName(ifname,mSettingView)){
						if(ArticleActivity.checkWiFi(mSettingView)){
							String prefix=RtwprivCmdParser.CMD_NAME+" "+ifname+" ";
							mExecCmdList.clear();
							//sync with other two settings
							String cmd=prefix+"mp_bandwidth 40M="+mBW+",shortGI=0";
							mExecCmdList.add(cmd);
							cmd=new String(prefix+"mp_channel "+mChannel);
							mExecCmdList.add(cmd);
							// The settings button stays disabled while sampling; only turning the
							// toggle off enables it again.
							setting_btn.setEnabled(false);
							mFigNum=0;
							StartProcessing();
						}else
							psd_tb.setChecked(psd_tb.isChecked()?false:true);
					}else
						psd_tb.setChecked(psd_tb.isChecked()?false:true);
				}
			}
		});
		
		
		mDirPath = Environment.getExternalStorageDirectory().toString() + "/" + mDirPath;
		
		Button save_btn=(Button)setting_view.findViewById(R.id.btn_save);
		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
				StringBuilder output = new StringBuilder("\n"); 
				
				// getRange with 0 extra points returns the samples whose x lies in the chart's
				// -40..40 window, in ascending x. If nothing has been drawn, mCurrentSeries is
				// null, and the catch below reports that throw as a toast.
				SortedMap<Double,Double> map = mCurrentSeries.getRange(XAXIS_MIN, XAXIS_MAX, 0);
				Set<Map.Entry<Double,Double>> entries = map.entrySet();
				Iterator<Map.Entry<Double, Double>> iterator = entries.iterator();
				while (iterator.hasNext()) {
					Map.Entry<Double, Double> xy = iterator.next();
					double x = xy.getKey();
					double y = xy.getValue();
					// Each line looks like "-40.0000 MHz: 40.0000 dB".
					output.append(String.format("%.4f", x) + " MHz: " + String.format("%.4f", y) + " dB\n");
				}
				
				//Save the file
				File f;
				// Written to the app's private files directory; the stream truncates any earlier
				// psd.txt, so each save replaces the last one.
				f = new File(mSettingView.getContext().getFilesDir(), "psd.txt");
				try (FileOutputStream s = new FileOutputStream(f)) {
					s.write(output.toString().getBytes());
					s.flush();
				}
				
				Toast.makeText(mSettingView.getContext(), "PSD data is saved!", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
					Toast.makeText(mSettingView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
			}
		});
	}
	
	/**
	 * True only for the read-only mounted state; every other state, including unmounted, gives
	 * false.
	 */
	private static boolean isExternalStorageReadOnly() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}

	/**
	 * True only when external storage is in the writable MEDIA_MOUNTED state.
	 */
	private static boolean isExternalStorageAvailable() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}
	
	private void initGraphicalView(View setting_view){
		
		// Axis limits are fixed here at x -40..40 and y 0..80, and panning is off, so the view
		// stays on the window that the handler's x values are built to span.
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(15);
		
		int[] margin = {0, 20, 0, 20};
		mRenderer.setMargins(margin);
		mRenderer.setPointSize(10);
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setPanEnabled(false, false);
		
		mRenderer.setChartTitle("PSD Dist."); 
		mRenderer.setXTitle("Bandwidth"); 
		mRenderer.setYTitle(""); 
		mRenderer.setXAxisMin(XAXIS_MIN);
		mRenderer.setXAxisMax(XAXIS_MAX);
		mRenderer.setYAxisMin(YAXIS_MIN);
		mRenderer.setYAxisMax(YAXIS_MAX);
		mRenderer.setClickEnabled(true);
		mRenderer.setSelectableBuffer(10);
		
		mChartView = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);
		mChartView.setOnClickListener(new View.OnClickListener(){
		  public void onClick(View v){
		    SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
		    
		    // getCurrentSeriesAndPoint returns null when a click lands on no point within the
		    // selectable buffer, so clicks on empty chart space show nothing.
		    if (seriesSelection != null) {
		    	 Toast.makeText(mSettingView.getContext(), String.format( "%.4f", seriesSelection.getXValue()) + " MHz\n" + String.format("%.4f", seriesSelection.getValue()) + " dB", Toast.LENGTH_LONG).show();
		    	        
		    }
		  }
		});
		
		LinearLayout layout = (LinearLayout) setting_view.findViewById(R.id.chart);
		layout.addView(mChartView);
	}
	
	/**
	 * Chart window: x in MHz around the centre and y in dB. The save button reads samples inside
	 * the same x window.
	 */
	private static final double XAXIS_MIN = -40.0;
	private static final double XAXIS_MAX = 40.0;
	private static final double YAXIS_MIN = 0;
	private static final double YAXIS_MAX = 80;
	private void startPSD(){
		// Dispatches on whether the chip is flagged as AC; the two branches use different register
		// sets.
		if(ArticleActivity.isSupportAC()==false)
			startPSDNoAC();
		else
			startPSDAC();
	}
	/**
	 * Prepares a non-AC chip for capture and reads back its current capture fields. Every change
	 * is read-modify-write, so unrelated bits survive. Nothing happens if the interface or Wi-Fi
	 * check fails.
	 */
	private void startPSDNoAC(){
		String cmd="";
		String output="";
		long reg_value;
		long mask;
		String reg="";
		
		String ifname=mPref.getString("ifname","").trim();
		if(ArticleActivity.checkIfName(ifname, mSettingView)){
			if(ArticleActivity.checkWiFi(mSettingView)){
				String prefix=RtwprivCmdParser.CMD_NAME+" "+ifname+" ";
				
				//cck block en
				if(ArticleActivity.mRfType==0)
					mask=0x300000L;
				else
					mask=0xF00000L;
				// mRfType 0 sets bits 20..21 of 88C; any other value sets bits 20..23.
				cmd=prefix+"read_reg dw,88C";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				reg_value |=mask;
				RtwprivCmdParser.runCmd(prefix+"write_reg dw,88C,"+Long.toHexString(reg_value));
				//hold cck trx
				cmd=prefix+"read_reg dw,800";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				// Clears bit 24 of 800; stopPSDNoAC sets it again.
				reg_value &=~0x1000000L;
				RtwprivCmdParser.runCmd(prefix+"write_reg dw,800,"+Long.toHexString(reg_value));
				//ant
				RtwprivCmdParser.runCmd(prefix+"mp_ant_rx a");
				//read psd settings
				cmd=prefix+"read_reg dw,808";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				// Bits 10..15 of 808 hold three 2-bit fields. Example: 0x5400 gives IQ path (0x400
				// >> 10) = 1, avg (0x1000 >> 12) = 1 and pts (0x4000 >> 14) = 1.
				mIQPath=(int)((0xC00L & reg_value) >> 10);
				mAvg=(int)((0x3000L & reg_value) >> 12);
				mPts=(int)((0xC000L & reg_value) >> 14);
				//read backoff gain
				switch(mAnt){
				case 0:
					reg="C50";
					break;
				case 1:
					reg="C58";
					break;
				}
				cmd=prefix+"read_reg dw,"+reg;
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				// The backoff gain is the low 7 bits, the same field the spinner writes, so the
				// spinner opens on the hardware's current value.
				mRxGain=(int)(0x7fL & reg_value);
				//read rf setting and gain
				cmd=prefix+"read_rf "+mAnt+",00";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				mCorner=(int)((0x2000L & reg_value) >> 13);
				mRfGain=(int)((0x1fe0L & reg_value) >> 5);
				
				//write shared preferences
				SharedPreferences.Editor editor=mPref.edit();
				// Saving here lets onResume reload exactly what was read; psd_ant is stored as the
				// current mAnt, which is 0 on first creation.
				editor.putInt("psd_ant", mAnt);
				editor.putInt("psd_corner", mCorner);
				editor.putInt("psd_rxgain", mRxGain);
				editor.putInt("psd_iqpath", mIQPath);
				editor.putInt("psd_avg",  mAvg);
				editor.putInt("psd_pts", mPts);
				editor.commit();
			}
		}
	}
	/**
	 * The AC counterpart of startPSDNoAC: it uses different registers but reads back the same
	 * fields and saves the same preference keys.
	 */
	private void startPSDAC(){
		String cmd="";
		String output="";
		long reg_value;
		String reg="";
		
		String ifname=mPref.getString("ifname","").trim();
		if(ArticleActivity.checkIfName(ifname, mSettingView)){
			if(ArticleActivity.checkWiFi(mSettingView)){
				String prefix=RtwprivCmdParser.CMD_NAME+" "+ifname+" ";
				
				//cck block en
				if(ArticleActivity.mRfType>=0){
					// The thresholds add up: mRfType 0 touches only C00, 1 adds E00, 2 adds 1800,
					// and 3 or more touches all four; a negative mRfType touches none.
					cmd=prefix+"read_reg dw,C00";
					output=RtwprivCmdParser.runCmd(cmd);
					reg_value=processReadRegCmd(output);
					reg_value &=~0x3L;
					RtwprivCmdParser.runCmd(prefix+"write_reg dw,C00,"+Long.toHexString(reg_value));
				}
				
				if(ArticleActivity.mRfType>=1){
					cmd=prefix+"read_reg dw,E00";
					output=RtwprivCmdParser.runCmd(cmd);
					reg_value=processReadRegCmd(output);
					reg_value &=~0x3L;
					RtwprivCmdParser.runCmd(prefix+"write_reg dw,E00,"+Long.toHexString(reg_value));
				}
				
				if(ArticleActivity.mRfType>=2){
					cmd=prefix+"read_reg dw,1800";
					output=RtwprivCmdParser.runCmd(cmd);
					reg_value=processReadRegCmd(output);
					reg_value &=~0x3L;
					RtwprivCmdParser.runCmd(prefix+"write_reg dw,1800,"+Long.toHexString(reg_value));
				}
				
				if(ArticleActivity.mRfType>=3){
					cmd=prefix+"read_reg dw,1A00";
					output=RtwprivCmdParser.runCmd(cmd);
					reg_value=processReadRegCmd(output);
					reg_value &=~0x3L;
					RtwprivCmdParser.runCmd(prefix+"write_reg dw,1A00,"+Long.toHexString(reg_value));
				}
				
				
				//hold cck trx
				cmd=prefix+"read_reg dw,808";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				// Clears bit 28 of 808, where the non-AC path clears bit 24 of 800.
				reg_value &=~0x10000000L;
				RtwprivCmdParser.runCmd(prefix+"write_reg dw,808,"+Long.toHexString(reg_value));
				//ant
				RtwprivCmdParser.runCmd(prefix+"mp_ant_rx a");
				//read psd settings
				cmd=prefix+"read_reg dw,910";
				// Same field layout as 808 on the non-AC path, but read from 910.
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				mIQPath=(int)((0xC00L & reg_value) >> 10);
				mAvg=(int)((0x3000L & reg_value) >> 12);
				mPts=(int)((0xC000L & reg_value) >> 14);
				//read backoff gain
				switch(mAnt){
				case 0:
					reg="C50";
					break;
				case 1:
					reg="E50";
					break;
				case 2:
					reg="1850";
					break;
				case 3:
					reg="1A50";
					break;
				}
				cmd=prefix+"read_reg dw,"+reg;
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				mRxGain=(int)(0x7fL & reg_value);
				//read rf setting and gain
				cmd=prefix+"read_rf "+mAnt+",00";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				mCorner=(int)((0x2000L & reg_value) >> 13);
				mRfGain=(int)((0x1fe0L & reg_value) >> 5);
				
				//write shared preferences
				SharedPreferences.Editor editor=mPref.edit();
				editor.putInt("psd_ant", mAnt);
				editor.putInt("psd_corner", mCorner);
				editor.putInt("psd_rxgain", mRxGain);
				editor.putInt("psd_iqpath", mIQPath);
				editor.putInt("psd_avg",  mAvg);
				editor.putInt("psd_pts", mPts);
				editor.commit();
			}
		}
	}
	
	/**
	 * Reverses startPSD's bit changes for the same chip family; onDestroy calls it.
	 */
	private void stopPSD(){
		if(ArticleActivity.isSupportAC()==false)
			stopPSDNoAC();
		else
			stopPSDAC();
	}
	private void stopPSDNoAC(){
		String cmd="";
		String output="";
		long reg_value;
		
		String ifname=mPref.getString("ifname","").trim();
		if(ArticleActivity.checkIfName(ifname, mSettingView)){
			if(ArticleActivity.checkWiFi(mSettingView)){
				String prefix=RtwprivCmdParser.CMD_NAME+" "+ifname+" ";
				
				//cck block disable
				long mask;
				// The inverted masks clear bits 20..21 or 20..23 of 88C, reversing what
				// startPSDNoAC set.
				if(ArticleActivity.mRfType==0)
					mask=~0x300000L;
				else
					mask=~0xF00000L;
				cmd=prefix+"read_reg dw,88C";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				reg_value &=mask;
				RtwprivCmdParser.runCmd(prefix+"write_reg dw,88C,"+Long.toHexString(reg_value));
				//hold cck trx
				cmd=prefix+"read_reg dw,800";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				reg_value |=0x1000000L;
				RtwprivCmdParser.runCmd(prefix+"write_reg dw,800,"+Long.toHexString(reg_value));
				cmd=prefix+"read_reg dw,808";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				// Also clears bit 22 of 808, a step that has no counterpart in startPSDNoAC.
				reg_value &= ~(1L << 22);
				RtwprivCmdParser.runCmd(prefix+"write_reg dw,808,"+Long.toHexString(reg_value));
			}
		}
	}
	private void stopPSDAC(){
		String cmd="";
		String output="";
		long reg_value;
		
		String ifname=mPref.getString("ifname","").trim();
		if(ArticleActivity.checkIfName(ifname, mSettingView)){
			if(ArticleActivity.checkWiFi(mSettingView)){
				String prefix=RtwprivCmdParser.CMD_NAME+" "+ifname+" ";
				
				//cck disable
				if(ArticleActivity.mRfType>=0){
					cmd=prefix+"read_reg dw,C00";
					output=RtwprivCmdParser.runCmd(cmd);
					reg_value=processReadRegCmd(output);
					// Sets again the low two bits that startPSDAC cleared, using the same mRfType
					// thresholds.
					reg_value |=0x3L;
					RtwprivCmdParser.runCmd(prefix+"write_reg dw,C00,"+Long.toHexString(reg_value));
				}
				
				if(ArticleActivity.mRfType>=1){
					cmd=prefix+"read_reg dw,E00";
					output=RtwprivCmdParser.runCmd(cmd);
					reg_value=processReadRegCmd(output);
					reg_value |=0x3L;
					RtwprivCmdParser.runCmd(prefix+"write_reg dw,E00,"+Long.toHexString(reg_value));
				}
				
				if(ArticleActivity.mRfType>=2){
					cmd=prefix+"read_reg dw,1800";
					output=RtwprivCmdParser.runCmd(cmd);
					reg_value=processReadRegCmd(output);
					reg_value |=0x3L;
					RtwprivCmdParser.runCmd(prefix+"write_reg dw,1800,"+Long.toHexString(reg_value));
				}
				
				if(ArticleActivity.mRfType>=3){
					cmd=prefix+"read_reg dw,1A00";
					output=RtwprivCmdParser.runCmd(cmd);
					reg_value=processReadRegCmd(output);
					reg_value |=0x3L;
					RtwprivCmdParser.runCmd(prefix+"write_reg dw,1A00,"+Long.toHexString(reg_value));
				}
				
				//hold cck trx
				cmd=prefix+"read_reg dw,808";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				reg_value |=0x10000000L;
				RtwprivCmdParser.runCmd(prefix+"write_reg dw,808,"+Long.toHexString(reg_value));
				cmd=prefix+"read_reg dw,910";
				output=RtwprivCmdParser.runCmd(cmd);
				reg_value=processReadRegCmd(output);
				// Clears bit 22 of 910, matching the extra 808 step on the non-AC path.
				reg_value &= ~(1L << 22);
				RtwprivCmdParser.runCmd(prefix+"write_reg dw,910,"+Long.toHexString(reg_value));
			}
		}
	}
	
	/**
	 * Turns driver output into a register value. It takes the text after the "read_reg:" or
	 * "read_rf:" marker, reads each space-separated token as a decimal byte, writes it as hex and
	 * joins the pieces into one number.
	 */
	public static long processReadRegCmd(String output){
		long result=0;
		try{
			int start_reg,start_rf;
			String reg_value="";
			
			start_rf = output.indexOf("read_rf:");
			start_reg = output.indexOf("read_reg:");
			// read_reg: wins when both markers appear; the offsets 9 and 8 are the lengths of the
			// two markers.
			if (start_reg != -1 || start_rf != -1) {
				int start;
				if (start_reg != -1) {
					start = start_reg + 9;
				} else {
					start = start_rf + 8;
				}
				// Splitting is on single spaces, so two spaces in a row give an empty token, which
				// throws and yields 0.
				String[] regValues = output.substring(start).trim().split(" ");
				for (int j = 0; j < regValues.length; j++) {
					int value = Integer.parseInt(regValues[j]);
					String hex = Integer.toHexString(value).toUpperCase();
					// Each value is padded to at least two hex digits, so "18 52" becomes "12" +
					// "34" = 0x1234 = 4660. A value above 255 adds extra digits and shifts every
					// later byte.
					if (hex.length() == 1)
						hex = "0"+hex;
					reg_value+=hex;
				}
				// Empty text after the marker, or more than 16 hex digits, also throws
				// NumberFormatException; the catch turns these cases, and output with no marker,
				// into 0. A null argument is not caught.
				result=Long.parseLong(reg_value, 16);
			}
			
		}catch (NumberFormatException e) {
			Log.e(TAG, "NumberFormatException!!!");
		}
		return result;
	}
	/**
	 * Replaces any dialog already showing with an indeterminate, non-cancelable one, then runs the
	 * queued commands off the UI thread; ProgressThread dismisses the dialog when it finishes.
	 */
	public void StartProcessing(){
		if(mPgrsDialog!=null)
			mPgrsDialog.dismiss();
		mPgrsDialog=ProgressDialog.show(mSettingView.getContext(),
				mSettingView.getContext().getString(R.string.dialog_processing_title),
				mSettingView.getContext().getString(R.string.dialog_processing_content),true,false);
		new Thread(new ProgressThread(mHandler)).start();
	}
	/**
	 * Built without a looper argument, so it runs on the thread that created the fragment and may
	 * touch views. It handles three keys: result from ProgressThread, and mp_query_failed or
	 * mp_query_result from DrawThread.
	 */
	final Handler mHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg){
			String output=msg.getData().getString("result");
			// ProgressThread builds result by appending to an empty string, so it is never null
			// and every ProgressThread message starts the draw loop.
			if(output!=null){
				mRun=true;
				new Thread(new DrawThread(mHandler)).start();
			}else{
				if(msg.getData().getString("mp_query_failed")!=null){
					Toast.makeText(mSettingView.getContext(),
							R.string.psd_no_data,Toast.LENGTH_LONG).show();
				}else{
					output=msg.getData().getString("mp_query_result");
					if(output!=null){
						try{
							String[] inFFT = output.split(" ");
							List<Double> outFFT = new ArrayList<Double>();
							List<Integer> yValueList = new ArrayList<Integer>();
							for (int i = 0; i < inFFT.length; i++) {
								// Only tokens that are entirely hex are kept; labels and empty
								// pieces of the driver text are skipped.
								if (inFFT[i].length() == 0 || inFFT[i].matches("^[0-9A-Fa-f]+$") == false)
									continue;
								int temp = Integer.parseInt(inFFT[i], 16);
								// Converts amplitude to dB as 20*log10: hex "64" is 100, which
								// gives 40 dB. A zero becomes 0 instead of negative infinity.
								Double yValue = temp > 0 ? 20 * (Math.log(temp) / Math.log(10)) : 0;
								outFFT.add(yValue);
								yValueList.add(temp);
							}
							if (mCurrentSeries != null)
								mDataset.removeSeries(mCurrentSeries);
							XYSeries series = new XYSeries("PSD Data");
					    	final double xAxis = 80; 
					    	final double offset = XAXIS_MIN;
					    	// Points are plotted only when their count equals the configured pts
					    	// value; otherwise an empty series replaces the old one and the trace
					    	// is cleared. With n points the step is 80/(n-1): n = 128 gives about
					    	// 0.63 MHz, and the last point lands on +40.
					    	if (outFFT.size() == Integer.parseInt(ArticleActivity.mPSDPtsList[mPts])) {
					        	double xStep = xAxis / (outFFT.size() - 1);
					        	for (int i = 0; i < outFFT.size(); i++)
					        		series.add(i * xStep + offset, outFFT.get(i));
					        }
					        mCurrentSeries = series;
						    mDataset.addSeries(mCurrentSeries);
					        
					        // The renderer is swapped together with the series, so each series
					        // keeps a matching renderer in the chart.
					        if (mCurrentRenderer != null)
					        	mRenderer.removeSeriesRenderer(mCurrentRenderer);
						    XYSeriesRenderer r = new XYSeriesRenderer();
						    r.setColor(Color.BLUE);
						    r.setPointStyle(PointStyle.POINT);
						    r.setFillPoints(true);
						    mCurrentRenderer = r;
						    mRenderer.addSeriesRenderer(mCurrentRenderer);
						    //Title
					    	mRenderer.setChartTitle("Ant: " + ArticleActivity.mAntennaList[mAnt] + 
						    						", CH: " + mChannel + ", BW: " + 
						    		(mBW == 0 ? "20 MHz" : (mBW == 1 ? "40 MHz" : "80 MHz")) + ", PTS: " + 
						    		ArticleActivity.mPSDPtsList[mPts] + ", AVG: " + ArticleActivity.mPSDAvgList[mAvg] + ", " +  
						    		ArticleActivity.mIQPathList[mIQPath] + ", Corner: " + ArticleActivity.mCornerList[mCorner]);
						    
					    	// In the title above, mBW 0 is shown as 20 MHz, 1 as 40 MHz, and any
					    	// other value as 80 MHz.
					    	mChartView.repaint();
						}catch (Exception e) {
				        	// Any parse or lookup failure stops the draw loop by clearing mRun.
				        	Log.e(TAG, e.getMessage(), e);
				        	mRun = false;
						}
					}
				}
			}
		}
	};
	
	/**
	 * Polls the driver in rounds about 500 ms apart until mRun is cleared. Each round issues one
	 * to four mp_psd reads, chosen by mPts, joins the text after each "mp_psd:" marker, and posts
	 * it. After three failures counted by failNum, it posts mp_query_failed and stops.
	 */
	private class DrawThread implements Runnable{
		Handler mHdlr;
		DrawThread(Handler h){
			mHdlr=h;
		}
		public void run(){
		    synchronized (this){
		    	
				String ifname=mPref.getString("ifname","").trim();
				if(ArticleActivity.checkIfName(ifname, mSettingView)){
					boolean overWait=false;
				
					String cmd="";
				    String output="";
				    ArrayList<String> outList = new ArrayList<String>();
				    String prefix=RtwprivCmdParser.CMD_NAME+" "+ifname;
				    cmd=prefix+" mp_psd";
				    int failNum = 0;
					do {
						try {
					        // pts index 1 reads 128..384, 2 reads 256..768 in two halves, and 3
					        // reads 512..1536 in four quarters; any other index uses the 64..192
					        // range.
					        switch (mPts) {
							case 1:
								output = RtwprivCmdParser.runCmd(cmd + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=128,stop=384");
								outList.add(output);
								break;
							case 2:
								output = RtwprivCmdParser.runCmd(cmd + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=256,stop=512");
								outList.add(output);
								output = RtwprivCmdParser.runCmd(cmd + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=512,stop=768");
								outList.add(output);
								break;
							case 3:
								output = RtwprivCmdParser.runCmd(cmd + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=512,stop=768");
								outList.add(output);
								output = RtwprivCmdParser.runCmd(cmd + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=768,stop=1024");
								outList.add(output);
								output = RtwprivCmdParser.runCmd(cmd + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=1024,stop=1280");
								outList.add(output);
								output = RtwprivCmdParser.runCmd(cmd + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=1280,stop=1536");
								outList.add(output);
								break;
							default://case 0
								output = RtwprivCmdParser.runCmd(cmd + " pts=" + ArticleActivity.mPSDPtsList[mPts] + ",start=64,stop=192");
								outList.add(output);
								break;
							}
							String result = "";
					        for (int i = 0; i < outList.size(); i++) {
					        	output = outList.get(i);
					            // indexOf returns -1 when the marker is missing, which makes start
					            // 6; the next test treats that as a failure.
					            int start = output.indexOf("mp_psd:") + 7;
								if (start <= 6 || start > output.length()) {
						        	// A failed piece abandons the rest of the round; any
						        	// successful piece resets failNum, so only failures with no
						        	// success in between add up to three.
						        	failNum++;
						        	break;
						        } else {
						        	result += output.substring(start, output.length());
									failNum = 0;
								}
							}
							if (failNum == 0) {
								// Newlines become spaces so the handler can split on spaces alone.
								result = result.replace('\n', ' ');
								
								//pass output to main thread
								Message msg=mHdlr.obtainMessage();
								Bundle b=new Bundle();
								b.putString("mp_query_result", result);
								msg.setData(b);
								mHdlr.sendMessage(msg);
							} else if (failNum >= 3) {
								Message msg=mHdlr.obtainMessage();
								Bundle b=new Bundle();
								b.putString("mp_query_failed", "failed");
								msg.setData(b);
								mHdlr.sendMessage(msg);
								
								overWait = false;
								mRun = false;
							}
							// The sleep runs after success and failure alike. An exception from
							// runCmd or the sleep is printed, and the round still ends with the
							// mRun check.
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Emptied so the next round starts with no pieces from this one.
						outList.clear();
						if(mRun==false)
							overWait=true;
					}while(overWait==false);
				}
		    }
		}
	}
	
	/**
	 * Runs mExecCmdList in order and joins the outputs. It waits until at least a second has
	 * passed since it started, then posts result. The finally block dismisses the dialog even
	 * when a command throws.
	 */
	private class ProgressThread implements Runnable{
		Handler mHdlr;
		ProgressThread(Handler h){
			mHdlr=h;
		}
		public void run(){
		    synchronized (this){
		    	
				String output="";
				try {
					long startTime=SystemClock.uptimeMillis();
					for(int i=0;i<mExecCmdList.size();i++){
						output+=RtwprivCmdParser.runCmd(mExecCmdList.get(i));
					}
						
					//time since the start
					long time=SystemClock.uptimeMillis()-startTime;//msec
					//process 1 sec
					if(time<1000){
						try{
							Thread.sleep(1000-time);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
					}
						
					//pass output to main thread
					Message msg=mHdlr.obtainMessage();
					Bundle b=new Bundle();
					b.putString("result", output);
					msg.setData(b);
					mHdlr.sendMessage(msg);
				} catch (Exception e) { 
					e.printStackTrace();
				}finally {
					mPgrsDialog.dismiss();
				}
		    }
		}
	}
	
	
}
