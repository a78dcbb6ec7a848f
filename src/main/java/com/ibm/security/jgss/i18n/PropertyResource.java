package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the general and the exception resource bundles. A key the bundle does not
 * hold (or a bundle that is not there) is used as the message pattern itself.
 */
public class PropertyResource implements I18NResource {

    /**
     * Both bundles load once, at class initialization; a missing bundle stays null and is not
     * looked up again.
     */
    private static final PropertyResource general = new PropertyResource("general");
    private static final PropertyResource exception = new PropertyResource("exception");

    private ResourceBundle bundle;

    private PropertyResource(String name) {
        try {
            // The base name is the package plus the name, e.g.
            // com.ibm.security.jgss.i18n.exception.
            bundle = ResourceBundle.getBundle(PropertyResource.class.getPackage().getName() + "." + name);
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    /**
     * Returns the resource of general messages.
     */
    public static PropertyResource getGeneralInstance() {
        return general;
    }

    /**
     * Returns the resource of exception messages.
     */
    public static PropertyResource getExceptionInstance() {
        return exception;
    }

    @Override
    public String getString(String key) {
        // A null key gives null.
        if (bundle != null && key != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }

    @Override
    public String getFormattedString(String key, Object[] values) {
        String pattern = getString(key);
        // A key missing from the bundle is formatted itself: "Wrong padding {0}" with 5 gives
        // "Wrong padding 5"; MessageFormat groups large numbers, so 1234 may show as "1,234".
        return pattern == null ? null : MessageFormat.format(pattern, values);
    }
}
