package com.tordalia.mptool;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.tordalia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the MP tool screen picked in HeadlinesFragment ("artIndex" extra) and holds the state
 * that the screens share: the IC's features, the Wi-Fi state and the option lists.
 */
public class ArticleActivity extends FragmentActivity {
    public static WifiManager mWifiMgr = null;
    /** Set once mp_start has been sent on a found interface. */
    public static boolean mWifiEnabled = false;
    /** Set on the IC screen: take wlan0 and leave the Wi-Fi power to the user. */
    public static boolean MANUAL_ENABLE_WIFI = false;
    /** Seconds to wait for a Wi-Fi state change. */
    public static final int MAX_TIMEOUT_COUNT = 10;

    public static final boolean EFUSE_RW_SUPPORT = true;
    public static final boolean PSD_SUPPORT = true;
    public static final boolean DEBUG_SUPPORT = true;
    public static final boolean RTL8723BS_ISO_NON_SUPPORT = true;

    // The IC's features, set by RtkICActivity; bandwidth and RF type are codes (see ICFeature).
    public static String mICName = "";
    public static int mSpatialStream = 1;
    public static boolean mSupport5G = false;
    public static boolean mSupportAC = false;
    public static int mBandwidth = 1;
    public static int mRfType = 1;
    public static boolean mSupportBT = false;

    // PSD settings: the positions are written to 2-bit register fields, the corner to 1 bit.
    public static final String[] mPSDPtsList = {"128", "256", "512", "1024"};
    public static final String[] mPSDAvgList = {"1", "8", "32", "128"};
    public static final String[] mIQPathList = {"IQ path 0", "IQ path 1", "IQ path 2", "IQ path 3"};
    public static final String[] mCornerList = {"0", "1"};
    public static final String[] mAntennaList = {"A", "B", "C", "D"};

    // BT TX tables; position 9 is the LE packet type, refused for continuous TX.
    public static final String[] mPktTypeList = {"DH1", "DH3", "DH5", "2-DH1", "2-DH3", "2-DH5",
            "3-DH1", "3-DH3", "3-DH5", "LE"};
    public static final int[] mPktType = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static final String[] mPayloadLengthList = {"216", "1464", "2712", "432", "2936",
            "5432", "664", "4416", "8168", "296"};
    public static final String[] mRFChannelList = new String[79];
    public static final int[] mRFChannel = new int[79];
    public static final String[] mTxGainIndexList = new String[16];
    public static final int[] mTxGainIndex = new int[16];

    static {
        for (int i = 0; i < mRFChannel.length; i++) {
            mRFChannel[i] = i;
            mRFChannelList[i] = i + " - " + (2402 + i) + "MHz";
        }
        for (int i = 0; i < mTxGainIndex.length; i++) {
            mTxGainIndex[i] = i;
            mTxGainIndexList[i] = String.valueOf(i);
        }
    }

    private static final String[] BANDWIDTH_NAMES = {"20MHz", "40MHz", "80MHz", "160MHz"};
    private static final int[][] CHANNELS_2G = {
        {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
        {3, 4, 5, 6, 7, 8, 9, 10, 11},
        {},
        {},
    };
    private static final int[][] CHANNELS_5G = {
        {36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140,
            144, 149, 153, 157, 161, 165},
        {38, 46, 54, 62, 102, 110, 118, 126, 134, 142, 151, 159},
        {42, 58, 106, 122, 138, 155},
        {50, 114},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment screen = null;
        switch (getIntent().getIntExtra("artIndex", -1)) {
            case HeadlinesFragment.MP_TX: screen = new TxFragment(); break;
            case HeadlinesFragment.MP_RX: screen = new RxFragment(); break;
            case HeadlinesFragment.MP_REG_RW: screen = new RegRWFragment(); break;
            case HeadlinesFragment.MP_EFUSE_RW: screen = new EfuseRWFragment(); break;
            case HeadlinesFragment.MP_GET_PSD: screen = new GetPSDFragment(); break;
            case HeadlinesFragment.MP_SETTINGS: screen = new SettingsFragment(); break;
            case HeadlinesFragment.MP_BT_TX: screen = new BtTxFragment(); break;
            case HeadlinesFragment.MP_CTA_BT: screen = new CtaBtFragment(); break;
            case HeadlinesFragment.MP_DEBUG: screen = new DebugFragment(); break;
            case HeadlinesFragment.MP_8723BS_ISO_NON: screen = new IsoMonFragment(); break;
        }
        // A recreated activity gets its screen back from the fragment manager.
        if (screen != null && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
        }
    }

    public static boolean isSupportAC() {
        return mSupportAC;
    }

    public static boolean isSupportBT() {
        return mSupportBT;
    }

    /** Warns and returns false when no interface name is known. */
    public static boolean checkIfName(String ifname, View view) {
        if (ifname != null && ifname.length() > 0) {
            return true;
        }
        warn(view, R.string.article_ifname_not_found);
        return false;
    }

    /** Warns and returns false until MP mode has been started on the Wi-Fi interface. */
    public static boolean checkWiFi(View view) {
        if (mWifiEnabled) {
            return true;
        }
        warn(view, R.string.dialog_wifi_disabled);
        return false;
    }

    // Callers may be worker threads, so the toast is posted to the view's UI thread.
    private static void warn(final View view, final int resId) {
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(view.getContext(), resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The bandwidth labels up to the IC's bandwidth code; a label's position is its code. */
    public static String[] getBandwidthList() {
        int count = Math.max(0, Math.min(mBandwidth, BANDWIDTH_NAMES.length - 1)) + 1;
        String[] list = new String[count];
        System.arraycopy(BANDWIDTH_NAMES, 0, list, 0, count);
        return list;
    }

    /** The channels usable at bandwidth code bw, as "<channel> - <MHz>". */
    public static String[] getChannelList(int bw) {
        List<String> list = new ArrayList<String>();
        for (int ch : CHANNELS_2G[bw]) {
            list.add(ch + " - " + (ch == 14 ? 2484 : 2407 + 5 * ch) + "MHz");
        }
        if (mSupport5G) {
            for (int ch : CHANNELS_5G[bw]) {
                list.add(ch + " - " + (5000 + 5 * ch) + "MHz");
            }
        }
        return list.toArray(new String[0]);
    }

    /** The PSD screens capture around any 20MHz channel. */
    public static String[] getPSDChannelList() {
        return getChannelList(0);
    }
}
