/*
 * Robolectric tests of the TX screen: refused starts, the settings sent on start, the TX counters,
 * power tracking, stop, counter reset, and restored choices after reopening. setUp sets the static
 * ArticleActivity capabilities (RF type and bandwidth 1; no 5G, AC or BT) and calls Device.ready
 * before each test. The helpers read and set views; pick idles through Device.idle so spinner
 * listeners run. key reads a line of Device.state(), and refused checks that a refused start
 * leaves that state unchanged. The start checks run in a fixed order (antenna, then packet count,
 * then length), so each test clears one refusal before it provokes the next.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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

@RunWith(RobolectricTestRunner.class)
public class TxFragmentTest {
    private ArticleActivity a;

    @Before
    public void setUp() {
        // Chained assignment sets both fields to 1. They are static, so each test sets them again.
        ArticleActivity.mRfType = ArticleActivity.mBandwidth = 1;
        ArticleActivity.mSupport5G = ArticleActivity.mSupportAC = ArticleActivity.mSupportBT = false;
        Device.ready();
    }

    private <T extends View> T v(int id) { return a.findViewById(id); }
    private void pick(int id, int pos) { ((Spinner) v(id)).setSelection(pos); Device.idle(a); }
    private void type(int id, String s) { ((EditText) v(id)).setText(s); }
    private String text(int id) { return ((TextView) v(id)).getText().toString(); }
    private int pos(int id) { return ((Spinner) v(id)).getSelectedItemPosition(); }

    private static String key(String k) {
        // The '=' must follow k at once, so "tx" does not match "tx_ok=5". Absent keys give null,
        // which String.join writes as "null".
        for (String l : Device.state().split("\n")) if (l.startsWith(k + "=")) return l.substring(k.length() + 1);
        return null;
    }

    /** Start is refused with msg: the press is undone and the chip's state is untouched. */
    private void refused(int msg) {
        // A snapshot of the state; the refused start must leave it byte for byte unchanged.
        String before = Device.state();
        v(R.id.tb_tx_start_stop).performClick();
        Device.idle(a);
        // Only the newest dialog is checked; earlier ones may still exist.
        assertEquals(a.getString(msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(((ToggleButton) v(R.id.tb_tx_start_stop)).isChecked());
        assertEquals(before, Device.state());
    }

    @Test
    public void j6SendsSettingsStartsCountsTracksAndStops() {
        Device.target24();
        ActivityController<ArticleActivity> ctl = Device.open(HeadlinesFragment.MP_TX);
        a = ctl.get();
        // Antenna C and power index D are disabled from the start.
        assertFalse(v(R.id.cb_tx_ant_c).isEnabled() || v(R.id.sp_tx_pwr_idx_d).isEnabled());
        refused(R.string.rx_ant_not_found);
        v(R.id.cb_tx_ant_a).performClick();
        v(R.id.cb_tx_ant_b).performClick();
        // "12a" is not decimal, so start is refused with tx_pkt_cnt_invalid_dec.
        type(R.id.et_tx_pkt_cnt, "12a");
        refused(R.string.tx_pkt_cnt_invalid_dec);
        type(R.id.et_tx_pkt_cnt, "300");
        type(R.id.et_tx_pkt_len, "1k");
        refused(R.string.tx_pkt_len_invalid_dec);
        type(R.id.et_tx_pkt_len, "100");

        pick(R.id.sp_tx_bw, 1);
        pick(R.id.sp_tx_channel, 3);
        // Channel index 3, picked after bandwidth 1, is "6 - 2437MHz".
        assertEquals("6 - 2437MHz", ((Spinner) v(R.id.sp_tx_channel)).getSelectedItem());
        pick(R.id.sp_tx_data_rate, 11);
        pick(R.id.sp_tx_preamble, 1);
        pick(R.id.sp_tx_pwr_idx_a, 40);
        pick(R.id.sp_tx_pwr_idx_b, 20);
        pick(R.id.sp_tx_mode, 0);
        v(R.id.pmact_checkBox).performClick();
        type(R.id.et_phypara_txt, "ofdm=1");

        // Seven clicks on the title reveal the HW/SW TX mode toggle, which sends its command.
        for (int i = 0; i < 7; i++) v(R.id.tv_tx_title).performClick();
        assertEquals(View.VISIBLE, v(R.id.tb_hwsw_tx_mode).getVisibility());
        v(R.id.tb_hwsw_tx_mode).performClick();
        // The toggle's command shows up in the state as mp_phypara=sw_tx=1.
        Device.waitFor("SW TX mode", () -> "sw_tx=1".equals(key("mp_phypara")));

        v(R.id.tb_tx_start_stop).performClick();
        Device.waitFor("start result", () -> text(R.id.tv_tx_result).contains("TX started"));
        // Checks how the screen choices turn into state values. Preamble index 1 gives sgi=1;
        // channel index 3 gives ch=6 from its label. Rate index 11 gives 108, and the power
        // indices give 40 and 20. pmact holds "wlan0 ofdm=1", mode 0 gives "pkt", and the count
        // and length are 300 and 100.
        assertEquals("ab|1|1|6|108|40|20|wlan0 ofdm=1|pkt|300|100", String.join("|", key("ant_tx"), key("bw"),
                key("sgi"), key("ch"), key("rate"), key("pwr_a"), key("pwr_b"), key("pmact"), key("tx_mode"),
                key("tx_count"), key("tx_len")));
        assertFalse(v(R.id.cb_tx_ant_a).isEnabled() || v(R.id.sp_tx_bw).isEnabled() || v(R.id.et_tx_pkt_cnt).isEnabled());

        // The counters follow the stand-in until its 300 packets are out.
        Device.waitFor("counters", () -> "0".equals(key("tx")) && text(R.id.tv_tx_ok_txt).equals(key("tx_ok"))
                && text(R.id.tv_tx_fail_txt).equals(key("tx_fail")));
        // The counts that finished add up to the 300 packets requested.
        assertEquals(300, Integer.parseInt(key("tx_ok")) + Integer.parseInt(key("tx_fail")));

        v(R.id.tb_tx_pwr_trk).performClick();
        Device.waitFor("power tracking", () -> "1".equals(key("pwrtrk")));

        v(R.id.tb_tx_start_stop).performClick();
        Device.waitFor("stop result", () -> text(R.id.tv_tx_result).contains("mp_ctx stop"));
        // After stop, antenna A and bandwidth are enabled again, while antenna C stays disabled.
        assertTrue(v(R.id.cb_tx_ant_a).isEnabled() && v(R.id.sp_tx_bw).isEnabled() && !v(R.id.cb_tx_ant_c).isEnabled());

        v(R.id.btn_tx_cnt_reset).performClick();
        assertEquals("0|0", text(R.id.tv_tx_ok_txt) + "|" + text(R.id.tv_tx_fail_txt));
        // Reset must clear the device counters as well as the screen.
        assertEquals("0|0", key("tx_ok") + "|" + key("tx_fail"));

        // On return the screen shows the choices made.
        ctl.pause().stop().destroy();
        // A fresh activity, so what it shows can only come from saved choices.
        a = Device.open(HeadlinesFragment.MP_TX).get();
        Device.idle(a);
        assertTrue(((CheckBox) v(R.id.cb_tx_ant_b)).isChecked() && ((CheckBox) v(R.id.pmact_checkBox)).isChecked());
        // Expects bandwidth 1, channel 3, rate 11, power A 40 and count "300" exactly as chosen
        // before.
        assertEquals("1|3|11|40|300", pos(R.id.sp_tx_bw) + "|" + pos(R.id.sp_tx_channel) + "|"
                + pos(R.id.sp_tx_data_rate) + "|" + pos(R.id.sp_tx_pwr_idx_a) + "|" + text(R.id.et_tx_pkt_cnt));
    }

    /**
     * Carrier suppression (mode index 2) refuses an empty length, rate index 4 and a count of 5.
     * It starts with rate index 3 and count 0, which the state records as tx=1, tx_mode=cs and
     * rate=22.
     */
    @Test
    public void carrierSuppressionNeedsCckRateAndEndlessCount() {
        a = Device.open(HeadlinesFragment.MP_TX).get();
        v(R.id.cb_tx_ant_a).performClick();
        type(R.id.et_tx_pkt_len, "");
        refused(R.string.tx_pkt_len_not_found);
        type(R.id.et_tx_pkt_len, "100");
        pick(R.id.sp_tx_mode, 2);
        pick(R.id.sp_tx_data_rate, 4);
        refused(R.string.tx_cs_invalid_rate);
        pick(R.id.sp_tx_data_rate, 3);
        type(R.id.et_tx_pkt_cnt, "5");
        refused(R.string.tx_cs_invalid_pkt_count);
        type(R.id.et_tx_pkt_cnt, "0");
        v(R.id.tb_tx_start_stop).performClick();
        Device.waitFor("start result", () -> text(R.id.tv_tx_result).contains("mp_ctx background,cs"));
        assertEquals("1|cs|22", key("tx") + "|" + key("tx_mode") + "|" + key("rate"));
        v(R.id.tb_tx_start_stop).performClick();
        // Waits until the device reports tx=0 and the screen shows the stop output.
        Device.waitFor("stop", () -> "0".equals(key("tx")) && text(R.id.tv_tx_result).contains("mp_ctx stop"));
    }
}
