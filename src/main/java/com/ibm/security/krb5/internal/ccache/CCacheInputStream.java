package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.Krb5InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads MIT's credential cache format, versions 0x0503 and 0x0504 (big-endian numbers;
 * the version read is kept in {@code shortValue}).
 */
public class CCacheInputStream extends Krb5InputStream {

    /**
     * Creates a stream reading from the input.
     */
    public CCacheInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads the version and, for 0x0504, skips the header tags (the KDC time offset).
     *
     * @return the version
     * @throws IOException for another version
     */
    int readHeader() throws IOException {
        // readShortField keeps the version in shortValue, which readCredentials consults for each
        // entry.
        int version = readShortField();
        if (version != CCacheOutputStream.VERSION_3 && version != CCacheOutputStream.VERSION_4) {
            I18NException.throwIOException("Unsupported credentials cache version 0x"
                    + Integer.toHexString(version));
        }
        if (version == CCacheOutputStream.VERSION_4) {
            // The 0x0504 header is skipped whole by its 16-bit length, so its tags are never
            // parsed.
            skipNBytes(readShort());
        }
        return version;
    }

    /**
     * Reads a principal: name type, number of components, realm, components.
     */
    PrincipalName readPrincipal() throws IOException, KrbException {
        int type = readInt();
        int count = count();
        String realm = readString();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(readString());
        }
        return new PrincipalName(type, names.toArray(new String[0]), realm == null ? null : new Realm(realm));
    }

    /**
     * Reads one credentials entry.
     *
     * @return a {@link CCacheCredentials}, or a {@link ConfigEntry} for an entry whose
     *         server is in MIT's configuration realm
     */
    Object readCredentials() throws IOException, KrbException {
        PrincipalName cname = readPrincipal();
        PrincipalName sname = readPrincipal();
        // Read as 16 bits and sign-extended, so 0xFFFF gives -1.
        int etype = (short) readShort();
        if (shortValue == CCacheOutputStream.VERSION_3) {
            readShort(); // version 3 stores the enctype twice
        }
        EncryptionKey key = new EncryptionKey(data(), etype, null);
        KerberosTime authtime = readTime();
        KerberosTime starttime = readTime();
        KerberosTime endtime = readTime();
        KerberosTime renewTill = readTime();
        // Any nonzero byte is true; the -1 of read() at the end of the stream gives false rather
        // than an error.
        boolean isEncInSKey = read() > 0;
        int bits = readInt();
        TicketFlags flags = new TicketFlags();
        for (int i = 0; i < 32; i++) {
            // (bits << i) < 0 tests bit 31 - i, so bit 31 is flag 0: 0x40000000 sets flag 1 only.
            flags.set(i, (bits << i) < 0);
        }
        List<HostAddress> addrs = new ArrayList<>();
        for (int i = count(); i > 0; i--) {
            // Each address is a 16-bit type followed by counted octets.
            addrs.add(new HostAddress(readShort(), data()));
        }
        for (int i = count(); i > 0; i--) { // authorization data: not kept
            readShort();
            readBytes();
        }
        byte[] ticket = data();
        // Unlike the first ticket, an absent second ticket stays null.
        byte[] second = readBytes();
        String[] names = sname.getNameStrings();
        // A configuration entry needs at least two name components before names[1] is read; its
        // ticket bytes are a value, not a Ticket, so they are not parsed.
        if (CCacheOutputStream.CONF_REALM.equals(sname.getRealmString()) && names.length > 1
                && CCacheOutputStream.CONF_NAME.equals(names[0])) {
            return new ConfigEntry(names[1], names.length > 2 ? new PrincipalName(names[2]) : null, ticket);
        }
        return new CCacheCredentials(cname, sname, key, authtime, starttime, endtime, renewTill, isEncInSKey,
                flags, addrs.isEmpty() ? null : new HostAddresses(addrs.toArray(new HostAddress[0])), new Ticket(ticket),
                second == null ? null : new Ticket(second));
    }

    /* whether another entry follows: waits for its first byte, as available() need not tell */
    boolean hasMore() throws IOException {
        // The stream must support mark; the byte read is pushed back so the next readCredentials
        // starts at it.
        mark(1);
        boolean more = read() >= 0;
        reset();
        return more;
    }

    /* a time in seconds; 0 stands for none */
    private KerberosTime readTime() throws IOException {
        // Unsigned 32 bits, so times past 2038 do not go negative: 0x80000000 gives 2147483648
        // seconds.
        long seconds = readInt() & 0xFFFFFFFFL;
        return seconds == 0 ? null : new KerberosTime(seconds * 1000);
    }

    /* a number of items; they are read one by one, so a bad count ends at the stream's end */
    private int count() throws IOException {
        int n = readLength();
        // A negative count is rejected before any loop uses it.
        if (n < 0) {
            I18NException.throwIOException("Bad credentials cache count " + n);
        }
        return n;
    }

    /* counted octets, empty for none */
    private byte[] data() throws IOException {
        byte[] b = readBytes();
        // Empty rather than null, so EncryptionKey and Ticket are never given null.
        return b == null ? new byte[0] : b;
    }
}
