/*
 * Converts between byte arrays, hex text and boxed byte lists, and joins two arrays. Every method
 * builds a new array, list or string and leaves its input unchanged.
 */
package com.belvovio.ddna.controller.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ByteArrayUtils {

    /** Lower-case hex, two digits a byte. */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns a negative byte into 0..255, so byte -1 becomes 255 and prints as
            // "ff"; %02x pads 10 to "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Reads text of "\xNN" escapes (as the signature classes write their DigestInfo prefixes); any
     * other character is dropped.
     */
    public static byte[] fromHexString(String escaped) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each match reads the two characters after "\x" as hex, so "\x30\x41" gives 0x30 then
        // 0x41. A final "\x" with fewer than two characters after it ends the loop, and a non-hex
        // pair throws NumberFormatException.
        for (int i = escaped.indexOf("\\x"); i >= 0 && i + 4 <= escaped.length(); i = escaped.indexOf("\\x", i + 4)) {
            out.write(Integer.parseInt(escaped.substring(i + 2, i + 4), 16));
        }
        return out.toByteArray();
    }

    public static byte[] toBytes(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            // A null element in the list fails on unboxing with a NullPointerException.
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    public static ArrayList<Byte> toList(byte[] bytes) {
        ArrayList<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    public static byte[] concatenate(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
