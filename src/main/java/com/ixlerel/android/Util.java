/*
 * True for a null string or one of length zero.
 */
package com.ixlerel.android;

public class Util {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
