package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages come from the exception resource.
 */
public final class I18NException {

    /**
     * Static helpers only; never instantiated.
     */
    private I18NException() {
    }

    private static String message(String key, Object[] values) {
        PropertyResource resource = PropertyResource.getExceptionInstance();
        // Null values select the unformatted message, so braces and quotes in it are left as they
        // are.
        return values == null ? resource.getString(key) : resource.getFormattedString(key, values);
    }

    /**
     * Throws a GSSException with the major and minor codes and the message of the key.
     */
    public static void throwGSSException(int major, int minor, String key) throws GSSException {
        // These methods return void but always throw; a caller that must return a value still
        // needs a return or throw after the call.
        throwGSSException(major, minor, key, null);
    }

    /**
     * Throws a GSSException with the major and minor codes and the formatted message of the key.
     */
    public static void throwGSSException(int major, int minor, String key, Object[] values)
            throws GSSException {
        // When the bundle lacks the key, the key itself is the pattern, so keys read as English
        // with {0} slots.
        throw new GSSException(major, minor, message(key, values));
    }

    /**
     * Throws an IllegalArgumentException with the message of the key.
     */
    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    /**
     * Throws an IllegalArgumentException with the formatted message of the key.
     */
    public static void throwIllegalArgumentException(String key, Object[] values) {
        throw new IllegalArgumentException(message(key, values));
    }

    /**
     * Throws an IllegalStateException with the message of the key.
     */
    public static void throwIllegalStateException(String key) {
        throwIllegalStateException(key, null);
    }

    /**
     * Throws an IllegalStateException with the formatted message of the key.
     */
    public static void throwIllegalStateException(String key, Object[] values) {
        throw new IllegalStateException(message(key, values));
    }

    /**
     * Throws an UnsupportedOperationException with the message of the key.
     */
    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }

    /**
     * Throws an IOException with the message of the key.
     */
    public static void throwIOException(String key) throws IOException {
        throw new IOException(message(key, null));
    }
}
