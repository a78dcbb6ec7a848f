package com.ibm.security.jgss;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of an initial context token, RFC 2743 section 3.1: the tag 0x60, the length,
 * the mechanism OID, then the mechanism's own token.
 */
public class TokenHeader {

    private static final int TAG = 0x60;

    private final Oid mechanism;
    private final byte[] mechToken;

    /**
     * Frames a mechanism token.
     */
    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        // Copied so later changes to the caller's array do not change the encoded token.
        this.mechToken = mechToken.clone();
    }

    /**
     * Reads a framed token that fills the array.
     *
     * @param withMechToken true to keep the mechanism token that follows the OID
     */
    public TokenHeader(byte[] token, boolean withMechToken) throws IOException, GSSException {
        this(new java.io.ByteArrayInputStream(token), withMechToken);
    }

    /**
     * Reads a framed token from a stream, up to its end.
     *
     * @param withMechToken true to read the mechanism token that follows the OID too; false
     *        leaves the stream at the start of the mechanism token
     */
    public TokenHeader(InputStream in, boolean withMechToken) throws IOException, GSSException {
        DataInputStream data = new DataInputStream(in);
        // read returns -1 at the end of the stream, so an empty token fails here too.
        if (data.read() != TAG) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Token does not start with 0x60");
        }
        int length = data.read();
        // 0x80 is the indefinite length form, not accepted here; -1 means the stream ended.
        if (length < 0 || length == 0x80) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Invalid token length");
        }
        if (length > 0x80) {
            // Long form: the low 7 bits count the length bytes that follow, e.g. 0x82 0x01 0x2C
            // gives 300; more than 4 would not fit an int.
            int count = length & 0x7f;
            if (count > 4) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Invalid token length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | data.readUnsignedByte();
            }
        }
        int oidTag = data.read();
        int oidLength = data.read();
        // Only short-form OID lengths (under 128) are read, and the OID with its tag and length
        // byte must fit in the framed length.
        if (oidTag != DerValue.tag_ObjectId || oidLength < 0 || oidLength >= 0x80
                || oidLength + 2 > length) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Invalid mechanism OID");
        }
        // Rebuilds the whole DER encoding, tag and length included, for DerInputStream to parse.
        byte[] oid = new byte[oidLength + 2];
        oid[0] = (byte) oidTag;
        oid[1] = (byte) oidLength;
        data.readFully(oid, 2, oidLength);
        mechanism = new Oid(new DerInputStream(oid).getOID().toString());
        if (withMechToken) {
            // The mechanism token is what the framed length leaves after the OID: length 30 with
            // an 11 byte OID gives 19 bytes; a shorter stream ends in EOFException.
            mechToken = new byte[length - oid.length];
            data.readFully(mechToken);
        } else {
            mechToken = null;
        }
    }

    /** Returns the framed token. */
    public byte[] asn1Encode() throws GSSException {
        DerOutputStream oid = new DerOutputStream();
        try {
            oid.putOID(new ObjectIdentifier(mechanism.toString()));
        } catch (IOException e) {
            throw new GSSException(GSSException.BAD_MECH, 0, e.toString());
        }
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        contents.writeBytes(oid.toByteArray());
        contents.writeBytes(mechToken);
        DerOutputStream out = new DerOutputStream();
        // Frames the OID and the mechanism token under tag 0x60 with their length.
        out.write((byte) TAG, contents.toByteArray());
        return out.toByteArray();
    }

    /** Returns the mechanism OID. */
    public Oid getMechanism() {
        return mechanism;
    }

    /** Returns the mechanism token, or null when it was not read. */
    public byte[] getMechToken() {
        // A copy, so callers cannot change the stored token.
        return mechToken == null ? null : mechToken.clone();
    }
}
