package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads a password typed on a console or handed in through a stream.
 */
public class Password {

    /**
     * Reads one line from the stream, byte by byte so that nothing after the line is consumed.
     *
     * @return the characters of the line without its end, or null at the end of the stream
     */
    public static char[] readPassword(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reading stops at LF, and CR is dropped, so CRLF line ends give the same password.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // An empty line gives an empty array. Only end of stream with nothing read gives null.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        byte[] bytes = line.toByteArray();
        CharBuffer chars = Charset.defaultCharset().decode(ByteBuffer.wrap(bytes));
        char[] password = Arrays.copyOf(chars.array(), chars.limit());
        // The byte and char buffers are overwritten so the password does not stay in them.
        Arrays.fill(bytes, (byte) 0);
        Arrays.fill(chars.array(), ' ');
        return password;
    }
}
