/*
 * Robolectric test of the settings screen: Wi-Fi off and on, a thermal read, and BT test mode on
 * and off. autoWifi must run before the screen opens, because it calls Device.ready, clears the
 * static MANUAL_ENABLE_WIFI flag and returns the MAC that Device.wifiOnLo gives. wifiOffOn clicks
 * a toggle twice and checks, for each click, the toasts, the static Wi-Fi flags, the mp= line of
 * Device.state(), the interface and MAC text views, and the stored "ifname" preference. The BT
 * steps then read the result text and state lines, and BT off is checked by both Wi-Fi toasts
 * appearing again.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.tordalia.Device;
import com.tordalia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The cast throws ClassCastException if id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Automatic Wi-Fi: the Wi-Fi reports the MAC of this machine's lo, so lo is found. */
    static String autoWifi() throws Exception {
        Device.ready();
        // The flag is static, so it stays false for later tests in the same JVM unless they set it
        // again.
        ArticleActivity.MANUAL_ENABLE_WIFI = false;
        String mac = Device.wifiOnLo();
        return mac;
    }

    /** Clicks a Wi-Fi toggle twice: off, then on; checks what each step shows and sends. */
    static void wifiOffOn(Activity a, int toggle, int ifnameTv, int macTv, String mac) {
        // Clears earlier toasts so showedToast only sees toasts from these two clicks.
        ShadowToast.reset();
        a.findViewById(toggle).performClick();
        Device.waitFor("Wi-Fi off", () -> ShadowToast.showedToast("Wi-Fi disabled"));
        assertFalse(ArticleActivity.mWifiMgr.isWifiEnabled() || ArticleActivity.mWifiEnabled);
        // The \n on both sides makes mp=0 match only as a whole line that is neither first nor
        // last.
        assertTrue(Device.state().contains("\nmp=0\n"));
        // The joined text is empty only if both the interface and the MAC views are empty.
        assertEquals("", text(a, ifnameTv) + text(a, macTv));
        a.findViewById(toggle).performClick();
        // Waits until the toast has shown and the static flag is back to true.
        Device.waitFor("Wi-Fi on", () -> ShadowToast.showedToast("Wi-Fi enabled") && ArticleActivity.mWifiEnabled);
        assertTrue(ArticleActivity.mWifiMgr.isWifiEnabled());
        assertTrue(Device.state().contains("\nmp=1\n"));
        assertEquals("lo", text(a, ifnameTv));
        assertEquals(mac, text(a, macTv));
        // The interface found is stored under "ifname" in the "mp_settings" preferences; mode 0 is
        // MODE_PRIVATE.
        assertEquals("lo", RuntimeEnvironment.getApplication()
                .getSharedPreferences("mp_settings", 0).getString("ifname", ""));
    }

    @Test
    public void wifiThermalAndBtTestMode() throws Exception {
        String mac = autoWifi();
        Device.target24();
        Activity a = Device.open(HeadlinesFragment.MP_SETTINGS).get();
        // Before the off/on cycle the screen shows wlan0; after it, the interface found is lo.
        assertEquals("wlan0", text(a, R.id.tv_settings_ifname_txt));
        assertFalse(a.findViewById(R.id.btn_settings_read_tssi).isEnabled());
        wifiOffOn(a, R.id.tb_settings_wifi_onoff, R.id.tv_settings_ifname_txt, R.id.tv_settings_mac_txt, mac);

        // Read thermal shows the stand-in's reading (26 before any TX) in hex.
        assertTrue(Device.state().contains("\nther=26\n"));
        a.findViewById(R.id.btn_settings_read_ther).performClick();
        Device.waitFor("thermal", () -> text(a, R.id.tv_settings_result).contains("mp_ther:"));
        // The reading 26 is shown in hex: 26 = 1×16 + 10, so "1A".
        assertTrue(text(a, R.id.tv_settings_result), text(a, R.id.tv_settings_result).endsWith("mp_ther: 1A"));

        // BT on: firmware, BT test mode, H2C start, all on lo.
        a.findViewById(R.id.tb_settings_bt_onoff).performClick();
        // The H2C command text is the last of the BT-on outputs the test waits for.
        Device.waitFor("BT on", () -> text(a, R.id.tv_settings_result).contains("H2C 600100000000"));
        String out = text(a, R.id.tv_settings_result);
        // The interface name is padded with spaces before the command output.
        assertTrue(out, out.contains("lo        mp_setbt:BT firmware download OK")
                && out.contains("mp_setbt:testmode=01"));
        String st = Device.state();
        assertTrue(st, st.contains("\nbt_fw=1\n") && st.contains("\nbt_testmode=01\n")
                && st.contains("\nmp_set_h2c_cmd=600100000000\n"));

        // BT off: Wi-Fi and MP go off and on again; the screen is cleared, then shows lo again.
        ShadowToast.reset();
        // BT off turns Wi-Fi off and on again, so both toasts must appear after the reset above.
        a.findViewById(R.id.tb_settings_bt_onoff).performClick();
        Device.waitFor("BT off", () -> ShadowToast.showedToast("Wi-Fi disabled")
                && ShadowToast.showedToast("Wi-Fi enabled") && ArticleActivity.mWifiEnabled);
        assertEquals("", text(a, R.id.tv_settings_result));
        assertEquals("lo", text(a, R.id.tv_settings_ifname_txt));
        assertTrue(Device.state().contains("\nmp=1\n"));
    }
}
