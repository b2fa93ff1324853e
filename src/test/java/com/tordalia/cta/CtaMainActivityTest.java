/*
 * Covers the CTA test screen under Robolectric, checking both its views and the flags the command
 * tool writes to its state file. The main test follows the same order of clicks as the CMCC
 * screen, which differs by using test mode 1. Its on sequence also ends with a register read,
 * which is checked against a value seeded before the screen opens. The second test recreates the
 * activity and expects a single view under the content root.
 */
package com.tordalia.cta;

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
public class CtaMainActivityTest {

    /**
     * Matches one whole key=value line; the newline padding on both sides keeps a key from
     * matching inside a longer key or value.
     */
    static boolean has(String kv) {
        return ("\n" + Device.state()).contains("\n" + kv + "\n");
    }

    @Test
    public void wifiAndCtaTestModeDriveTheChip() throws Exception {
        Device.ready();
        Context app = RuntimeEnvironment.getApplication();
        // Emptying ifname leaves the screen no interface until Wi-Fi on finds one by MAC.
        app.getSharedPreferences("mp_settings", 0).edit().putString("ifname", "").commit();
        String mac = Device.wifiOnLo();
        ArticleActivity.mWifiMgr.setWifiEnabled(false);
        // Seeds register 608 with a5 so the read at the end of the on sequence has a known answer.
        Device.run("write_reg b,608,a5");

        // Makes this screen open mp_settings afresh under API 24 rules, so its setup must avoid
        // world-readable mode.
        Device.target24();
        ActivityController<CtaMainActivity> ctl = Robolectric.buildActivity(CtaMainActivity.class).setup();
        CtaMainActivity a = ctl.get();
        ToggleButton wifi = a.findViewById(R.id.tb_cta_wifi_onoff);
        ToggleButton test = a.findViewById(R.id.tb_cta_onoff);
        TextView name = a.findViewById(R.id.tv_cta_ifname_txt);
        TextView macTv = a.findViewById(R.id.tv_cta_mac_txt);
        TextView result = a.findViewById(R.id.tv_cta_result);
        assertFalse(wifi.isChecked());
        assertEquals("Turn Wi-Fi on", wifi.getText().toString());
        assertEquals("Start CTA test", test.getText().toString());

        // No interface yet: the test toggle warns and falls back to off.
        test.performClick();
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.cta_wifi_not_found), shadowOf(warn).getMessage().toString());
        assertFalse(test.isChecked());

        // Wi-Fi on finds the interface whose address is the Wi-Fi MAC.
        wifi.performClick();
        // The interface name arrives from a worker thread, so the main looper is run until it
        // appears.
        Device.waitFor("interface", () -> "lo".equals(name.getText().toString()));
        assertEquals(mac, macTv.getText().toString());
        assertEquals("Turn Wi-Fi off", wifi.getText().toString());
        assertEquals("Wi-Fi enabled, interface found", ShadowToast.getTextOfLatestToast());

        // Test mode on: the on sequence reaches the chip; its answers show register 608 in hex.
        test.performClick();
        assertEquals("Stop CTA test", test.getText().toString());
        // read_reg is the last command of the on sequence, so seeing it means the sequence has
        // finished.
        Device.waitFor("on sequence", () -> result.getText().toString().contains("read_reg"));
        // Test mode 1 is set for CTA, with coexistence, lps and ips switched off.
        assertTrue(has("test_cfg_1=1") && has("btcoex=0") && has("lps=0") && has("ips=0"));
        assertTrue(has("r_0871=3") && has("r_0860=16") && has("r_0861=1"));
        String shown = result.getText().toString();
        // The seeded a5 comes back in upper-case hex, and since the output ends with it, the read
        // follows every other command.
        assertTrue(shown, shown.contains("lo        test_cfg:test mode 1 on") && shown.endsWith("lo        read_reg: A5"));

        // Test mode off sends the exit sequence.
        test.performClick();
        // Waiting for the off line means the exit writes have been made before the state is read.
        Device.waitFor("off sequence", () -> result.getText().toString().contains("test mode 1 off"));
        assertTrue(has("test_cfg_1=0") && has("btcoex=1") && has("lps=1") && has("ips=1"));

        // Wi-Fi off clears name, MAC and output.
        wifi.performClick();
        // Once the name is empty, MAC and result have been cleared in the same update.
        Device.waitFor("Wi-Fi off", () -> name.getText().length() == 0);
        assertEquals("", macTv.getText().toString());
        assertEquals("", result.getText().toString());
        assertEquals(a.getString(R.string.toast_wifi_disabled), ShadowToast.getTextOfLatestToast());
        // The stored interface name is reset to an empty string, so the null default is not
        // returned.
        assertEquals("", app.getSharedPreferences("mp_settings", 0).getString("ifname", null));

        // The open-Wi-Fi button opens the Wi-Fi settings.
        a.findViewById(R.id.btn_cta_open_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Leaving the screen with test mode on sends the exit sequence.
        wifi.performClick();
        Device.waitFor("interface", () -> "lo".equals(name.getText().toString()));
        test.performClick();
        Device.waitFor("on sequence", () -> result.getText().toString().contains("read_reg"));
        assertTrue(has("test_cfg_1=1"));
        // Destroying the screen while test mode is on must send the exit sequence before destroy
        // returns, since the check follows directly.
        ctl.pause().stop().destroy();
        assertTrue(has("test_cfg_1=0") && has("btcoex=1") && has("lps=1") && has("ips=1"));
    }

    @Test
    public void aRecreatedScreenHoldsOneFragment() {
        Device.ready();
        ActivityController<CtaMainActivity> ctl = Robolectric.buildActivity(CtaMainActivity.class).setup();
        ctl.recreate();
        // Recreation must restore the fragment without adding another, leaving exactly one child.
        assertEquals(1, ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildCount());
    }
}
