/*
 * Checks that Krb5Debug prints only for the categories switched on, prefixing each line with its
 * label and the thread name, and that byte arrays come out as a hex dump. stdout is captured for
 * the test and restored in finally.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class Krb5DebugTest {

    @Test
    void printsOnlyTheCategoriesSwitchedOn() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Krb5Debug debug = new Krb5Debug("[test]");
        try {
            System.setOut(new PrintStream(printed, true));
            debug.set(Krb5Debug.AS);
            debug.out(Krb5Debug.AS, "asking for a ticket");
            // The dump must show these bytes as hex pairs and also carry the text KRB5 that the
            // test looks for.
            debug.out(Krb5Debug.AS, new byte[] { 0x4b, 0x52, 0x42, 0x35 });
            debug.out(Krb5Debug.TGS, "not printed");
            // After unset(ALL) the AS line is not printed, and the static on() must report false.
            debug.unset(Krb5Debug.ALL);
            debug.out(Krb5Debug.AS, "not printed either");
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("[test] " + Thread.currentThread().getName() + " asking for a ticket"), text);
        assertTrue(text.contains("4B 52 42 35"), text);
        assertTrue(text.contains("KRB5"), text);
        assertFalse(text.contains("not printed"), text);
        assertFalse(Krb5Debug.on());
    }
}
