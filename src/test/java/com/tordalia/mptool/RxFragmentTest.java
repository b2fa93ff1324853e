/*
 * Robolectric tests that drive the RX screen of ArticleActivity through its views and check two
 * things: what the widgets show, and the key=value state text that Device.state() reports. setUp
 * resets the static ArticleActivity capability fields and calls Device.ready() before each test,
 * so every test opens the screen with the same settings. The helper st reads one key from that
 * state text, and polling looks for a live RxFragment$CounterThread. The helper stop presses the
 * toggle and waits until both the stop message and the counter thread are gone. Each test that
 * starts RX stops it again, so no counter thread runs into the next test.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tordalia.Device;
import com.tordalia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RxFragmentTest {
    /**
     * Set by each test when it opens the screen; v and count dereference it, so they throw until
     * then.
     */
    ArticleActivity a;

    static String st(String key) {
        // (?m) lets ^ and $ match at every line, so the key must open a line and be followed
        // directly by '='. For example, "rx" matches "rx=1" but not "ant_rx=b". The key goes into
        // the pattern unescaped, and the first match wins; null means no such line.
        Matcher m = Pattern.compile("(?m)^" + key + "=(.*)$").matcher(Device.state());
        return m.find() ? m.group(1) : null;
    }

    /**
     * Takes a snapshot of every live thread's stack and is true while any frame belongs to the
     * fragment's counter thread. The answer can change right after it returns.
     */
    static boolean polling() {
        return Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s)
                .anyMatch(f -> f.getClassName().endsWith("RxFragment$CounterThread")));
    }

    <T extends View> T v(int id) { return a.findViewById(id); }

    /**
     * Throws NumberFormatException on blank or non-numeric text, so use it only on counters that
     * already hold digits.
     */
    int count(int id) { return Integer.parseInt(((TextView) v(id)).getText().toString()); }

    static void pick(Spinner sp, int pos) {
        // The selection callback is posted to the main looper; idling runs it, so listeners have
        // acted before the next assertion.
        sp.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops RX and waits for the stop to show and the polling to end. */
    void stop() {
        v(R.id.tb_rx_start_stop).performClick();
        // The first wait only proves the result text changed. The second makes sure the counter
        // thread has exited, and the idle then runs any UI updates it posted on its way out.
        Device.waitFor("stop", () -> ((TextView) v(R.id.tv_rx_result)).getText().toString().contains("RX stopped"));
        Device.waitFor("polling to end", () -> !polling());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The ArticleActivity fields are static and outlive a test, so they are set again before every
     * test.
     */
    @Before
    public void setUp() {
        ArticleActivity.mRfType = 1;
        ArticleActivity.mBandwidth = 1;
        ArticleActivity.mSupport5G = true;
        ArticleActivity.mSupportAC = false;
        Device.ready();
    }

    @Test
    public void receivesCountsResetsAndKeepsChoices() {
        Device.target24();
        ActivityController<ArticleActivity> c = Device.open(HeadlinesFragment.MP_RX);
        a = c.get();
        ToggleButton start = v(R.id.tb_rx_start_stop);
        CheckBox antB = v(R.id.cb_rx_ant_b);
        Spinner bw = v(R.id.sp_rx_bw);
        Spinner ch = v(R.id.sp_rx_channel);
        // A snapshot of the state, compared later to prove the refused start sent nothing to the
        // device.
        String before = Device.state();
        start.performClick();
        // With no antenna checked, start shows a dialog with rx_ant_not_found and the toggle drops
        // back to unchecked.
        assertEquals(a.getString(R.string.rx_ant_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(start.isChecked());
        assertEquals(before, Device.state());

        antB.performClick();
        pick(bw, 1);
        // After bandwidth index 1 is chosen, channel index 9 reads "38 - 5190MHz"; mSupport5G is
        // true in setUp.
        assertEquals("38 - 5190MHz", ch.getItemAtPosition(9));
        pick(ch, 9);
        start.performClick();
        assertEquals(a.getString(R.string.rx_stop), start.getText().toString());
        assertFalse(antB.isEnabled() || bw.isEnabled() || ch.isEnabled());
        Device.waitFor("counters", () -> count(R.id.tv_rx_phy_ok_txt) > 0);
        // The state must read ant_rx=b, bw=1, ch=38 and rx=1. The channel is the number from the
        // label (38), not the spinner index 9.
        assertEquals("b 1 38 1", st("ant_rx") + " " + st("bw") + " " + st("ch") + " " + st("rx"));
        // The lambda below needs an effectively final local, so the first reading is kept here.
        int first = count(R.id.tv_rx_phy_ok_txt);
        Device.waitFor("counters to grow", () -> count(R.id.tv_rx_phy_ok_txt) > first);
        // Uses <= because the device may count on after the screen's last read.
        assertTrue(count(R.id.tv_rx_phy_ok_txt) <= Integer.parseInt(st("phy_ok")));

        stop();
        assertEquals("0", st("rx"));
        assertTrue(antB.isEnabled() && bw.isEnabled() && ch.isEnabled() && v(R.id.cb_rx_ant_a).isEnabled());
        // Antenna C stays disabled even after stop re-enables the other controls.
        assertFalse(v(R.id.cb_rx_ant_c).isEnabled());
        v(R.id.btn_rx_cnt_reset).performClick();
        // Reset must clear the device counters and the screen both.
        assertEquals("0 0", st("phy_ok") + " " + st("mac_ok"));
        assertEquals(0, count(R.id.tv_rx_phy_ok_txt) + count(R.id.tv_rx_phy_crc_txt));

        // The activity is fully destroyed, so the reopened one can only show the saved choices,
        // not leftover view state.
        c.pause().stop().destroy();
        a = Device.open(HeadlinesFragment.MP_RX).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) v(R.id.cb_rx_ant_b)).isChecked() && !((CheckBox) v(R.id.cb_rx_ant_a)).isChecked());
        assertEquals(1, ((Spinner) v(R.id.sp_rx_bw)).getSelectedItemPosition());
        assertEquals("38 - 5190MHz", ((Spinner) v(R.id.sp_rx_channel)).getSelectedItem());
    }

    /**
     * The result string has seven numbers and an empty eighth field. The seventh goes to the MAC
     * CRC view and the blank last field leaves the MAC drop view empty.
     */
    @Test
    public void aBlankLastCounterShowsBlank() {
        a = Device.open(HeadlinesFragment.MP_RX).get();
        RxFragment f = (RxFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // handleMessage is called directly on the test thread, so the views update before the
        // asserts with no looper idling.
        Message m = f.mHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("mp_query_result", "1,2,3,4,5,6,7,");
        m.setData(b);
        f.mHandler.handleMessage(m);
        assertEquals("7", ((TextView) v(R.id.tv_rx_mac_crc_txt)).getText().toString());
        assertEquals("", ((TextView) v(R.id.tv_rx_mac_drop_txt)).getText().toString());
    }

    @Test
    public void sevenTitleClicksRevealCountersAndPollingNeedsRx() {
        a = Device.open(HeadlinesFragment.MP_RX).get();
        ToggleButton poll = v(R.id.tb_rx_polling);
        int[] hidden = {R.id.tb_rx_polling, R.id.tv_rx_ok, R.id.tv_rx_ok_txt, R.id.tv_rx_crc_txt,
                R.id.tv_rx_phy_fa_txt, R.id.tv_rx_mac_ok_txt, R.id.tv_rx_mac_crc, R.id.tv_rx_mac_drop_txt};
        for (int id : hidden) assertEquals(View.GONE, v(id).getVisibility());
        // Exactly seven title clicks are used to reveal the hidden counters.
        for (int i = 0; i < 7; i++) v(R.id.tv_rx_title).performClick();
        for (int id : hidden) assertEquals(View.VISIBLE, v(id).getVisibility());

        // Polling is refused until RX runs; once the counters show, starting RX does not poll.
        poll.performClick();
        // Runs the posted work so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(poll.isChecked());
        assertEquals(a.getString(R.string.rx_not_allow_polling), ShadowToast.getTextOfLatestToast());
        v(R.id.cb_rx_ant_a).performClick();
        v(R.id.tb_rx_start_stop).performClick();
        Device.waitFor("RX start", () -> "1".equals(st("rx")));
        // Starting RX alone must neither check the polling toggle nor start the counter thread.
        assertFalse(poll.isChecked() || polling());
        poll.performClick();
        Device.waitFor("polled counters", () -> count(R.id.tv_rx_ok_txt) > 0 && count(R.id.tv_rx_phy_fa_txt) > 0);
        // Stops RX and waits for the counter thread to end.
        stop();
    }
}
