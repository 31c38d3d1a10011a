/*
 * Converts between byte arrays and strings or numbers for device data. It provides hex dumps for
 * logs, GBK text with zero padding, and little-endian integers written into or read from a
 * caller's array at an offset. The put methods share one loop that writes the low byte first, and
 * getLong reads the same layout back.
 */
package com.torvalix.xlapp.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * 字节工具：设备文本用 GBK，整数为小端
 */
public class ByteUtil {

    private static final Charset GBK = Charset.forName("GBK");

    /**
     * 十六进制，字节间以空格分隔（日志用）
     */
    public static String bytetoHex(byte[] b) {
        if (b == null) {
            return "";
        }
        // Capacity of three chars per byte fits two digits plus a space; for example, {0x0A, 0xFF}
        // gives "0A FF".
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking maps a negative byte to 0-255, so -1 prints as FF rather than FFFFFFFF.
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 十六进制，无分隔符
     */
    public static String bytetoShortHex(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            sb.append(String.format("%02X", v & 0xFF));
        }
        return sb.toString();
    }

    /**
     * GBK 解码，去掉末尾的 0x00
     */
    public static String getString(byte[] b) {
        if (b == null) {
            return "";
        }
        int len = b.length;
        // Only trailing zero padding is trimmed; zeros in the middle stay. An all-zero array
        // decodes from length 0.
        while (len > 0 && b[len - 1] == 0) {
            len--;
        }
        return new String(b, 0, len, GBK);
    }

    /**
     * GBK 编码
     */
    public static byte[] getBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(GBK);
    }

    /**
     * GBK 编码为恰好 len 个字节：不足补 0，超出截断（不截断半个汉字）
     */
    public static byte[] checkLen(String s, int len) {
        // The result is always exactly len bytes, and unused tail bytes stay 0, which is the
        // padding getString strips.
        ByteBuffer out = ByteBuffer.allocate(len);
        if (s != null) {
            // encode stops with OVERFLOW when a character's full byte sequence does not fit, so a
            // two-byte character is never split. For example, "a中" with len 2 gives 'a' then 0.
            // Malformed or unmappable input becomes the encoder's replacement bytes.
            GBK.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .encode(CharBuffer.wrap(s), out, true);
        }
        return out.array();
    }

    public static void putShort(byte[] b, short v, int index) {
        put(b, v, index, 2);
    }

    public static void putInt(byte[] b, int v, int index) {
        put(b, v, index, 4);
    }

    public static void putLong(byte[] b, long v, int index) {
        put(b, v, index, 8);
    }

    /**
     * Reads 8 bytes little-endian starting at index: the loop starts at the highest byte and
     * shifts left, so 01 00 00 00 00 00 00 00 gives 1. 0xFFL keeps each byte unsigned.
     */
    public static long getLong(byte[] b, int index) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | (b[index + i] & 0xFFL);
        }
        return v;
    }

    private static void put(byte[] b, long v, int index, int size) {
        for (int i = 0; i < size; i++) {
            // Byte i takes bits 8i to 8i+7, so putInt of 0x12345678 writes 78 56 34 12. The caller
            // must ensure index + size <= b.length, or an ArrayIndexOutOfBoundsException is
            // thrown.
            b[index + i] = (byte) (v >> (8 * i));
        }
    }
}
