/*
 * Runs Krb5CallbackHandler with System.in, System.out and System.err replaced, and checks that it
 * handles text output, name, password and text input callbacks. The warning text must go to
 * standard output and the prompts to standard error. The answers must come from three lines typed
 * on a simulated console. A confirmation callback must be rejected with
 * UnsupportedCallbackException. The original streams are restored before any assertion runs, so a
 * failed check cannot leave the JVM's streams redirected.
 */
package com.ibm.security.auth.callback;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.Test;

class Krb5CallbackHandlerTest {

    /** A console: each read hands over at most the next typed line. */
    static InputStream console(String... lines) {
        Deque<byte[]> queue = new ArrayDeque<>();
        for (String line : lines) {
            queue.add((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return new InputStream() {
            // Starts empty, so the first read polls the first queued line.
            byte[] current = new byte[0];
            int pos;

            @Override
            public int read() {
                // Once the current line is used up, the next queued line becomes current, and -1
                // reports the end only when no lines remain.
                if (pos == current.length) {
                    if (queue.isEmpty()) {
                        return -1;
                    }
                    current = queue.poll();
                    pos = 0;
                }
                // Masking with 0xff keeps bytes above 0x7f positive, so they are not mistaken for
                // the -1 end marker.
                return current[pos++] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                int n = 0;
                // Copies at least one byte and stops at len or at the end of the current line. A
                // bulk read therefore returns at most one line, as a terminal would, so the test
                // depends on the handler reading the line typed for each prompt.
                do {
                    int c = read();
                    if (c < 0) {
                        // Returns -1 only when the stream is already empty. After some bytes it
                        // returns their count, and the next call reports the end.
                        return n == 0 ? -1 : n;
                    }
                    b[off + n++] = (byte) c;
                } while (n < len && pos < current.length);
                return n;
            }
        };
    }

    @Test
    void promptsOnTheConsole() throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream prompts = new ByteArrayOutputStream();
        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        TextInputCallback text = new TextInputCallback("Realm: ");
        try {
            System.setIn(console("alice", "s3cret", "EXAMPLE.ORG"));
            System.setOut(new PrintStream(printed, true));
            // Prompts are captured apart from printed messages, so the final assertion can check
            // their exact order and that nothing else reaches standard error.
            System.setErr(new PrintStream(prompts, true));
            new Krb5CallbackHandler().handle(new Callback[] {
                    new TextOutputCallback(TextOutputCallback.WARNING, "ticket expires soon"),
                    name, password, text });
            assertThrows(UnsupportedCallbackException.class, () -> new Krb5CallbackHandler().handle(
                    new Callback[] { new ConfirmationCallback(0, new String[] { "ok" }, 0) }));
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("alice", name.getName());
        assertArrayEquals("s3cret".toCharArray(), password.getPassword());
        assertEquals("EXAMPLE.ORG", text.getText());
        assertTrue(printed.toString().contains("ticket expires soon"), printed.toString());
        assertEquals("Name: Password: Realm: ", prompts.toString());
    }
}
