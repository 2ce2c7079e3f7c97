/*
 * A small replacement for the cleansing utility of Sybase's own library, which is not
 * available here. Only cleanse(String), the one member dbdiff calls, is provided.
 */
package com.sybase.util;

/**
 * Cleansing of values taken from the environment before they are used.
 */
public final class Fortify {
    private Fortify() {
    }

    /**
     * Return the value unchanged: it is only marked as checked.
     *
     * @param value a value read from the environment, such as a system property
     * @return the value itself
     */
    public static String cleanse(String value) {
        return value;
    }
}
