/*
 * Presses the S0 and S1 buttons on the debug screen and checks, for each, the lines written to the
 * result view and the register values Device then holds. State keys such as r_0039 keep values in
 * decimal, so 0x08 shows as 8 and 0x80 at 0x948 shows as 128. Finally it destroys the screen and
 * checks that MP is stopped, the Wi-Fi flag is cleared, the saved interface is emptied and a toast
 * is shown.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.tordalia.Device;
import com.tordalia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugFragmentTest {

    @Test
    public void s0AndS1SendTheirSequencesAndLeavingStopsMp() {
        Device.ready();
        Device.target24();
        ActivityController<ArticleActivity> ctl = Device.open(HeadlinesFragment.MP_DEBUG);
        TextView result = ctl.get().findViewById(R.id.tv_debug_result);

        ctl.get().findViewById(R.id.btn_8723bs_s0).performClick();
        // Waits until the test mode answer shows before the whole output is checked.
        Device.waitFor("S0", () -> result.getText().toString().contains("testmode=01"));
        String out = result.getText().toString();
        assertTrue(out, out.contains("wlan0     write:wrote 0x08 to 0x039 (1 byte)")
                && out.contains("write:wrote 0x01 to 0x064") && out.contains("mp_setbt:BT firmware download OK"));
        String st = Device.state();
        assertTrue(st, st.contains("\nr_0039=8\n") && st.contains("\nr_0064=1\n") && st.contains("\nbt_fw=1\n"));

        ctl.get().findViewById(R.id.btn_8723bs_s1).performClick();
        Device.waitFor("S1", () -> result.getText().toString().contains("wrote 0x80 to 0x948"));
        out = result.getText().toString();
        assertTrue(out, out.contains("wrote 0x02 to 0x949") && out.contains("wrote 0x00 to 0x064")
                && out.contains("testmode=01"));
        st = Device.state();
        assertTrue(st, st.contains("\nr_0948=128\n") && st.contains("\nr_0949=2\n") && st.contains("\nr_0064=0\n"));

        // Leaving the screen stops MP and clears the interface.
        assertTrue(st.contains("\nmp=1\n"));
        // Pause, stop and destroy run in the order a real exit would, so whatever the screen does
        // on leaving has run before the state is read again.
        ctl.pause().stop().destroy();
        assertTrue(Device.state().contains("\nmp=0\n"));
        assertFalse(ArticleActivity.mWifiEnabled);
        assertEquals("", RuntimeEnvironment.getApplication()
                .getSharedPreferences("mp_settings", 0).getString("ifname", null));
        assertEquals("BT test mode stopped", ShadowToast.getTextOfLatestToast());
    }
}
