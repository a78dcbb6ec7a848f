/*
 * Converts an object identifier between its dotted text and the contents octets of its DER
 * encoding. The string constructor parses and checks the arcs, then packs them with writeArc; the
 * package-private byte constructor rebuilds the dotted text from the octets. Each arc is written
 * big-endian in 7-bit groups, with the high bit set on every group but an arc's last. The first
 * two arcs share one number, 40 × first + second. Equality and hashing use only the encoding, so
 * "1.02.3" equals "1.2.3" even though toString returns the text each was made from.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER: its dotted form and the contents octets of its DER encoding.
 */
public final class ObjectIdentifier {

    private final byte[] encoding;
    private final String dotted;

    /**
     * Creates an object identifier from its dotted form, for example "1.2.840.113554.1.2.2".
     *
     * @throws IOException if the string is not a valid object identifier
     */
    public ObjectIdentifier(String dotted) throws IOException {
        String[] parts = dotted.split("\\.");
        // A single arc such as "1" has no second arc, so it is rejected.
        if (parts.length < 2) {
            throw new IOException("Invalid object identifier: " + dotted);
        }
        long[] arcs = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                arcs[i] = Long.parseLong(parts[i]);
                // parseLong accepts "-5", so a negative arc is turned into the same
                // NumberFormatException that the catch below maps to IOException.
                if (arcs[i] < 0) {
                    throw new NumberFormatException(parts[i]);
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException("Invalid object identifier: " + dotted);
        }
        // The first arc must be 0, 1 or 2, and under 0 or 1 the second must be at most 39, so that
        // 40 × first + second can be split back apart.
        if (arcs[0] > 2 || (arcs[0] < 2 && arcs[1] > 39)) {
            throw new IOException("Invalid object identifier: " + dotted);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For 1.2.840: 1 × 40 + 2 = 42 gives 0x2A; 840 needs two groups, 6 and 72, written as 0x86
        // 0x48.
        writeArc(out, arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            writeArc(out, arcs[i]);
        }
        this.encoding = out.toByteArray();
        this.dotted = dotted;
    }

    /**
     * Creates an object identifier from the contents octets of its DER encoding.
     */
    ObjectIdentifier(byte[] contents) throws IOException {
        // The last octet must have its high bit clear, so the final arc is finished and none is
        // dropped in the loop.
        if (contents.length == 0 || (contents[contents.length - 1] & 0x80) != 0) {
            throw new IOException("Invalid object identifier encoding");
        }
        StringBuilder sb = new StringBuilder();
        long arc = 0;
        boolean first = true;
        for (byte b : contents) {
            arc = (arc << 7) | (b & 0x7f);
            if ((b & 0x80) == 0) {
                if (first) {
                    // The first number is split with the top arc capped at 2: 42 gives 1.2, while
                    // 120 gives 2.40 rather than 3.0.
                    long top = Math.min(arc / 40, 2);
                    sb.append(top).append('.').append(arc - top * 40);
                    first = false;
                } else {
                    sb.append('.').append(arc);
                }
                // The arc accumulator is reset only at an octet with the high bit clear, where an
                // arc ends.
                arc = 0;
            }
        }
        this.encoding = contents.clone();
        this.dotted = sb.toString();
    }

    private static void writeArc(ByteArrayOutputStream out, long arc) {
        int groups = 1;
        // Counts 7-bit groups until the shift leaves nothing; arc 0 still gets one group and is
        // written as 0x00.
        while ((arc >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            int b = (int) ((arc >>> (7 * i)) & 0x7f);
            out.write(i == 0 ? b : b | 0x80);
        }
    }

    byte[] getEncoding() {
        // Callers get a clone, so they cannot change the array that equals and hashCode depend on.
        return encoding.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier
                && Arrays.equals(encoding, ((ObjectIdentifier) other).encoding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoding);
    }

    @Override
    public String toString() {
        return dotted;
    }
}
