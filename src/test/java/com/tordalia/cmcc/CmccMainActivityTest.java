/*
 * Drives the CMCC test screen end to end under Robolectric and checks the key=value lines that the
 * command tool records in its state file. The first test prepares MP on wlan0 through
 * Device.ready, clears the stored interface name, gives the Wi-Fi lo's MAC and starts with Wi-Fi
 * off. It then clicks the Wi-Fi and test toggles in a fixed order. Each step relies on the one
 * before, since test mode needs the interface that turning Wi-Fi on finds. The second test checks
 * that recreating the activity leaves one view under the content root.
 */
package com.tordalia.cmcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordalia.Device;
import com.tordalia.R;
import com.tordalia.mptool.ArticleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class CmccMainActivityTest {

    /**
     * The leading newline lets the first line match, and the trailing one demands the whole value,
     * so "lps=1" never matches "lps=10"; the line must end in a newline to be found.
     */
    static boolean has(String kv) {
        return ("\n" + Device.state()).contains("\n" + kv + "\n");
    }

    @Test
    public void wifiAndTestModeDriveTheChip() throws Exception {
        Device.ready();
        Context app = RuntimeEnvironment.getApplication();
        // An empty stored name means no interface is known yet, which the warning step below
        // depends on.
        app.getSharedPreferences("mp_settings", 0).edit().putString("ifname", "").commit();
        String mac = Device.wifiOnLo();
        // Wi-Fi starts off so the Wi-Fi toggle opens unchecked with the "Turn Wi-Fi on" label.
        ArticleActivity.mWifiMgr.setWifiEnabled(false);

        // Called after Device.ready so that this screen, not the function list, is the one that
        // must open mp_settings under the newer mode rules.
        Device.target24();
        ActivityController<CmccMainActivity> ctl = Robolectric.buildActivity(CmccMainActivity.class).setup();
        CmccMainActivity a = ctl.get();
        ToggleButton wifi = a.findViewById(R.id.tb_cmcc_wifi_onoff);
        ToggleButton test = a.findViewById(R.id.tb_cmcc_onoff);
        TextView name = a.findViewById(R.id.tv_cmcc_ifname_txt);
        TextView macTv = a.findViewById(R.id.tv_cmcc_mac_txt);
        TextView result = a.findViewById(R.id.tv_cmcc_result);
        assertFalse(wifi.isChecked());
        assertEquals("Turn Wi-Fi on", wifi.getText().toString());
        assertEquals("Start CMCC test", test.getText().toString());

        // No interface yet: the test toggle warns and falls back to off.
        test.performClick();
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.cta_wifi_not_found), shadowOf(warn).getMessage().toString());
        assertFalse(test.isChecked());

        // Wi-Fi on finds the interface whose address is the Wi-Fi MAC.
        wifi.performClick();
        // The lookup reports back from a worker thread through the main looper, so the test polls
        // instead of asserting at once.
        Device.waitFor("interface", () -> "lo".equals(name.getText().toString()));
        assertEquals(mac, macTv.getText().toString());
        assertEquals("Turn Wi-Fi off", wifi.getText().toString());
        assertEquals("Wi-Fi enabled, interface found", ShadowToast.getTextOfLatestToast());

        // Test mode on: the on sequence reaches the chip and its answers are shown.
        test.performClick();
        assertEquals("Stop CMCC test", test.getText().toString());
        Device.waitFor("on sequence", () -> result.getText().toString().contains("write_reg"));
        // Test mode 2 is set and Bluetooth coexistence and both power-save modes are switched off.
        assertTrue(has("test_cfg_2=1") && has("btcoex=0") && has("lps=0") && has("ips=0"));
        assertTrue(has("r_0871=3") && has("r_0860=16") && has("r_0861=1"));
        assertTrue(result.getText().toString(), result.getText().toString().contains("lo        test_cfg:test mode 2 on"));

        // Test mode off sends the exit sequence.
        test.performClick();
        Device.waitFor("off sequence", () -> result.getText().toString().contains("test mode 2 off"));
        // The exit sequence reverses every flag that the on sequence set.
        assertTrue(has("test_cfg_2=0") && has("btcoex=1") && has("lps=1") && has("ips=1"));

        // Wi-Fi off clears name, MAC and output.
        wifi.performClick();
        // The name is cleared asynchronously, so the other fields are only checked after it is
        // empty.
        Device.waitFor("Wi-Fi off", () -> name.getText().length() == 0);
        assertEquals("", macTv.getText().toString());
        assertEquals("", result.getText().toString());
        assertEquals(a.getString(R.string.toast_wifi_disabled), ShadowToast.getTextOfLatestToast());
        // Turning Wi-Fi off also resets the stored interface name to empty, not removing the key,
        // so getString returns "" rather than null.
        assertEquals("", app.getSharedPreferences("mp_settings", 0).getString("ifname", null));

        // The open-Wi-Fi button opens the Wi-Fi settings.
        a.findViewById(R.id.btn_cmcc_open_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Leaving the screen with test mode on sends the exit sequence.
        wifi.performClick();
        Device.waitFor("interface", () -> "lo".equals(name.getText().toString()));
        test.performClick();
        Device.waitFor("on sequence", () -> result.getText().toString().contains("write_reg"));
        assertTrue(has("test_cfg_2=1"));
        // The asserts follow destroy with no waiting, so the exit sequence must have reached the
        // chip by the time destroy returns.
        ctl.pause().stop().destroy();
        assertTrue(has("test_cfg_2=0") && has("btcoex=1") && has("lps=1") && has("ips=1"));
    }

    @Test
    public void aRecreatedScreenHoldsOneFragment() {
        Device.ready();
        ActivityController<CmccMainActivity> ctl = Robolectric.buildActivity(CmccMainActivity.class).setup();
        ctl.recreate();
        // One child means the recreated activity did not add a second copy of its fragment over
        // the restored one.
        assertEquals(1, ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildCount());
    }
}
