package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A network address (HostAddress of RFC 4120 5.2.5): its type (2 IPv4, 24 IPv6) and octets.
 */
public class HostAddress {

    /** The address type. */
    public final int addrType;
    /** The address octets. */
    public final byte[] address;

    /**
     * Creates an address of the given type.
     */
    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        // Cloned so that later changes to the caller's array do not alter this address.
        this.address = address.clone();
    }

    /**
     * Creates the address of an IPv4 (type 2) or IPv6 (type 24) host.
     */
    public HostAddress(InetAddress inetAddress) {
        // Any InetAddress that is not an Inet6Address is taken as IPv4, type 2.
        this(inetAddress instanceof Inet6Address ? 24 : 2, inetAddress.getAddress());
    }

    /**
     * Decodes a HostAddress.
     *
     * @throws Asn1Exception if the DER is not a HostAddress
     */
    public HostAddress(DerValue der) throws Asn1Exception {
        DerValue[] f = Asn1Fields.read(der, -1, 2);
        try {
            this.addrType = Asn1Fields.need(f, 0).getInteger();
            // The octets are kept as decoded; their length is not checked against the type.
            this.address = Asn1Fields.need(f, 1).getOctetString();
        } catch (IOException e) {
            throw Asn1Fields.parseError(e);
        }
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() {
        DerOutputStream f = new DerOutputStream();
        Asn1Fields.putInteger(f, 0, addrType);
        Asn1Fields.putOctets(f, 1, address);
        return Asn1Fields.sequence(f, -1);
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the type and every octet match; hashCode is built from the same two
        // parts.
        return o instanceof HostAddress && ((HostAddress) o).addrType == addrType
                && Arrays.equals(((HostAddress) o).address, address);
    }

    @Override
    public int hashCode() {
        return addrType * 31 + Arrays.hashCode(address);
    }
}
