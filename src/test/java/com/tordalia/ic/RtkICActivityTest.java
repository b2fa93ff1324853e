/*
 * Checks the IC setup screen that the launcher opens. It checks how each chip choice fills the
 * band, bandwidth and antenna controls, and that the choices are saved when the screen is left.
 * Later it checks that they are read back on the next start. Selections go through pick, which
 * runs the main looper so the screen's reactions have happened before each assert. The saved
 * values are read both from mp_settings and from ArticleActivity's static fields.
 */
package com.tordalia.ic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordalia.Device;
import com.tordalia.R;
import com.tordalia.main.RtkMainActivity;
import com.tordalia.mptool.ArticleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RtkICActivityTest {

    /**
     * Copies the adapter's entries so a whole list can be compared at once; each entry is cast to
     * String, so any other item type throws.
     */
    static String[] items(Spinner sp) {
        Adapter a = sp.getAdapter();
        String[] out = new String[a.getCount()];
        for (int i = 0; i < out.length; i++) out[i] = (String) a.getItem(i);
        return out;
    }

    /**
     * The screen reacts to a selection only after the main looper runs, so idling here makes the
     * dependent controls current.
     */
    static void pick(Spinner sp, int pos) {
        sp.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupIsLoadedSavedAndRestored() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent resolves to this screen, so the test starts it as the launcher would.
        assertEquals(RtkICActivity.class.getName(), launch.getComponent().getClassName());
        // Set before setup so the screen reads mp_settings under the newer mode rules.
        Device.target24();
        ActivityController<RtkICActivity> ctl = Robolectric.buildActivity(RtkICActivity.class, launch).setup();
        RtkICActivity a = ctl.get();
        assertEquals("Version: 1.0", ((TextView) a.findViewById(R.id.tv_ver_info)).getText().toString());

        // Picking 8814AU loads its row: 5G, AC, the AC bandwidths and 3-stream antennas.
        Spinner ic = a.findViewById(R.id.sp_ic_ic);
        Spinner bw = a.findViewById(R.id.sp_ic_bw);
        Spinner ant = a.findViewById(R.id.sp_ic_ant);
        CheckBox g5 = a.findViewById(R.id.cb_ic_5g);
        CheckBox ac = a.findViewById(R.id.cb_ic_ac);
        CheckBox bt = a.findViewById(R.id.cb_ic_bt);
        // Index 2 of the chip list is 8814AU.
        pick(ic, 2);
        assertTrue(g5.isChecked() && ac.isChecked() && ac.isEnabled() && !bt.isChecked());
        assertArrayEquals(new String[] {"80MHz", "160MHz"}, items(bw));
        assertArrayEquals(new String[] {"3T3R", "4T4R"}, items(ant));
        // The antenna list preselects its second entry, 4T4R, not the first.
        assertEquals(1, ant.getSelectedItemPosition());

        // Unchecking 5G unchecks and locks AC and falls back to the non-AC list.
        g5.performClick();
        assertFalse(ac.isChecked() || ac.isEnabled());
        // Without 5G the bandwidth list shrinks to the single non-AC entry.
        assertArrayEquals(new String[] {"40MHz"}, items(bw));

        // 8723BS: one stream, BT.
        pick(ic, 0);
        // After the earlier 5G change, choosing 8723BS replaces the antenna list with all four
        // stream counts.
        assertArrayEquals(new String[] {"1T1R", "2T2R", "3T3R", "4T4R"}, items(ant));
        assertTrue(bt.isChecked());
        pick(ant, 0);
        // The init toggle sets the static flag, and a second click clears it again.
        a.findViewById(R.id.mp_init_toggleButton).performClick();
        assertTrue(ArticleActivity.MANUAL_ENABLE_WIFI);
        a.findViewById(R.id.mp_init_toggleButton).performClick();
        assertFalse(ArticleActivity.MANUAL_ENABLE_WIFI);

        // Next opens the function list; leaving saves the choices.
        a.findViewById(R.id.btn_ic_next).performClick();
        assertEquals(RtkMainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The saved values are read only after destroy, so saving happens while the screen is
        // being left.
        ctl.pause().stop().destroy();
        SharedPreferences pref = app.getSharedPreferences("mp_settings", 0);
        assertEquals("8723BS", pref.getString("ic_ic", ""));
        // ic_bw stores a list position, not a label, so -1 as default would show that nothing was
        // saved.
        assertEquals(1, pref.getInt("ic_bw", -1));
        assertEquals(0, pref.getInt("ic_ant", -1));
        assertTrue(pref.getBoolean("ic_bt", false));
        assertEquals("8723BS", ArticleActivity.mICName);
        // Antenna position 0 gives RF type 0.
        assertEquals(0, ArticleActivity.mRfType);
        assertTrue(ArticleActivity.isSupportBT() && !ArticleActivity.isSupportAC());

        // The next start shows the saved choices.
        RtkICActivity b = Robolectric.buildActivity(RtkICActivity.class, launch).setup().get();
        // The restored selections are applied through the looper, so it is idled before reading
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((Spinner) b.findViewById(R.id.sp_ic_ic)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) b.findViewById(R.id.sp_ic_ant)).getSelectedItemPosition());
        assertTrue(((CheckBox) b.findViewById(R.id.cb_ic_bt)).isChecked());
        // 5G is unchecked because the restored 8723BS choices are applied rather than the 8814AU
        // row.
        assertFalse(((CheckBox) b.findViewById(R.id.cb_ic_5g)).isChecked());
    }
}
