package com.belvovio.utils;

/**
 * Stand-in for the maker's utility class com.belvovio.utils.Hex, which can't be had: bytes as
 * upper-case hexadecimal text.
 */
public class Hex {

    public static String encodeToString(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) text.append(String.format("%02X", b & 0xff));
        return text.toString();
    }
}
