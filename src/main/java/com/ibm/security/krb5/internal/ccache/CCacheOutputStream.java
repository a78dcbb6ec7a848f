package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.Krb5OutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes MIT's credential cache format, version 0x0504 unless another version is given.
 */
public class CCacheOutputStream extends Krb5OutputStream {
    static final int VERSION_3 = 0x0503;
    static final int VERSION_4 = 0x0504;
    /* MIT's realm and first name component of configuration entries */
    static final String CONF_REALM = "X-CACHECONF:";
    static final String CONF_NAME = "krb5_ccache_conf_data";

    /**
     * Creates a stream writing version 0x0504.
     */
    public CCacheOutputStream(OutputStream out) {
        super(out, VERSION_4);
    }

    /**
     * Creates a stream writing the version, 0x0503 or 0x0504.
     */
    public CCacheOutputStream(OutputStream out, int version) {
        super(out, version);
    }

    /**
     * Writes the header: the version, for 0x0504 a KDC time offset tag of zero, and the
     * principal.
     */
    public void writeHeader(PrincipalName principal) throws IOException {
        writeShort(version);
        if (version == VERSION_4) {
            // The tag list is 12 bytes: a 2-byte tag, a 2-byte length of 8, then two 4-byte zero
            // offsets (2 + 2 + 4 + 4 = 12).
            writeShort(12); // header length
            writeShort(1); // tag: KDC time offset
            writeShort(8);
            writeInt(0); // seconds
            writeInt(0); // microseconds
        }
        writePrincipal(principal.getNameType(), principal.getRealmString(), principal.getNameStrings());
    }

    /**
     * Writes credentials.
     */
    public void writeCredentials(CCacheCredentials c) throws IOException {
        writePrincipal(c.cname.getNameType(), c.cname.getRealmString(), c.cname.getNameStrings());
        writePrincipal(c.sname.getNameType(), c.sname.getRealmString(), c.sname.getNameStrings());
        writeShort(c.key.getEType());
        // Version 0x0503 writes the key type twice and 0x0504 once, so readers of each version
        // stay aligned.
        if (version == VERSION_3) {
            writeShort(c.key.getEType());
        }
        writeData(c.key.getBytes());
        writeTime(c.authtime);
        writeTime(c.starttime);
        writeTime(c.endtime);
        writeTime(c.renewTill);
        writeByte(c.isEncInSKey ? 1 : 0);
        int bits = 0;
        // Flag i goes to bit 31 - i, so flag 0 is the top bit. Flags 1 and 2 alone give 0x40000000
        // | 0x20000000 = 0x60000000.
        for (int i = 0; i < 32; i++) {
            bits |= c.flags.get(i) ? 1 << (31 - i) : 0;
        }
        writeInt(bits);
        // A null address list is written as a count of zero.
        HostAddress[] addrs = c.caddr == null ? new HostAddress[0] : c.caddr.getAddresses();
        writeInt(addrs.length);
        for (HostAddress a : addrs) {
            writeShort(a.addrType);
            writeData(a.address);
        }
        writeInt(0); // no authorization data
        writeData(c.ticket.asn1Encode());
        // Without a second ticket, an empty data field of length 0 is written.
        writeData(c.secondTicket == null ? new byte[0] : c.secondTicket.asn1Encode());
    }

    /**
     * Writes a configuration entry as MIT does: credentials of the client for the server
     * {@code krb5_ccache_conf_data/NAME[/PRINCIPAL]@X-CACHECONF:} with the value as the
     * ticket and all else empty.
     */
    public void writeConfigEntry(PrincipalName client, ConfigEntry entry) throws IOException {
        writePrincipal(client.getNameType(), client.getRealmString(), client.getNameStrings());
        writePrincipal(PrincipalName.KRB_NT_PRINCIPAL, CONF_REALM, entry.principal == null
                ? new String[] { CONF_NAME, entry.name }
                : new String[] { CONF_NAME, entry.name, entry.principal.toString() });
        // The fields keep the layout of writeCredentials so readers parse both alike; here every
        // field is zero or empty.
        writeShort(0); // no key
        if (version == VERSION_3) {
            writeShort(0);
        }
        // Zero length of the key data.
        writeInt(0);
        for (int i = 0; i < 4; i++) { // no times
            writeInt(0);
        }
        writeByte(0);
        writeInt(0); // flags
        writeInt(0); // addresses
        writeInt(0); // authorization data
        // The value sits where a credential's ticket would be.
        writeData(entry.getData());
        writeInt(0); // no second ticket
    }

    /**
     * The component count comes before the realm, and the realm is not part of that count.
     */
    private void writePrincipal(int type, String realm, String[] names) throws IOException {
        writeInt(type);
        writeInt(names.length);
        // A null realm is written as an empty string.
        writeString(realm == null ? "" : realm);
        for (String n : names) {
            writeString(n);
        }
    }

    private void writeTime(KerberosTime t) throws IOException {
        // Whole seconds, with milliseconds dropped (1999 ms gives 1); null is written as 0.
        writeInt(t == null ? 0 : (int) (t.getTime() / 1000));
    }

    private void writeData(byte[] b) throws IOException {
        writeInt(b.length);
        write(b);
    }
}
