/*
 * Covers the PSD screen and the shared settings screen on an IC without 5G or AC, and holds
 * helpers that IsoMonFragmentTest reuses. The first test seeds registers, checks that the settings
 * show them, changes every setting, then captures, plots and saves the spectrum and stops the
 * poller. The second stores positions from a larger IC and checks that the screens fall back to
 * channel 1, 20 MHz and antenna A. Chart state is read by reflection from the fragment's private
 * fields.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordalia.Device;
import com.tordalia.R;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetPSDFragmentTest {

    /**
     * The screens read these static flags of ArticleActivity, so each test sets all of them before
     * Device.ready() rather than relying on what an earlier test left.
     */
    static void setUp(int rfType, boolean bt) {
        ArticleActivity.mRfType = rfType;
        ArticleActivity.mSupport5G = false;
        ArticleActivity.mSupportAC = false;
        ArticleActivity.mBandwidth = 1;
        ArticleActivity.mSupportBT = bt;
        Device.ready();
    }

    static void pick(Activity a, int id, int pos) {
        ((Spinner) a.findViewById(id)).setSelection(pos);
        // Idling the main looper delivers the spinner's selection callback before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of yielding null.
            throw new AssertionError(e);
        }
    }

    /** Points of the chart's series (the fragment keeps one at a time). */
    static int points(Fragment f) {
        XYMultipleSeriesDataset d = (XYMultipleSeriesDataset) field(f, "mDataset");
        // Gives 0 while the dataset has no series, so a wait on the count can start before the
        // first plot.
        return d.getSeriesCount() == 0 ? 0 : d.getSeriesAt(0).getItemCount();
    }

    static String title(Fragment f) {
        return ((XYMultipleSeriesRenderer) field(f, "mRenderer")).getChartTitle();
    }

    static String state(String key) {
        for (String l : Device.state().split("\n"))
            if (l.startsWith(key + "=")) return l.substring(key.length() + 1);
        return "";
    }

    /** True once no command reaches the stand-in for 1.2 s (a poller sends one every ~0.5 s). */
    static boolean quiet() {
        String tick = state("tick");
        try {
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return tick.equals(state("tick"));
    }

    /** Opens the settings screen from the intent the screen started. */
    static ActivityController<PSDSettingActivity> settings(Activity from, String type) {
        // Takes the next started intent, so each call consumes the one launch made by the click or
        // menu item.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(PSDSettingActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(type, i.getStringExtra("type"));
        return Robolectric.buildActivity(PSDSettingActivity.class, i).setup();
    }

    @Test
    public void capturesPlotsAndSavesWithTheSettings() throws Exception {
        setUp(1, false);
        Device.run("write_reg dw,808,5400");     // IQ path 1, AVG 8, PTS 256
        Device.run("write_reg dw,C50,12345680"); // RX gain 0
        Device.run("write_rf 0,00,2000");        // corner 1
        Device.target24();
        ActivityController<ArticleActivity> ctl = Device.open(4);
        ArticleActivity a = Device.idle(ctl.get());
        Fragment f = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Position "0x0" matches the RX gain 0 seeded in C50.
        assertEquals("0x0", ((Spinner) a.findViewById(R.id.sp_psd_rxgain)).getSelectedItem());
        pick(a, R.id.sp_psd_rxgain, 0x25);
        // Read-back bytes are decimal: 0x12, 0x34, 0x56, then 0xA5 = 165, which is the 0x80
        // already in the low byte plus the picked gain 0x25.
        assertTrue(Device.run("read_reg dw,C50").trim().endsWith("read_reg:18 52 86 165"));

        // The settings screen shows what was read from the registers and writes the new choices.
        a.findViewById(R.id.btn_psd_settings).performClick();
        ActivityController<PSDSettingActivity> sc = settings(a, "PSD");
        PSDSettingActivity s = sc.get();
        for (int id : new int[] {R.id.sp_psd_setting_pts, R.id.sp_psd_setting_avg,
                R.id.sp_psd_setting_iqpath, R.id.sp_psd_setting_corner})
            assertEquals(1, ((Spinner) s.findViewById(id)).getSelectedItemPosition());
        assertFalse(s.findViewById(R.id.sp_bt_channel).isEnabled());
        int[][] picks = {{R.id.sp_psd_setting_ant, 1}, {R.id.sp_psd_setting_bw, 1},
                {R.id.sp_psd_setting_channel, 5}, {R.id.sp_psd_setting_pts, 2},
                {R.id.sp_psd_setting_avg, 2}, {R.id.sp_psd_setting_iqpath, 3}, {R.id.sp_psd_setting_corner, 0}};
        for (int[] p : picks) pick(s, p[0], p[1]);
        // Every bit of RF register 0 on path 1 is set first, so the read-back shows which bits
        // pausing the settings changes. 0xFFFFF becomes 0x0FDFFF, read as 15 223 255, with only
        // the 0x2000 bit tied to corner 1 cleared.
        Device.run("write_rf 1,00,fffff");
        // Pausing the settings screen is what writes the picked values to the registers.
        sc.pause();
        assertTrue(Device.run("read_reg dw,804").trim().endsWith("read_reg:0 0 0 16"));
        assertTrue(Device.run("read_reg dw,808").trim().endsWith("read_reg:0 0 172 0"));
        assertTrue(Device.run("read_rf 1,00").trim().endsWith("read_rf:15 223 255"));

        // Back on the screen, capture sends bandwidth and channel and plots 512 points.
        ctl.pause().resume();
        TextView tb = a.findViewById(R.id.tb_psd_fig_onoff);
        tb.performClick();
        Device.waitFor("512 points", () -> points(f) == 512);
        // Channel position 5 is channel 6, and bandwidth position 1 is sent as bw=1, which the
        // title shows as 40 MHz.
        assertEquals("6", state("ch"));
        assertEquals("1", state("bw"));
        assertEquals("Ant: B, CH: 6, BW: 40 MHz, PTS: 512, AVG: 32, IQ path 3, Corner: 0", title(f));
        assertFalse(a.findViewById(R.id.btn_psd_settings).isEnabled());

        a.findViewById(R.id.btn_save).performClick();
        assertEquals("PSD data is saved!", ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(new File(a.getFilesDir(), "psd.txt").toPath());
        // One header line plus one line per point: 1 + 512 = 513.
        assertEquals(513, lines.size());
        // With 40 MHz bandwidth the first point is at -40.0000 MHz, and both frequency and level
        // keep four decimals.
        assertTrue(lines.get(1), lines.get(1).matches("-40\\.0000 MHz: \\d+\\.\\d{4} dB"));
        // The stand-in's peak follows the RX gain 0x25 written above: 1410..1473, about 63 dB.
        double peak = lines.stream().skip(1).mapToDouble(l -> Double.parseDouble(l.split(" ")[2])).max().getAsDouble();
        assertTrue("peak " + peak, peak > 62.9 && peak < 63.4);

        tb.performClick();
        // Waits until no command arrives for a full quiet period, which means the poller has
        // stopped.
        Device.waitFor("polling to stop", GetPSDFragmentTest::quiet);
        assertTrue(a.findViewById(R.id.btn_psd_settings).isEnabled());

        shadowOf(a).clickMenuItem(R.id.psd_setting_menuitem);
        settings(a, "PSD");
    }

    @Test
    public void savedPositionsFitAnIcWithFewerPathsAndChannels() {
        // Saved on an 8812AU: channel 149 (position 34 with 5G), 80MHz, antenna D.
        setUp(0, true);
        android.content.SharedPreferences prefs =
                RuntimeEnvironment.getApplication().getSharedPreferences("mp_settings", 0);
        // Channel position 34 and bandwidth 2 fit an IC with 5G and 80 MHz, but mSupport5G is
        // false here.
        prefs.edit().putInt("psd_channel", 34).putInt("psd_bandwidth", 2).commit();
        for (int art : new int[] {4, 9}) {   // PSD, then the isolation monitor
            ActivityController<ArticleActivity> ctl = Device.open(art);
            ArticleActivity a = Device.idle(ctl.get());
            Fragment f = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
            a.findViewById(R.id.tb_psd_fig_onoff).performClick();
            Device.waitFor("a plot", () -> points(f) > 0);
            assertTrue(title(f), title(f).contains(", CH: 1, "));
            assertEquals("1", state("ch"));
            ctl.pause().stop().destroy();
            // Each screen's poller must be silent before the next screen opens, so the ch value
            // checked next comes from the new screen.
            Device.waitFor("polling to stop", GetPSDFragmentTest::quiet);
        }

        // Register 0x804 gets a non-zero value that pausing the settings screen must replace.
        Device.run("write_reg dw,804,30");
        // A saved antenna position beyond what rf type 0 gives must fall back to A.
        prefs.edit().putInt("psd_ant", 3).commit();
        Device.target24();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PSDSettingActivity.class);
        ActivityController<PSDSettingActivity> sc =
                Robolectric.buildActivity(PSDSettingActivity.class, i.putExtra("type", "PSD")).setup();
        assertEquals("A", ((Spinner) sc.get().findViewById(R.id.sp_psd_setting_ant)).getSelectedItem());
        assertEquals("1 - 2412MHz", ((Spinner) sc.get().findViewById(R.id.sp_psd_setting_channel)).getSelectedItem());
        assertEquals("20MHz", ((Spinner) sc.get().findViewById(R.id.sp_psd_setting_bw)).getSelectedItem());
        sc.pause();
        // Pausing wrote antenna A's value, replacing the 0x30 written earlier with zero.
        assertTrue(Device.run("read_reg dw,804").trim().endsWith("read_reg:0 0 0 0"));
    }
}
