/*
 * Stand-in for the analytics SDK's null and emptiness checks.
 */
package com.reyun.solar.engine.utils;

public final class Objects {

    private Objects() {
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean isNotNull(Object object) {
        return object != null;
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }
}
