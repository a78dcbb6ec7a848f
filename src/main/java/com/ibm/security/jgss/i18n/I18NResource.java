package com.ibm.security.jgss.i18n;

/**
 * A source of internationalized messages.
 */
public interface I18NResource {

    /**
     * Returns the message for the key, or the key itself when there is none.
     */
    String getString(String key);

    /**
     * Returns the message for the key with its {0}, {1}, ... filled from the values.
     */
    String getFormattedString(String key, Object[] values);
}
