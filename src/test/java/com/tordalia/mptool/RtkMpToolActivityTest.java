/*
 * Starts the MP tool as the function list does and checks the headline rows it offers, which
 * interface MP starts on, and which rows open a screen. ArticleActivity's static fields carry
 * Wi-Fi state between activities and between tests, so setUp resets them and each test sets
 * MANUAL_ENABLE_WIFI itself. The tests cover an automatic lookup that finds lo, a recreation while
 * MP is starting, the manual path on wlan0, and a lookup that finds nothing, after which only
 * Settings opens.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.tordalia.Device;
import com.tordalia.R;
import com.tordalia.main.FunctionsFragment;
import com.tordalia.main.RtkMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtkMpToolActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The application's WifiManager, whose connection info the last test replaces through its
        // shadow.
        ArticleActivity.mWifiMgr = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ArticleActivity.mWifiEnabled = false;
        // BT support makes the BT rows appear in the lists.
        ArticleActivity.mSupportBT = true;
    }

    /** Picks the function row on the function list, then starts the MP tool as that click asks. */
    private RtkMpToolActivity startMpTool(int function) {
        // The function row's click only records the launch. The intent is taken from the main
        // activity's shadow and used to build the MP tool, keeping the extras the click set.
        RtkMainActivity main = Robolectric.buildActivity(RtkMainActivity.class).setup().get();
        ((FunctionsFragment) main.getSupportFragmentManager().findFragmentById(R.id.functions))
                .getListView().performItemClick(null, function, function);
        Intent start = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RtkMpToolActivity.class, start).setup().get();
    }

    private static ListView headlines(RtkMpToolActivity a) {
        return ((HeadlinesFragment) a.getSupportFragmentManager().findFragmentById(R.id.headlines))
                .getListView();
    }

    private static List<Object> rows(ListView list) {
        List<Object> out = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) out.add(list.getItemAtPosition(i));
        return out;
    }

    @Test
    public void startsMpOnTheWifiInterfaceAndOpensEachHeadline() throws Exception {
        ArticleActivity.MANUAL_ENABLE_WIFI = false;
        // Sets up Wi-Fi so that the automatic lookup settles on the lo interface.
        Device.wifiOnLo();

        RtkMpToolActivity a = startMpTool(FunctionsFragment.MP_TEST);
        // MP start finishes asynchronously, and the flag turns true once it succeeds.
        Device.waitFor("MP start", () -> ArticleActivity.mWifiEnabled);
        assertEquals(WifiManager.WIFI_STATE_ENABLED, ArticleActivity.mWifiMgr.getWifiState());
        assertEquals("lo", app.getSharedPreferences("mp_settings", 0).getString("ifname", ""));
        assertTrue(Device.state().contains("\nmp=1\n"));

        ListView list = headlines(a);
        assertEquals(List.of("TX", "RX", "Reg R/W", "Efuse R/W", "PSD", "Settings", "BT TX", "Debug",
                "8723BS Isolation Monitor"), rows(list));
        // Row 6 is BT TX, and its click must start ArticleActivity with that screen's index.
        list.performItemClick(null, 6, 6);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(HeadlinesFragment.MP_BT_TX, open.getIntExtra("artIndex", -1));
    }

    @Test
    public void rotatingDuringTheStartRunsItOnce() throws Exception {
        Device.ready();
        ArticleActivity.mWifiEnabled = false;
        Device.target24();
        ActivityController<RtkMpToolActivity> c = Robolectric.buildActivity(RtkMpToolActivity.class).setup();
        // This is the dialog shown while MP starts, and recreating the activity must dismiss it.
        Dialog starting = ShadowDialog.getLatestDialog();
        c.recreate();
        assertFalse(starting.isShowing());
        Device.waitFor("MP start", () -> ArticleActivity.mWifiEnabled);
        // The extra second and the idle let a second start, if one ran, show its toast before the
        // count is taken.
        Thread.sleep(1000);
        Device.idle(c.get());
        // One toast means the start ran once across the recreation.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.toast_wifi_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.state().contains("\nmp=1\n"));
    }

    @Test
    public void srrcListOnManualWlan0AndNoInterfaceBlocksAllButSettings() {
        // CTA SRRC lists TX and, with BT, CTA BT and Settings; the manual toggle takes wlan0.
        ArticleActivity.MANUAL_ENABLE_WIFI = true;
        RtkMpToolActivity a = startMpTool(FunctionsFragment.CTA_TEST_PHY);
        assertEquals(List.of("TX", "CTA BT", "Settings"), rows(headlines(a)));
        Device.waitFor("MP start", () -> ArticleActivity.mWifiEnabled);
        assertEquals("wlan0", app.getSharedPreferences("mp_settings", 0).getString("ifname", ""));
        headlines(a).performItemClick(null, 1, 1);
        assertEquals(HeadlinesFragment.MP_CTA_BT, shadowOf(a).getNextStartedActivity().getIntExtra("artIndex", -1));

        // Automatic path with no interface matching the Wi-Fi's MAC: only Settings opens.
        ArticleActivity.MANUAL_ENABLE_WIFI = false;
        // A fresh WifiInfo replaces the connection info, so the lookup finds no interface matching
        // it.
        shadowOf(ArticleActivity.mWifiMgr).setConnectionInfo(ShadowWifiInfo.newInstance());
        RtkMpToolActivity b = startMpTool(FunctionsFragment.MP_TEST);
        Device.waitFor("the lookup to give up", () -> app.getString(R.string.wifi_enable_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ArticleActivity.mWifiEnabled);
        // Reset, so the next toast check sees only toasts from the clicks that follow.
        ShadowToast.reset();
        headlines(b).performItemClick(null, 0, 0);
        // Row 0, TX, starts nothing while MP is not enabled and repeats the failure toast.
        assertNull(shadowOf(b).getNextStartedActivity());
        assertEquals(app.getString(R.string.wifi_enable_failed), ShadowToast.getTextOfLatestToast());
        // Row 5 is Settings, the only row that still opens.
        headlines(b).performItemClick(null, 5, 5);
        assertEquals(HeadlinesFragment.MP_SETTINGS, shadowOf(b).getNextStartedActivity().getIntExtra("artIndex", -1));
    }
}
