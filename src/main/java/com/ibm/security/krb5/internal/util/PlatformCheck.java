package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Facts of the platform that the choice of character sets depends on.
 */
public class PlatformCheck {

    /** Returns true when the platform's default charset is UTF-8. */
    public static boolean isUtf8() {
        return Charset.defaultCharset().equals(StandardCharsets.UTF_8);
    }

    /** Returns true on a platform whose default charset does not encode ASCII as ASCII (EBCDIC). */
    public static boolean matches() {
        // Compares the default charset's encoding of "A" with its ASCII code 0x41. EBCDIC code
        // pages encode "A" as another value.
        return "A".getBytes(Charset.defaultCharset())[0] != 0x41;
    }
}
