/*
 * Checks the register read/write screen: MAC/BB writes of one, two and four bytes read back the
 * same value, an RF write and read on path B works, and bad input gives warnings and sends
 * nothing. The second test saves RF path D on a four-path IC and checks that a one-path IC falls
 * back to A. Whether a command reached Device is detected through its tick counter.
 */
package com.tordalia.mptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordalia.Device;
import com.tordalia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RegRWFragmentTest {
    ArticleActivity a;

    static String st(String key) {
        // (?m) makes ^ and $ match at each line, so the value on the key's line is returned, or
        // null when no line has the key.
        Matcher m = Pattern.compile("(?m)^" + key + "=(.*)$").matcher(Device.state());
        return m.find() ? m.group(1) : null;
    }

    static void pick(Spinner sp, int pos) {
        sp.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    EditText et(int id) {
        return a.findViewById(id);
    }

    /** Types the fields, clicks the button and waits for the command's result to show. */
    String press(int button, String offset, String value) {
        et(R.id.et_regrw_offset_txt).setText(offset);
        et(R.id.et_regrw_value_txt).setText(value);
        TextView result = a.findViewById(R.id.tv_regrw_result);
        // Cleared first, so the wait ends on this command's output and not the previous one's.
        result.setText("");
        a.findViewById(button).performClick();
        Device.waitFor("result", () -> result.getText().length() > 0);
        return result.getText().toString();
    }

    String warning(int button, String offset, String value) {
        String tick = st("tick");
        et(R.id.et_regrw_offset_txt).setText(offset);
        et(R.id.et_regrw_value_txt).setText(value);
        a.findViewById(button).performClick();
        // An unchanged tick means no command reached Device.
        assertEquals("nothing sent", tick, st("tick"));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Before
    public void setUp() {
        // Static and read by the screen, so it is set before each test; rf type 1 offers the path
        // B used below.
        ArticleActivity.mRfType = 1;
        Device.ready();
    }

    @Test
    public void writesAndReadsBackRegistersAndWarnsOnBadHex() {
        Device.target24();
        a = Device.open(HeadlinesFragment.MP_REG_RW).get();
        Spinner length = a.findViewById(R.id.sp_regrw_length);
        String[] values = {"5A", "1234", "89ABCDEF"};
        for (int i = 0; i < 3; i++) {
            // Spinner positions 0, 1 and 2 select the lengths matching the 1, 2 and 4 byte values.
            pick(length, i);
            // The write accepts a 0x prefix on both fields, and the read below uses the bare
            // offset.
            assertTrue(press(R.id.btn_regrw_macbb_write, "0x900", "0x" + values[i]).contains("wrote 0x" + values[i]));
            String out = press(R.id.btn_regrw_macbb_read, "900", "");
            // The regex puts a space after each byte pair except the last, so 89ABCDEF is expected
            // as "89 AB CD EF".
            assertTrue(out, out.endsWith("read_reg: " + values[i].replaceAll("(..)(?!$)", "$1 ")));
            assertEquals(values[i], et(R.id.et_regrw_value_txt).getText().toString());
        }
        // After the four-byte write, 0x900 holds the lowest byte 0xEF, kept in decimal as 239.
        assertEquals(String.valueOf(0xEF), st("r_0900"));

        // RF register on path B.
        pick((Spinner) a.findViewById(R.id.sp_regrw_rfpath), 1);
        press(R.id.btn_regrw_rf_write, "33", "12345");
        // The state key names path 1, which is B, and register 0x33; 0x12345 is kept as 74565.
        assertEquals(String.valueOf(0x12345), st("f_1_33"));
        press(R.id.btn_regrw_rf_read, "33", "");
        // The read-back is shown as six hex digits, zero-padded.
        assertEquals("012345", et(R.id.et_regrw_value_txt).getText().toString());

        assertEquals(a.getString(R.string.regrw_offset_invalid_hex), warning(R.id.btn_regrw_macbb_read, "x90", ""));
        assertEquals(a.getString(R.string.regrw_value_invalid_hex), warning(R.id.btn_regrw_rf_write, "33", "12G"));
        // A blank offset gets its own warning rather than the invalid-hex one.
        assertEquals(a.getString(R.string.regrw_offset_not_found), warning(R.id.btn_regrw_macbb_write, " ", "1"));
    }

    @Test
    public void savedRfPathBeyondTheIcsPathsIsNotRestored() {
        // 8814AU gives four paths; D is kept on leaving; 8723BS gives path A only.
        ArticleActivity.mRfType = 3;
        ActivityController<ArticleActivity> c = Device.open(HeadlinesFragment.MP_REG_RW);
        pick((Spinner) c.get().findViewById(R.id.sp_regrw_rfpath), 3);
        c.pause().stop().destroy();
        ArticleActivity.mRfType = 0;
        a = Device.open(HeadlinesFragment.MP_REG_RW).get();
        Spinner path = a.findViewById(R.id.sp_regrw_rfpath);
        // Idle so the restored selection, if any, has been applied before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, path.getCount());
        assertEquals("A", path.getSelectedItem());
    }
}
