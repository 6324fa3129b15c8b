/*
 * Static byte encoders for report packets; every number is written low byte first, and blocks
 * carry a two-byte length prefix.
 */
package com.cm.base.infoc.util;

import java.nio.charset.Charset;

/**
 * Little-endian numbers, string bytes and length-prefixed byte blocks for the report packets.
 */
public final class ByteWriter {

    public static byte[] writeShort(short value) {
        // Example: 0x1234 gives {0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] writeInt(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] writeLong(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Byte i takes bits 8i to 8i+7, so index 0 holds the lowest byte.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    public static byte[] writeByte(byte value) {
        return new byte[]{value};
    }

    /** The string's UTF-8 bytes; null for null. */
    public static byte[] toBytes(String value) {
        return value == null ? null : value.getBytes(Charset.forName("UTF-8"));
    }

    /** A 2-byte length, then the bytes (just a zero length for null). */
    public static byte[] encodeBytes(byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] out = new byte[2 + length];
        // Only the low 16 bits of the length are kept: {1,2,3} gives {3,0,1,2,3}, while a
        // 70000-byte block gets the prefix 4464 and all its bytes are still copied.
        System.arraycopy(writeShort((short) length), 0, out, 0, 2);
        if (length > 0) {
            System.arraycopy(data, 0, out, 2, length);
        }
        return out;
    }
}
