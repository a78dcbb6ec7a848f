/*
 * Checks Debug's category switches: by default only the application category is on. out prints for
 * enabled categories only, and byte arrays appear as space-separated hex pairs. OPTS_ALL turns QOP
 * on and unset(OPTS_ALL) leaves nothing on. Setting OPTS_OFF clears a category set just before it.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    @Test
    void applicationCategoryIsOnByDefault() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Debug debug = new Debug();
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
        // Standard output is restored in finally, so a failure cannot leave it redirected for
        // other tests.
        try {
            System.setOut(new PrintStream(printed, true));
            debug.out(Debug.OPTS_CAT_APPLICATION, "context established");
            debug.out(Debug.OPTS_CAT_WRAP, "not printed");
            // The wrap category is enabled only after its first message was dropped, so the byte
            // array below is printed.
            debug.set(Debug.OPTS_CAT_WRAP);
            debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 1, 2, 3 });
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("context established"), text);
        assertFalse(text.contains("not printed"), text);
        assertTrue(text.contains("01 02 03"), text);
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        assertTrue(debug.toString().startsWith(Debug.class.getName()));
        debug.set(Debug.OPTS_CAT_MIC);
        // OPTS_OFF clears the MIC category set on the line above, so on() must report false.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }
}
