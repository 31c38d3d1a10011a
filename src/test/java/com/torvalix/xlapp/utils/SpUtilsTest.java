package com.torvalix.xlapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvalix.xlapp.net.requrest.NetEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The preference keys that other parts read under their own names. */
@RunWith(RobolectricTestRunner.class)
public class SpUtilsTest {

    @Test
    public void storedValuesAreReadUnderTheKeysOtherPartsUse() {
        // NetEngine reads the login token under its own literal key
        SpUtils.putKeyString(SpUtils.TOKEN, "abc123");
        assertEquals("abc123", SpUtils.getKeyString(NetEngine.USER_TOKEN, ""));

        AppConstant.setCurrentUserId("u-1");
        assertEquals("u-1", SpUtils.getKeyString(SpUtils.USER_UID, ""));

        AppConstant.saveXBInfo(5, 8, 3);
        assertEquals(3, SpUtils.getKeyInt("P_TEAM_MEMBER_NO", 0));
        assertTrue(SpUtils.getKeyBoolean("P_IS_FIRST", true));
        assertEquals(0L, SpUtils.getKeyLong("AGPS_TIME", 0));
    }
}
