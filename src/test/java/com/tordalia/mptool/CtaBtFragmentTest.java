/*
 * Drives the CTA BT screen through its toggle and checks the screen text, the key=value state kept
 * by Device, and the dialogs and toasts it raises. The saved "ifname" is cleared first, so the
 * toggle has no interface to use and must warn. Then Device.IFNAME is stored and RX is started, so
 * that turning BT test mode on and then off can each be checked in order. The test ends with the
 * settings button.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordalia.Device;
import com.tordalia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CtaBtFragmentTest {

    /**
     * True only when kv is a whole line of the state. The added leading newline lets the first
     * line match, and the trailing one keeps "rx=0" from matching a line such as "rx=01". The last
     * line matches only if the state ends with a newline.
     */
    static boolean has(String kv) {
        return ("\n" + Device.state()).contains("\n" + kv + "\n");
    }

    @Test
    public void btTestModeStartsAndStops() {
        Device.ready();
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("mp_settings", 0);
        pref.edit().putString("ifname", "").commit();
        Device.target24();
        ArticleActivity a = Device.open(7).get();
        assertEquals("CTA BT Test", ((TextView) a.findViewById(R.id.tv_cta_title)).getText().toString());
        Button open = a.findViewById(R.id.btn_cta_open_wifi);
        assertEquals("Bluetooth settings", open.getText().toString());
        ToggleButton test = a.findViewById(R.id.tb_cta_onoff);
        TextView name = a.findViewById(R.id.tv_cta_ifname_txt);
        TextView result = a.findViewById(R.id.tv_cta_result);

        // No interface: a warning, and the toggle stays off.
        test.performClick();
        assertEquals(a.getString(R.string.cta_wifi_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(test.isChecked());

        // BT test mode on: firmware download, test mode, H2C start, and the answers shown.
        RuntimeEnvironment.getApplication().getSharedPreferences("mp_settings", 0).edit()
                .putString("ifname", Device.IFNAME).commit();
        // RX is already running before the toggle, so the rx=0 seen after the off step comes from
        // that step.
        Device.run("mp_arx start");
        test.performClick();
        // Waits for the H2C answer; the firmware and test mode answers are then checked in the
        // same text.
        Device.waitFor("BT on", () -> result.getText().toString().contains("mp_set_h2c_cmd:"));
        assertTrue(has("bt_fw=1") && has("bt_testmode=01") && has("mp_set_h2c_cmd=600100000000"));
        String shown = result.getText().toString();
        assertTrue(shown, shown.contains("mp_setbt:BT firmware download OK") && shown.contains("mp_setbt:testmode=01"));

        // Off stops MP (RX stops with it) and brings Wi-Fi and MP back on wlan0.
        test.performClick();
        Device.waitFor("BT off", () -> a.getString(R.string.toast_wifi_enabled).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(has("rx=0") && has("mp=1"));
        assertFalse(test.isChecked());
        assertEquals("", result.getText().toString());
        assertEquals(Device.IFNAME, name.getText().toString());
        assertTrue(ArticleActivity.mWifiEnabled);

        // The button opens the Bluetooth settings.
        open.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
