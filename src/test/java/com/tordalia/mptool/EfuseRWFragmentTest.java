/*
 * Exercises the efuse read/write screen. Bad offset, length and value inputs must raise a warning
 * dialog without any command reaching Device. A two-byte write is then read back, found in the
 * logical and raw maps, and the three fields must survive closing and reopening the screen. A
 * second test checks that recreating the activity leaves a single view under the content frame.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordalia.Device;
import com.tordalia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EfuseRWFragmentTest {
    ArticleActivity a;

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fills all three fields at once, so every check starts from a known set of inputs.
     */
    void type(String offset, String length, String value) {
        ((EditText) a.findViewById(R.id.et_efuserw_offset_txt)).setText(offset);
        ((EditText) a.findViewById(R.id.et_efuserw_length_txt)).setText(length);
        ((EditText) a.findViewById(R.id.et_efuserw_value_txt)).setText(value);
    }

    /** Clicks the button and waits for the command's result to show. */
    String press(int button) {
        TextView result = a.findViewById(R.id.tv_efuserw_result);
        // Clearing first means the wait below ends on this command's output rather than on text
        // left by the previous one.
        result.setText("");
        a.findViewById(button).performClick();
        Device.waitFor("result", () -> result.getText().length() > 0);
        return result.getText().toString();
    }

    String warning(int button) {
        String before = Device.state();
        a.findViewById(button).performClick();
        // The whole state of Device must be unchanged, so any command sent despite the bad input
        // fails here.
        assertEquals("nothing sent", before, Device.state());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void writesReadsBackDumpsMapsAndKeepsFields() {
        Device.ready();
        Device.target24();
        ActivityController<ArticleActivity> c = Device.open(HeadlinesFragment.MP_EFUSE_RW);
        a = c.get();

        type("zz", "2", "12");
        assertEquals(a.getString(R.string.efuserw_offset_invalid_hex), warning(R.id.btn_efuserw_read));
        type("1A", "0x1A", "12");
        assertEquals(a.getString(R.string.efuserw_length_invalid_dec), warning(R.id.btn_efuserw_read));
        // 99999999999 is decimal but exceeds the int range, and it is rejected with the same
        // message as a hex length.
        type("1A", "99999999999", "12");
        assertEquals(a.getString(R.string.efuserw_length_invalid_dec), warning(R.id.btn_efuserw_read));
        type("1A", "2", "12ag");
        assertEquals(a.getString(R.string.efuserw_value_invalid_hex), warning(R.id.btn_efuserw_write));

        type("0x1A", "2", "12ab");
        // "12ab" at 0x1A with length 2 is split into one byte per address: 0x12 = 18 at 0x1A and
        // 0xAB = 171 at 0x1B, as the state shows.
        assertTrue(press(R.id.btn_efuserw_write).contains("wmap 0x01A: 2 bytes written"));
        assertTrue(Device.state().contains("e_01a=18\ne_01b=171\n"));
        type("1A", "2", "");
        assertTrue(press(R.id.btn_efuserw_read).contains("efuse_get:0x12 0xAB"));
        assertEquals("12AB", text(R.id.et_efuserw_value_txt));

        // The logical map shows the bytes at 0x1A; the raw map as section 3's header and word.
        String map = press(R.id.btn_efuserw_read_map);
        // The row at 0x010 holds offsets 0x10 to 0x1F, so 0x1A and 0x1B are its eleventh and
        // twelfth columns.
        assertTrue(map, map.contains("\n0x010  FF FF FF FF FF FF FF FF FF FF 12 AB FF FF FF FF\n"));
        assertTrue(press(R.id.btn_efuserw_read_raw).contains("\n0x000  3D 12 AB FF FF"));
        assertEquals("12AB", text(R.id.et_efuserw_value_txt));

        c.pause().stop().destroy();
        a = Device.open(HeadlinesFragment.MP_EFUSE_RW).get();
        assertEquals("1A", text(R.id.et_efuserw_offset_txt));
        assertEquals("2", text(R.id.et_efuserw_length_txt));
        assertEquals("12AB", text(R.id.et_efuserw_value_txt));
    }

    @Test
    public void aRecreatedScreenHoldsOneFragment() {
        Device.ready();
        ActivityController<ArticleActivity> c = Device.open(HeadlinesFragment.MP_EFUSE_RW);
        c.recreate();
        // A second fragment added on recreation would make this count 2.
        assertEquals(1, ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildCount());
    }
}
