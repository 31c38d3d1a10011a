package com.torvalix.xlapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The radio's text and number fields. */
public class ByteUtilTest {

    @Test
    public void textTravelsAsGbkInFixedLengthFields() {
        byte[] nick = ByteUtil.checkLen("游客1230", 8);
        assertEquals(8, nick.length);
        assertEquals("游客1230", ByteUtil.getString(nick));

        byte[] padded = ByteUtil.checkLen("ab", 5);
        assertArrayEquals(new byte[] { 'a', 'b', 0, 0, 0 }, padded);
        assertEquals("ab", ByteUtil.getString(padded));

        // a field too short for the text is cut at a whole character
        assertEquals("游客", ByteUtil.getString(ByteUtil.checkLen("游客游客", 5)));
        assertEquals(4, ByteUtil.getBytes("队长").length);
    }

    @Test
    public void numbersRoundTripAtTheirIndex() {
        byte[] frame = new byte[12];
        ByteUtil.putLong(frame, 1765700000000L, 2);
        assertEquals(1765700000000L, ByteUtil.getLong(frame, 2));
        assertEquals(0, frame[0]);
        assertEquals(0, frame[11] & 0xF0);
        assertEquals("0A1BFF", ByteUtil.bytetoShortHex(new byte[] { 0x0A, 0x1B, (byte) 0xFF }));
    }
}
