package com.qualaro.alsharaoui;

final class EqualsUtil {

    private EqualsUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
