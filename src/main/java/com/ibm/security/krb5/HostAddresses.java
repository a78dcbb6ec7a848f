package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A list of network addresses (HostAddresses of RFC 4120 5.2.5, a SEQUENCE OF HostAddress).
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    /**
     * Creates the list from an array.
     */
    public HostAddresses(HostAddress[] addresses) {
        // The array is copied, so later changes to the caller's array do not reach this list. The
        // HostAddress objects are shared.
        this.addresses = addresses.clone();
    }

    /**
     * Decodes a HostAddresses.
     *
     * @throws Asn1Exception if the DER is not a SEQUENCE OF HostAddress
     */
    public HostAddresses(DerValue der) throws Asn1Exception {
        // An empty SEQUENCE OF gives an empty array.
        DerValue[] values = Asn1Fields.sequenceOf(der);
        addresses = new HostAddress[values.length];
        for (int i = 0; i < values.length; i++) {
            addresses[i] = new HostAddress(values[i]);
        }
    }

    /** Returns the addresses. */
    public HostAddress[] getAddresses() {
        // A copy, so callers cannot replace or reorder the entries.
        return addresses.clone();
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() {
        DerOutputStream out = new DerOutputStream();
        // The addresses are encoded in array order.
        for (HostAddress a : addresses) {
            out.writeBytes(a.asn1Encode());
        }
        return Asn1Fields.sequence(out, -1);
    }
}
