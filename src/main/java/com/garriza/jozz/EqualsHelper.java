package com.garriza.jozz;

/**
 * Null-safe equality: two nulls are equal.
 */
final class EqualsHelper {

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
