/*
 * Lets the user pick PSD measurement settings from eight drop-downs, keeping each pick as a
 * position index in the "mp_settings" preferences and writing the picks into the adapter's
 * registers when the screen pauses. onCreate loads the preferences and the intent's "type" extra,
 * then fills each spinner and restores its saved position. onPause reads every spinner and commits
 * the positions. If the interface-name and Wi-Fi checks pass, it read-modify-writes baseband
 * registers (0x804/0x808, or 0x910 when isSupportAC) and RF register 0x00 through RtwprivCmdParser
 * shell commands. Because positions are stored as raw indexes, each index doubles as the bit-field
 * value written to hardware.
 */
package com.tordalia.mptool;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.tordalia.R;
import com.tordalia.main.RtwprivCmdParser;

public class PSDSettingActivity extends Activity {

    public static final String TAG = "PSDSettingActivity";
    private SharedPreferences mPref;
    /**
     * Set by the instance initializer from ArticleActivity.mRfType; the selected position (A=0,
     * B=1, ...) is the antenna number shifted into the registers and used as the RF path.
     */
    private String[] mAntennaList = null;
    /**
     * Filled with "0".."78" by initBtChannelSpinner.
     */
    private String[] mBtChannelList = new String[79];
    /**
     * Taken from the intent's "type" extra; only "IsoMon" leaves the BT channel spinner enabled.
     */
    private String mType;

    {
        // Runs at instance creation, before onCreate, so it sees mRfType as it is then; e.g.
        // mRfType 1 gives two entries and any value above 2 gives four.
        if (ArticleActivity.mRfType == 0) {
            mAntennaList = new String[] {"A"};
        } else if (ArticleActivity.mRfType == 1) {
            mAntennaList = new String[] {"A", "B"};
        } else if (ArticleActivity.mRfType == 2) {
            mAntennaList = new String[] {"A", "B", "C"};
        } else {
            mAntennaList = new String[] {"A", "B", "C", "D"};
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.psd_setting);
        this.setTitle(R.string.psd_setting_title);

        // The same preferences also supply "ifname" in onPause.
        mPref = getSharedPreferences("mp_settings",
                Activity.MODE_PRIVATE);
        mType = getIntent().getStringExtra("type");

        initAntennaSpinner();   //set antenna drop-down
        initChannelSpinner();   //set channel drop-down
        initBtChannelSpinner();   //set BT channel drop-down for isolation monitor
        initBandwidthSpinner(); //set bandwidth drop-down
        initPtsSpinner();       //set PTS drop-down
        initAvgSpinner();       //set Avg drop-down
        initIQPathSpinner();    //set IQPath drop-down
        initCornerSpinner();    //set Corner drop-down
    }

    @Override
    public void onPause() {
        super.onPause();
        // Positions are saved before any register command runs, so they persist even when the
        // interface checks fail and nothing is written.
        SharedPreferences.Editor editor = mPref.edit();
        int bw;
        int ant;
        long reg_value;
        int pts;
        int avg;
        int iqpath;
        int corner;
        String cmd;
        String result;

        Spinner ant_sp = (Spinner) findViewById(R.id.sp_psd_setting_ant);   //set antenna number
        ant = ant_sp.getSelectedItemPosition();
        editor.putInt("psd_ant", ant);
        Spinner channel_sp = (Spinner) findViewById(R.id.sp_psd_setting_channel);  //set frequency
        int channel = channel_sp.getSelectedItemPosition();
        editor.putInt("psd_channel", channel);
        Spinner bt_channel_sp = (Spinner) findViewById(R.id.sp_bt_channel);  //set bluetooth frequency
        // The channel local is reused here for the BT spinner's position.
        channel = bt_channel_sp.getSelectedItemPosition();
        editor.putInt("im_bt_channel", channel);
        Spinner bw_sp = (Spinner) findViewById(R.id.sp_psd_setting_bw); //set BandWidth
        bw = bw_sp.getSelectedItemPosition();
        editor.putInt("psd_bandwidth", bw);
        Spinner pts_sp = (Spinner) findViewById(R.id.sp_psd_setting_pts); //set points
        pts = pts_sp.getSelectedItemPosition();
        editor.putInt("psd_pts", pts);
        Spinner avg_sp = (Spinner) findViewById(R.id.sp_psd_setting_avg); //set average
        avg = avg_sp.getSelectedItemPosition();
        editor.putInt("psd_avg", avg);
        Spinner iqpath_sp = (Spinner) findViewById(R.id.sp_psd_setting_iqpath); //set IQ path
        iqpath = iqpath_sp.getSelectedItemPosition();
        editor.putInt("psd_iqpath", iqpath);
        Spinner corner_sp = (Spinner) findViewById(R.id.sp_psd_setting_corner);  //set corner
        corner = corner_sp.getSelectedItemPosition();
        editor.putInt("psd_corner", corner);

        // commit() writes synchronously; its boolean result is not checked.
        editor.commit();

        // An absent key yields an empty string, which is then passed to checkIfName.
        String ifname = mPref.getString("ifname", "").trim();
        //check ifname
        if (ArticleActivity.checkIfName(ifname, getCurrentFocus())) {
            if (ArticleActivity.checkWiFi(getCurrentFocus())) {
                String prefix = RtwprivCmdParser.CMD_NAME + " " + ifname + " ";
            // Non-AC chips keep the antenna in 0x804 and PTS/AVG/IQ path in 0x808; AC chips keep
            // all four fields in 0x910.
            if (!ArticleActivity.isSupportAC()) {
                //write 0x804[5:4] = ANT
                {
                    cmd = prefix + "read_reg" + " dw,804"; //read 0x804
                    result = RtwprivCmdParser.runCmd(cmd);
                    reg_value = GetPSDFragment.processReadRegCmd(result);
                    // Clearing bits 5:4 before the OR keeps old bits from mixing with the new
                    // value; e.g. 0x3F with ant 2 gives 0x0F | 0x20 = 0x2F.
                    reg_value &= ~(0x30);
                    reg_value |= ant << 4;
                    // Long.toHexString yields lowercase hex with no "0x" prefix, e.g. "2f".
                    cmd = prefix + "write_reg" + " dw,804," + Long.toHexString(reg_value);  // write 0x804
                    RtwprivCmdParser.runCmd(cmd);
                }

                //write 0x808[15:14] = PTS ; 0x808[13:12] = AVG ; 0x808[11:10] = IQ PATH
                {
                    cmd = prefix + "read_reg" + " dw,808"; //read 0x808
                    result = RtwprivCmdParser.runCmd(cmd);
                    reg_value = GetPSDFragment.processReadRegCmd(result);
                    // Each two-bit field is cleared, then set from its spinner index; e.g. pts 1,
                    // avg 2, iqpath 3 set bits 0x4000 | 0x2000 | 0xC00 = 0x6C00.
                    reg_value &= ~(0xC000); //PTS
                    reg_value |= pts << 14;
                    reg_value &= ~(0x3000); //AVG
                    reg_value |= avg << 12;
                    reg_value &= ~(0xC00); //IQ PATH
                    reg_value |= iqpath << 10;
                    cmd = prefix + "write_reg" + " dw,808," + Long.toHexString(reg_value);  // write 0x808
                    RtwprivCmdParser.runCmd(cmd);
                }
            } else {
                // write 0x910[17:16] = ANT
                {
                    cmd = prefix + "read_reg" + " dw,910"; //read 0x910
                    result = RtwprivCmdParser.runCmd(cmd);
                    reg_value = GetPSDFragment.processReadRegCmd(result);
                    // Bits 17:16; e.g. ant 3 sets 0x30000.
                    reg_value &= ~(0x30000);
                    reg_value |= ant << 16;
                    cmd = prefix + "write_reg" + " dw,910," + Long.toHexString(reg_value);  // write 0x910
                    RtwprivCmdParser.runCmd(cmd);
                }

                //write 0x910[15:14] = PTS ; 0x910[13:12] = AVG ; 0x910[11:10] = IQ PATH
                {
                    // 0x910 is read again so this write keeps the antenna bits the previous block
                    // just stored.
                    cmd = prefix + "read_reg" + " dw,910"; //read 0x910
                    result = RtwprivCmdParser.runCmd(cmd);
                    reg_value = GetPSDFragment.processReadRegCmd(result);
                    reg_value &= ~(0xC000); //PTS
                    reg_value |= pts << 14;
                    reg_value &= ~(0x3000); //AVG
                    reg_value |= avg << 12;
                    reg_value &= ~(0xC00); //IQ PATH
                    reg_value |= iqpath << 10;
                    cmd = prefix + "write_reg" + " dw,910," + Long.toHexString(reg_value);  // write 0x910
                    RtwprivCmdParser.runCmd(cmd);
                }
            }

                //write RF 0x00[13] = Corner, keeping the 20-bit RF register width
                {
                    // The antenna index also selects the RF path for read_rf/write_rf.
                    cmd = prefix + "read_rf" + " " + ant + ",00"; //read 0x00
                    result = RtwprivCmdParser.runCmd(cmd);
                    reg_value = GetPSDFragment.processReadRegCmd(result);
                    // The mask keeps bits 0-19 except bit 13 (0x2000) and drops anything above bit
                    // 19; e.g. 0x12345 becomes 0x10345, and corner 1 restores 0x12345.
                    reg_value &= 0xFDFFFL;
                    reg_value |= corner << 13;
                    cmd = prefix + "write_rf" + " " + ant + ",00," + Long.toHexString(reg_value);  // write 0x00
                    RtwprivCmdParser.runCmd(cmd);
                }
            }
        }
    }

    private void initAntennaSpinner() {
        Spinner ant_sp = (Spinner) findViewById(R.id.sp_psd_setting_ant);
        // Spinner positions map one-to-one onto mAntennaList, so index order equals antenna
        // number.
        ArrayAdapter<String> ant_adapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, mAntennaList);
        ant_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ant_sp.setAdapter(ant_adapter);
        // A saved position past the list (mRfType now gives fewer antennas than when it was
        // saved) falls back to antenna A.
        int ant_num = mPref.getInt("psd_ant", 0);
        ant_sp.setSelection(ant_num < mAntennaList.length ? ant_num : 0);
    }

    private void initChannelSpinner() {
        Spinner channel_sp = (Spinner) findViewById(R.id.sp_psd_setting_channel);
        ArrayAdapter<String> channel_adapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.getPSDChannelList());
        channel_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        channel_sp.setAdapter(channel_adapter);
        int channel_num = mPref.getInt("psd_channel", 0);
        // The channel list comes from ArticleActivity and may be shorter than when the position
        // was saved, so an out-of-range index falls back to the first channel.
        channel_sp.setSelection(channel_num < channel_adapter.getCount() ? channel_num : 0);
    }

    private void initBtChannelSpinner() {
        // range of bt channel is 0~78
        for (int i = 0; i < mBtChannelList.length; i++) {
            // Entries are the channel numbers themselves, so the stored position equals the BT
            // channel.
            mBtChannelList[i] = Integer.toString(i);
        }

        Spinner bt_channel_sp = (Spinner) findViewById(R.id.sp_bt_channel);
        ArrayAdapter<String> bt_channel_adapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, mBtChannelList);
        bt_channel_adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        bt_channel_sp.setAdapter(bt_channel_adapter);
        int bt_channel = mPref.getInt("im_bt_channel", 0);
        // No range check is applied here; the list length is fixed, so positions saved from this
        // spinner are always 0..78.
        bt_channel_sp.setSelection(bt_channel);
        // A disabled spinner still reports its position, so onPause keeps saving "im_bt_channel"
        // for other types too.
        if(!mType.equals("IsoMon"))
            bt_channel_sp.setEnabled(false);
        }

    private void initBandwidthSpinner() {
        Spinner bw_sp = (Spinner) findViewById(R.id.sp_psd_setting_bw);
        ArrayAdapter<String> bw_adapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.getBandwidthList());
        bw_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bw_sp.setAdapter(bw_adapter);
        int bw_num = mPref.getInt("psd_bandwidth", 0);
        // Same fallback to the first entry as the channel spinner.
        bw_sp.setSelection(bw_num < bw_adapter.getCount() ? bw_num : 0);
    }

    private void initPtsSpinner() {
        Spinner pts_sp = (Spinner) findViewById(R.id.sp_psd_setting_pts);
        ArrayAdapter<String> pts_adapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.mPSDPtsList);
        pts_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pts_sp.setAdapter(pts_adapter);
        // With no saved value, the last entry of mPSDPtsList is chosen; that index becomes the PTS
        // bits 15:14.
        int pts_num = mPref.getInt("psd_pts", ArticleActivity.mPSDPtsList.length-1);
        pts_sp.setSelection(pts_num);
    }

    private void initAvgSpinner() {
        Spinner avg_sp = (Spinner) findViewById(R.id.sp_psd_setting_avg);
        ArrayAdapter<String> avg_adapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.mPSDAvgList);
        avg_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        avg_sp.setAdapter(avg_adapter);
        // Defaults to the last AVG entry; the index goes to bits 13:12.
        int avg_num = mPref.getInt("psd_avg", ArticleActivity.mPSDAvgList.length-1);
        avg_sp.setSelection(avg_num);
    }

    private void initIQPathSpinner() {
        Spinner iqpath_sp = (Spinner) findViewById(R.id.sp_psd_setting_iqpath);
        ArrayAdapter<String> iqpath_adapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.mIQPathList);
        iqpath_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iqpath_sp.setAdapter(iqpath_adapter);
        // Defaults to the last IQ path entry; the index goes to bits 11:10.
        int iqpath_num = mPref.getInt("psd_iqpath", ArticleActivity.mIQPathList.length-1);
        iqpath_sp.setSelection(iqpath_num);
    }

    private void initCornerSpinner() {
        Spinner corner_sp = (Spinner) findViewById(R.id.sp_psd_setting_corner);
        ArrayAdapter<String> corner_adapter = new ArrayAdapter<String>(getBaseContext(),
                android.R.layout.simple_spinner_item, ArticleActivity.mCornerList);
        corner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        corner_sp.setAdapter(corner_adapter);
        // Defaults to the first entry; the index becomes RF 0x00 bit 13, so only positions 0 and 1
        // stay within that single bit.
        int corner_num = mPref.getInt("psd_corner", 0);
        corner_sp.setSelection(corner_num);
    }
}
