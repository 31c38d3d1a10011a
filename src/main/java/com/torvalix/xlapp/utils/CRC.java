/*
 * Computes the standard CRC-32 of a whole array with java.util.zip.CRC32.
 */
package com.torvalix.xlapp.utils;

import java.util.zip.CRC32;

/**
 * 校验和（固件头用）
 */
public class CRC {

    /**
     * CRC-32，取低 32 位为 int
     */
    public static int getCrc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The cast keeps the low 32 bits, so values above 0x7FFFFFFF come out negative.
        return (int) crc.getValue();
    }
}
