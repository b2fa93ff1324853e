/*
 * Tests the Bluetooth TX page of the MP tool screen. The first test finds the interface, sends a
 * packet TX, then an HCI reset and a continuous TX. It checks the output and the bt_ keys that the
 * command tool writes to its state file. The second test types one bad field at a time and expects
 * the matching dialog. No command may be sent. Helpers type into fields, pick spinner entries with
 * the looper idled, and read bt_ values from the state file.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordalia.Device;
import com.tordalia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BtTxFragmentTest {

    static String result(ArticleActivity a) {
        return ((TextView) a.findViewById(R.id.tvResult)).getText().toString();
    }

    static void type(ArticleActivity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void pick(ArticleActivity a, int id, int pos) {
        ((Spinner) a.findViewById(id)).setSelection(pos);
        Device.idle(a);
    }

    /** Clicks a button and returns the title of the dialog it shows, or null. */
    static String dialogOf(ArticleActivity a, int button) {
        ShadowAlertDialog.reset();
        a.findViewById(button).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getTitle().toString();
    }

    /**
     * key.length() + 4 skips "bt_" and "="; for "bt_testmode=00" the key has 8 letters, so
     * substring(12) gives "00".
     */
    static String bt(String key) {
        for (String l : Device.state().split("\n")) if (l.startsWith("bt_" + key + "=")) return l.substring(key.length() + 4);
        return null;
    }

    @Test
    public void wifiPacketAndContinuousTx() throws Exception {
        String mac = SettingsFragmentTest.autoWifi();
        Device.target24();
        ArticleActivity a = Device.open(HeadlinesFragment.MP_BT_TX).get();
        // Passes this page's own button and field ids, since the helper is shared with other
        // pages.
        SettingsFragmentTest.wifiOffOn(a, R.id.btnWifiOnOff, R.id.tvIfname, R.id.tvMacAddr, mac);

        // Packet TX: 2-DH1 fills its payload length; channel 5, gain 10, whitening bit on.
        pick(a, R.id.spDataRate, 3);
        // Picking entry 3, 2-DH1, fills the payload length field by itself.
        assertEquals("432", ((EditText) a.findViewById(R.id.etPayloadBits)).getText().toString());
        pick(a, R.id.spRFChannel, 5);
        pick(a, R.id.spTxGainIndex, 10);
        type(a, R.id.etMACAddress, "001122334455");
        a.findViewById(R.id.cbWhiteningCoef).performClick();
        assertNull(dialogOf(a, R.id.btnPacketTx));
        // Both TX buttons stay locked while a test is running.
        assertFalse(a.findViewById(R.id.btnPacketTx).isEnabled() || a.findViewById(R.id.btnContinueTx).isEnabled());
        Device.waitFor("packet TX", () -> result(a).contains("testctrl=02"));
        assertTrue(result(a), result(a).contains("lo        mp_setbt:trxparam="));
        // The full parameter string is compared byte for byte against the typed and picked values.
        assertEquals("05ff0f0000010003b001ffff0300ff5544332211000a", bt("trxparam"));
        assertEquals("00", bt("testmode"));

        // HCI reset stops the test and unlocks the TX buttons.
        a.findViewById(R.id.btnHCIReset).performClick();
        // HCI reset unlocks the buttons at once, before its command output arrives.
        assertTrue(a.findViewById(R.id.btnPacketTx).isEnabled() && a.findViewById(R.id.btnContinueTx).isEnabled());
        Device.waitFor("HCI reset", () -> result(a).contains("getgen 01="));
        assertEquals("00", bt("testctrl"));

        // Continuous TX sends the typed count.
        type(a, R.id.etTxPacketCount, "300");
        assertNull(dialogOf(a, R.id.btnContinueTx));
        Device.waitFor("continuous TX", () -> result(a).contains("testctrl=03"));
        // Only the leading count bytes differ from the packet TX string, so the other fields were
        // kept.
        assertEquals("052c010000010003b001ffff0300ff5544332211000a", bt("trxparam"));
    }

    @Test
    public void badFieldsAndLeShowTheirDialogAndSendNothing() {
        // No interface lookup is needed, since every case stops at validation before any command
        // is run.
        Device.ready();
        ArticleActivity a = Device.open(HeadlinesFragment.MP_BT_TX).get();
        // Each bad value gets its dialog, also an empty payload, a header too big for an int and an
        // empty packet count.
        type(a, R.id.etMACAddress, "00112233445");
        // Eleven hex digits, one short of a 6-byte address.
        assertEquals("Invalid MAC address", dialogOf(a, R.id.btnPacketTx));
        type(a, R.id.etMACAddress, "001122334455");
        type(a, R.id.etPayloadBits, "");
        assertEquals("Invalid payload length", dialogOf(a, R.id.btnPacketTx));
        type(a, R.id.etPayloadBits, "8191");
        // Nine hex digits do not fit in 32 bits.
        type(a, R.id.etPacketHeader, "fffffffff");
        assertEquals("Invalid packet header", dialogOf(a, R.id.btnPacketTx));
        type(a, R.id.etPacketHeader, "3ffff");
        type(a, R.id.etWhiteningCoef, "80");
        // 80 is rejected here while 7f is accepted below.
        assertEquals("Invalid whitening coefficient", dialogOf(a, R.id.btnPacketTx));
        type(a, R.id.etWhiteningCoef, "7f");
        type(a, R.id.etTxPacketCount, "");
        // An empty packet count stops packet TX too, with a generic Warning.
        assertEquals("Warning", dialogOf(a, R.id.btnPacketTx));
        pick(a, R.id.spDataRate, 9);
        // Entry 9 is a packet type that the checks reject, so continuous TX is refused.
        assertEquals("Unsupported packet type", dialogOf(a, R.id.btnContinueTx));
        assertTrue(a.findViewById(R.id.btnPacketTx).isEnabled() && a.findViewById(R.id.btnContinueTx).isEnabled());
        Device.idle(a);
        assertEquals("", result(a));
        // No bt_ key was written, which shows that no rejected click reached the tool.
        assertFalse(Device.state().contains("bt_"));
    }
}
