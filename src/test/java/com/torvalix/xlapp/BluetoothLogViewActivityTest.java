package com.torvalix.xlapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.hosts.RadioStandIn;
import com.torvalix.xlapp.service.BluetoothLeService;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth log shows the frames going out to the radio and coming in from it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLogViewActivityTest {

    /**
     * Depth-first search of a view tree for the first Button whose label equals text, returning
     * null when none matches. A view that is not a ViewGroup ends the loop at once, because the
     * instanceof check fails.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void framesToAndFromTheRadioAreListed() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        SpUtils.putKeyString(BluetoothLeService.KEY_DEFAULT_ADDRESS, RadioStandIn.ADDRESS);
        // A locally created member's id serves as the user id, together with a token and the
        // default radio address, so launch goes to the main screen and not to login.
        SpUtils.putKeyString(SpUtils.USER_UID, new MemberInfoDBHelper(phone.app())
                .createMember("老张", "01", "男", "40", "", "", "13800000009", ""));
        SpUtils.putKeyString(SpUtils.TOKEN, "t-1");
        phone.launch();
        phone.waitFor(MainActivity.class);
        phone.current().startActivity(new Intent(phone.current(), BluetoothLogViewActivity.class));
        BluetoothLogViewActivity log = phone.waitFor(BluetoothLogViewActivity.class);
        EditText text = log.findViewById(R.id.editText1);
        // The clear button is pressed before the wait, so the frames matched below are ones logged
        // after this point.
        button(log.getWindow().getDecorView(), log.getString(R.string.layout_clear)).performClick();

        // the main screen asks the radio's version a few seconds after connecting: out and in live
        phone.waitUntil(() -> text.getText().toString().contains("*收09 AA 01 A2 05 31 2E 32 2E 30\n"));
        // The request only has to be present once its answer is, and each must be a whole line
        // ending in a newline.
        assertTrue(text.getText().toString().contains("*发AA 01 A2\n"));

        // and kept for the next time the screen opens; the closed screen no longer listens
        phone.back();
        // No receiver may remain for the incoming-data action after back, which shows the screen
        // unregisters when it closes.
        assertTrue(shadowOf(phone.app()).getReceiversForIntent(
                new Intent(BluetoothLogViewActivity.ACTION_DATA_AVAILABLE_IN)).isEmpty());
        phone.current().startActivity(new Intent(phone.current(), BluetoothLogViewActivity.class));
        BluetoothLogViewActivity again = phone.waitFor(BluetoothLogViewActivity.class);
        String history = ((EditText) again.findViewById(R.id.editText1)).getText().toString();
        assertTrue(history.contains("*发AA 01 A2\n*收09 AA 01 A2 05 31 2E 32 2E 30\n"));
    }
}
