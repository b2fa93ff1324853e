/*
 * Checks the function list screen. With automatic Wi-Fi, its lookup stores the interface whose
 * address matches the Wi-Fi MAC, found here as lo. Clicking each of the four entries starts its
 * screen and records the clicked position in a static index. It also checks that the unpacked
 * tools are executable and that a register write and read go through RtwprivCmdParser.
 */
package com.tordalia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.tordalia.Device;
import com.tordalia.R;
import com.tordalia.cmcc.CmccMainActivity;
import com.tordalia.cta.CtaMainActivity;
import com.tordalia.mptool.ArticleActivity;
import com.tordalia.mptool.RtkMpToolActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RtkMainActivityTest {

    @Test
    public void listsFunctionsFindsInterfaceAndStartsEachScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // False selects the automatic interface lookup instead of the manual path.
        ArticleActivity.MANUAL_ENABLE_WIFI = false;
        ArticleActivity.mWifiMgr = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Device.wifiOnLo();

        Device.target24();
        RtkMainActivity a = Robolectric.buildActivity(RtkMainActivity.class).setup().get();
        // Setup alone runs the lookup, so the stored name is already set when setup returns.
        assertEquals("lo", app.getSharedPreferences("mp_settings", 0).getString("ifname", null));

        ListView list = ((FunctionsFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.functions)).getListView();
        assertEquals(4, list.getCount());
        assertEquals("CMCC Test", list.getItemAtPosition(0));
        Class<?>[] screens = {CmccMainActivity.class, CtaMainActivity.class,
                RtkMpToolActivity.class, RtkMpToolActivity.class};
        for (int i = 0; i < 4; i++) {
            // A null view is enough, since only the position and id are used to pick the screen.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(i, RtkMainActivity.mFuncIdx);
        }

        // The device tools are unpacked, runnable, and answer through the command parser.
        File tool = new File(RtwprivCmdParser.CMD_NAME);
        assertTrue(tool.canExecute() && new File(RtwprivCmdParser.PMACT_NAME).canExecute());
        RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " lo write_reg dw,A4C,12345678");
        String out = RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " lo read_reg dw,a4c");
        // The dword written as 12345678 reads back as its four bytes in decimal: 0x12=18, 0x34=52,
        // 0x56=86, 0x78=120.
        assertTrue(out, out.trim().endsWith("read_reg:18 52 86 120"));
    }
}
