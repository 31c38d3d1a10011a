/*
 * Records a short track as a guest to reach the edit screen. A fix comes first, then recording
 * starts, a second fix about 11 m north follows, and recording stops. The test then checks the
 * name and time rules. Leaving with back must delete the new track and reset
 * MapFragment.mTraceDbId to -1.
 */
package com.torvalix.xlapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvalix.xlapp.MainActivity;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.db.TraceDBHelper;
import com.torvalix.xlapp.hosts.Phone;
import com.torvalix.xlapp.map.fragments.MapFragment;
import com.torvalix.xlapp.user.activity.LoginActivity;
import com.torvalix.xlapp.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The edit screen after a recording: it needs a name and valid times; back throws the track away. */
@RunWith(RobolectricTestRunner.class)
public class TraceEditActivityTest {

    @Test
    public void nameAndTimesAreCheckedAndBackDeletesTheNewTrack() throws Exception {
        Phone phone = Phone.withLocale("zh-CN");
        SpUtils.putKeyBoolean("P_IS_FIRST", false);
        phone.launch().waitFor(LoginActivity.class);
        phone.gpsFix(39.9, 116.4, 50);
        phone.tap(R.id.youke).waitFor(MainActivity.class);
        phone.tap(R.id.btnBegin).gpsFix(39.9001, 116.4, 50);
        phone.tap(R.id.btnStop).waitFor(TraceEditActivity.class);

        phone.type(R.id.editContent, "").tap(R.id.btnSave);
        assertEquals("请输入线路名称", phone.lastToast());
        // "25:61" is out of range and has no seconds, so it fails the full date-time format and
        // the screen stays open.
        phone.type(R.id.editContent, "试走").type(R.id.editEndTime, "2026-12-14 25:61").tap(R.id.btnSave);
        assertEquals("时间格式错误，格式为：yyyy-MM-dd HH:mm:ss", phone.lastToast());
        assertTrue(phone.current() instanceof TraceEditActivity);

        phone.back().waitFor(MainActivity.class);
        TraceDBHelper db = new TraceDBHelper(phone.app());
        assertTrue(db.getMainAll().isEmpty());
        db.close();
        assertEquals(-1, MapFragment.mTraceDbId);
    }
}
