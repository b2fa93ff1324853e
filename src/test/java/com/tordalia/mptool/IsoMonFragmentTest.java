/*
 * Drives the isolation monitor screen, which captures the PSD while BT runs in test mode, reusing
 * GetPSDFragmentTest's helpers. The first test checks the register the screen clears on opening,
 * the BT commands and channel the capture sends, that each save writes a new PNG, and that the off
 * toggle's stop batch does not restart the poller. The second swaps in a tool whose register reads
 * fail and checks that leaving then writes neither register.
 */
package com.tordalia.mptool;

import static com.tordalia.mptool.GetPSDFragmentTest.pick;
import static com.tordalia.mptool.GetPSDFragmentTest.points;
import static com.tordalia.mptool.GetPSDFragmentTest.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.tordalia.Device;
import com.tordalia.R;
import com.tordalia.main.RtwprivCmdParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IsoMonFragmentTest {

    @Test
    public void capturesOnTheBtChannelAndSavesPngs() throws Exception {
        GetPSDFragmentTest.setUp(0, true);
        Device.run("write_reg dw,C70,1");
        Device.target24();
        ActivityController<ArticleActivity> ctl = Device.open(9);
        ArticleActivity a = Device.idle(ctl.get());
        Fragment f = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Opening the screen replaced the 1 written just before with 0.
        assertTrue(Device.run("read_reg dw,C70").trim().endsWith("read_reg:0 0 0 0"));

        // The BT channel can be picked on the settings screen only when it is opened from here.
        a.findViewById(R.id.btn_psd_settings).performClick();
        ActivityController<PSDSettingActivity> sc = GetPSDFragmentTest.settings(a, "IsoMon");
        assertTrue(sc.get().findViewById(R.id.sp_bt_channel).isEnabled());
        // BT channel 39 is sent as hex 27, as the bt_gen and bt_trxparam values below show.
        pick(sc.get(), R.id.sp_bt_channel, 39);
        // Channel position 10 is channel 11.
        pick(sc.get(), R.id.sp_psd_setting_channel, 10);
        sc.pause();
        ctl.pause().resume();

        a.findViewById(R.id.tb_psd_fig_onoff).performClick();
        Device.waitFor("128 points", () -> points(f) == 128);
        assertEquals("27000000", state("bt_gen_00003f000000"));
        assertTrue(state("bt_trxparam").startsWith("2700000000"));
        assertEquals("03", state("bt_testctrl"));
        assertEquals("11", state("ch"));
        assertEquals("Ant: A, CH: 11, BW: 20 MHz, PTS: 128, AVG: 1, IQ path 0, Corner: 0",
                GetPSDFragmentTest.title(f));

        // These are the first four bytes of the PNG signature, and each saved file must start with
        // them.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // Each save takes the next number: psd_1.png, then psd_2.png.
        for (int n = 1; n <= 2; n++) {
            a.findViewById(R.id.btn_save).performClick();
            File saved = new File(a.getFilesDir(), "psd_" + n + ".png");
            assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(saved.toPath()), 4));
        }

        // Off runs the stop batch; its result must not start the poller again.
        a.findViewById(R.id.tb_psd_fig_onoff).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The stop batch ends when its dialog closes, and bt_testctrl then drops from 03 to 00.
        Device.waitFor("the stop batch", () -> !d.isShowing());
        assertEquals("00", state("bt_testctrl"));
        Device.waitFor("polling to stop", GetPSDFragmentTest::quiet);
    }

    @Test
    public void failedRegisterReadsWriteNothing() throws Exception {
        GetPSDFragmentTest.setUp(0, true);
        Device.run("write_reg dw,C70,12345679");
        Device.run("write_reg dw,C50,12345679");
        // A tool whose register reads fail; everything else reaches the stand-in.
        String tool = RtwprivCmdParser.CMD_NAME;
        File noReads = new File(new File(tool).getParentFile(), "rtwpriv_noreads");
        // The wrapper receives the real tool's arguments. When the second one is read_reg it
        // prints a failure and exits 1; otherwise it runs the real tool with them unchanged.
        Files.write(noReads.toPath(), ("#!/bin/sh\n[ \"$2\" = read_reg ] && { echo \"$1  read_reg:failed\"; exit 1; }\n"
                + "exec " + tool + " \"$@\"\n").getBytes());
        noReads.setExecutable(true);
        // CMD_NAME is static, so the finally block restores it for later tests even if the screen
        // throws.
        RtwprivCmdParser.CMD_NAME = noReads.getPath();
        try {
            Device.open(9).pause().stop().destroy();
        } finally {
            RtwprivCmdParser.CMD_NAME = tool;
        }
        // 0x12345679 reads back as 18 52 86 121, unchanged, so with its reads failing the screen
        // wrote nothing back to either register.
        assertTrue(Device.run("read_reg dw,C70").trim().endsWith("read_reg:18 52 86 121"));
        assertTrue(Device.run("read_reg dw,C50").trim().endsWith("read_reg:18 52 86 121"));
    }
}
