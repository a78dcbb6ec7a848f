package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * This class represents a Kerberos 5 GSS-API token.
 */
class Krb5Token2 extends Krb5Token
{
    /**
     * The version of the object, which is used to convey which information
     * is parsed/emitted.
     */
    private int version;

    /** GSS-API checksum type. */
    public static final int GSS_CHECKSUM_TYPE = 0x8003;

    /** Length of the checksum header. */
    public static final int HEADER_LENGTH = 24;

    /** Length of the channel-bindings digest in the checksum. */
    public static final int BINDINGS_LENGTH = 16;

    /** Flags used in the checksum header */
    static final byte FLAG_NONE = 0x00;

    /** Token ID used by an AP_REQ token. */
    public static final byte[] AP_REQ_ID = {0x01,0x00};

    /** Token ID used by an AP_REP token. */
    public static final byte[] AP_REP_ID = {0x02,0x00};

    /** Token ID used by a KRB_ERROR token. */
    public static final byte[] KRB_ERROR_ID = {0x03,0x00};

    /** The size of the token_id field. */
    public static final int TOKEN_ID_SIZE = 2;

    /** Context exchange state that has not occurred. */
    static final int STATE_NONE = 0;

    /** Context exchange state that has the AP_REQ. */
    static final int STATE_REQ = 1;

    /** Context exchange state that has the AP_REP. */
    static final int STATE_REP = 2;

    /** Context exchange state that has an error. */
    static final int STATE_ERROR = 3;

    /** Contents of the AP_REP token. */
    private APRep apRep = null;

    /** Contents of the AP_REQ token. */
    private APReq apReq = null;

    /** Contents of the KRB_ERROR token. */
    private KRBError krbError = null;

    /** Bytes used to create this token. */
    private byte[] rawBytes = null;

    /** Identification of the token type. */
    private int state = STATE_NONE;

    /** AP_REQ options */
    private APOptions apOptions = null;

    /** Initial sequence number */
    private int sequenceNumber = 0;

    /** Channel bindings */
    private ChannelBindings channelBindings = null;

    /** Channel-bindings digest from the checksum. */
    private byte []bindings = null;

    /** Context flags sent by the client to the server. */
    private int contextFlags = 0;

    /** Optional KRBCRED sent from client to server. */
    private KRBCred krbCred = null;

    /** Authenticator of the generated AP_REQ. */
    private Authenticator authenticator = null;

    /** Object that represents the client's credentials */
    private Credentials credentials = null;

    /** The bytes that make up the token. */
    private byte[] tokenBytes = null;

    /** Context subkey */
    private EncryptionKey subkey = null;

    /** Message keys, decoded at class initialization. */
    private static final String[] messages;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
        };
        messages = new String[encoded.length];
        for(int i = 0; i < encoded.length; i++) {
            messages[i] = decode(encoded[i]);
        }
    }

    /**
     * Decodes a stored message key.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int mask;
            switch(i % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 22;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Constructs the object on the client side from the data needed to
     * generate an AP_REQ.
     */
    Krb5Token2(int version, APOptions apOptions, Credentials credentials, int sequenceNumber,
            ChannelBindings channelBindings, int contextFlags, KRBCred krbCred, EncryptionKey subkey)
            throws GSSException {
        if(version != 1 &&
           version != 2 &&
           version != 3) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages[25],
                new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        state = STATE_REQ;
        this.apOptions = apOptions;
        this.credentials = credentials;
        this.sequenceNumber = sequenceNumber;
        this.channelBindings = channelBindings;
        this.contextFlags = contextFlags;
        this.krbCred = krbCred;
        this.subkey = subkey;
    }

    /**
     * Constructs the object from an AP_REQ.
     *
     * @param version
     */
    Krb5Token2(int version, APReq apReq) throws GSSException {
        if(version != 1 &&
           version != 2 &&
           version != 3) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages[29],
                new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        this.apReq = apReq;
        state = STATE_REQ;
    }

    /**
     * Constructs the object from an AP_REP.
     *
     * @param version
     */
    Krb5Token2(int version, APRep apRep) throws GSSException {
        if(version != 1 &&
           version != 2 &&
           version != 3) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages[11],
                new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        this.apRep = apRep;
        state = STATE_REP;
    }

    /**
     * Constructs the object from a KRB_ERROR.
     *
     * @param version
     */
    Krb5Token2(int version, KRBError krberror) throws GSSException {
        if(version != 1 &&
           version != 2 &&
           version != 3) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages[13],
                new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        krbError = krberror;
        state = STATE_ERROR;
    }

    /**
     * Constructs the object from the bytes received from the peer.
     *
     * @param version
     * @param bytes
     */
    Krb5Token2(int version, byte[] bytes, int offset, int len) throws GSSException {
        if(version != 1 &&
           version != 2 &&
           version != 3) {
            I18NException.throwGSSException(
                GSSException.FAILURE, 0, messages[30],
                new Integer[] { new Integer(version) });
        } else {
            this.version = version;
        }
        rawBytes = bytes;
        tokenBytes = new byte[len];
        System.arraycopy(rawBytes, offset, tokenBytes, 0, len);
    }

    /**
     * Encodes the token as the token ID followed by the ASN.1 encoded
     * AP_REQ, AP_REP or KRB_ERROR.
     *
     * @returns The encoded token.
     * @exception GSSException Thrown if the token cannot be encoded.
     */
    @Override
    byte[] wrap() throws GSSException {
        switch(version) {
            case 1:
                break;
            case 2:
            case 3:
            default:
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[7], new Integer[] { new Integer(version) });
        }

        try {
            byte[] tokenID = null;
            byte[] bodyBytes = null;

            // Determine which token type we need to return.
            if(state == STATE_REQ) {
                // If we have not received an AP_REQ, generate it.
                tokenID = AP_REQ_ID;
                if(apReq != null) {
                    bodyBytes = apReq.asn1Encode();
                } else {
                    // Generate the checksum data needed for the authenticator.
                    byte[] cData = buildChecksumData();

                    KerberosTime kt = KerberosTime.now();
                    Realm realm = credentials.getClient().getRealm();
                    if(realm == null) {
                        try {
                            realm = new Realm(Config.getInstance().getDefaultRealm());
                        } catch(RealmException re) {
                        } catch(KrbException ke) {
                        }
                        if(realm == null) {
                            realm = credentials.getServer().getRealm();
                        }
                    }

                    // Generate the authenticator.
                    authenticator = new Authenticator(credentials.getClient(),
                        new Checksum(cData, Krb5Token2.GSS_CHECKSUM_TYPE), kt.getMicroSeconds(), kt,
                        subkey, new Integer(sequenceNumber), null);

                    // Encrypt the authenticator (key usage 11: AP_REQ authenticator).
                    EncryptedData eData = null;
                    EncryptionKey sessionKey = credentials.getSessionKey();
                    if(EncryptedData.isDesEncType(sessionKey.getEType())) {
                        eData = new EncryptedData(sessionKey,
                            authenticator.asn1Encode(), Des3EType.KD_AP_REQ_AUTH);
                    } else {
                        eData = new EncryptedData(sessionKey, authenticator.asn1Encode(),
                            Des3EType.KD_AP_REQ_AUTH);
                    }

                    // Encode the AP_REQ.
                    apReq = new APReq(apOptions, credentials.getTicket(), eData);
                    bodyBytes = apReq.asn1Encode();
                }
            } else if(state == STATE_REP && apRep != null) {
                tokenID = AP_REP_ID;
                bodyBytes = apRep.asn1Encode();
            } else if(state == STATE_ERROR && krbError != null) {
                tokenID = KRB_ERROR_ID;
                bodyBytes = krbError.asn1Encode();
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[9], new Integer[] { new Integer(state) });
            }

            // Construct the token.
            ByteArrayOutputStream token = new ByteArrayOutputStream();

            token.write(tokenID, 0, TOKEN_ID_SIZE);
            token.write(bodyBytes, 0, bodyBytes.length);

            return token.toByteArray();

        } catch(GSSException ge) {
            throw ge;
        } catch(KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE,
                ke.returnCode(), messages[10], new String[] { ke.toString() });
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[8], new String[] { e.toString() });
        }

        // We should have thrown a GSSException before now.
        return null;
    }

    /**
     * Parses the token bytes into a new token holding the AP_REQ, AP_REP or
     * KRB_ERROR named by the token ID.
     *
     * @returns The parsed token.
     * @exception GSSException Thrown if the token cannot be parsed.
     */
    @Override
    Krb5Token unwrap() throws GSSException {
        switch(version) {
            case 2:
                break;
            case 1:
            case 3:
            default:
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[15], new Integer[] { new Integer(version) });
        }

        try {
            byte[] tokenID = new byte[TOKEN_ID_SIZE];
            System.arraycopy(tokenBytes, 0, tokenID, 0, TOKEN_ID_SIZE);
            byte[] encoded = new byte[tokenBytes.length - TOKEN_ID_SIZE];
            System.arraycopy(tokenBytes, TOKEN_ID_SIZE, encoded, 0, encoded.length);

            if(Arrays.equals(tokenID, AP_REQ_ID)) {
                return new Krb5Token2(3, new APReq(encoded));
            } else if(Arrays.equals(tokenID, AP_REP_ID)) {
                return new Krb5Token2(3, new APRep(encoded));
            } else if(Arrays.equals(tokenID, KRB_ERROR_ID)) {
                return new Krb5Token2(3, new KRBError(encoded));
            } else {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    messages[16], new String[] { Byte.toString(tokenID[0]) +
                    Byte.toString(tokenID[1]) });
            }
        } catch(GSSException ge) {
            throw ge;
        } catch(KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(),
                messages[17], new String[] { ke.toString() });
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[18], new String[] { e.toString() });
        }

        // We should have thrown a GSSException before now.
        return null;
    }

    /**
     * Returns the state of the token.
     *
     * @return The state of the token.
     */
    int getState() {
        return state;
    }

    /**
     * Returns the APRep
     *
     * @return The APRep
     */
    APRep getApRep() throws GSSException {
        if(state == STATE_REP) {
            return apRep;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            messages[27], new Integer[] { new Integer(state) });
        return null;
    }

    /**
     * Returns the APReq
     *
     * @return The APReq
     */
    APReq getApReq() throws GSSException {
        if(state == STATE_REQ) {
            return apReq;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            messages[20], new Integer[] { new Integer(state) });
        return null;
    }

    /**
     * Returns the KRB_ERROR
     *
     * @return The KRB_ERROR
     */
    KRBError getKrbError() throws GSSException {
        if(state == STATE_ERROR) {
            return krbError;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            messages[26], new Integer[] { new Integer(state) });
        return null;
    }

    /**
     * Not available for this token; always throws.
     *
     * @return Never returns normally.
     */
    byte[] getChecksum() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
            messages[21], new String[] {
            messages[22] });
        return null;
    }

    /**
     * Generate the checksum data used for the authenticator.
     */
    private byte[] buildChecksumData() throws GSSException {
        try {
            // Checksum = (length | channel bindings | flags | optional KRB_CRED)
            ByteArrayOutputStream checksumData = new ByteArrayOutputStream();

            byte []value;

            // Add the length field
            value = intToBytes(BINDINGS_LENGTH);
            checksumData.write(value, 0, value.length);

            // Add the channel bindings
            if(channelBindings == null) {
                value = ChannelBindings.zeroDigest();
            } else {
                channelBindings.buildBindingBytes();
                value = channelBindings.computeDigest();
            }
            checksumData.write(value, 0, value.length);

            // Add the context flags
            value = intToBytes(contextFlags);
            checksumData.write(value, 0, value.length);

            // Add the KRB_CRED
            if(krbCred != null) {
                // Add the delegation option. There is only one delegation option
                // so hard code it.
                value = intToBytes(1, 2);
                checksumData.write(value, 0, value.length);

                // Add the DlgLength field.
                value = krbCred.asn1Encode();
                checksumData.write(intToBytes(value.length, 2), 0, 2);
                checksumData.write(value, 0, value.length);
            }

            return checksumData.toByteArray();

        }catch(GSSException ge) {
            throw ge;
        }catch(KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(),
                messages[24], new String[] { ke.toString() });
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[23], new String[] { e.toString() });
        }

        // We should have thrown a GSSException before now.
        return null;
    }

    /**
     * Parses the passed in bytes, storing them in the appropriate object fields.
     *
     * @param data The data received from the client during context establishment.
     */
    void parse(byte []data) throws GSSException {
        if(data.length < HEADER_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                0, messages[6], new Integer[] { new Integer(data.length),
                new Integer(HEADER_LENGTH) });
        }

        try {
            byte []valBytes = null;
            byte []value = null;
            int index = 0;
            int valInt = 0;

            // Read the length field at the start of the data. This should be
            // the channel-bindings digest length (16).
            valInt = readIntLittleEndian(data);
            if(valInt != BINDINGS_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    messages[5] + valInt + messages[2] + BINDINGS_LENGTH);
            }
            index += 4;

            // Read the channel-bindings digest.
            bindings = new byte[valInt];
            System.arraycopy(data, index, bindings, 0, bindings.length);
            index += bindings.length;

            // Read the flags.
            value = new byte[4];
            System.arraycopy(data, index, value, 0, value.length);
            valInt = readIntLittleEndian(value);
            contextFlags = valInt;
            index += 4;

            // Read the Dlg value if it exists.
            if(data.length == HEADER_LENGTH) return;
            if(data.length < HEADER_LENGTH + 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, messages[0], new Integer[] { new Integer(data.length),
                    new Integer(HEADER_LENGTH + 4) });
            }

            // Skip the delegation option field (2 bytes).
            index += 2;

            // Read the Dlg length and validate it.
            value = new byte[2];
            System.arraycopy(data, index, value, 0, value.length);
            valInt = readIntLittleEndianAt(value, 2);
            index += 2;

            if(valInt != data.length - HEADER_LENGTH - 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, messages[3], new Integer[] { new Integer(valInt),
                    new Integer(data.length - HEADER_LENGTH - 4) });
            }

            // Read and parse the KRB_CRED
            valBytes = new byte[valInt];
            System.arraycopy(data, index, valBytes, 0, valBytes.length);
            krbCred = new KRBCred(valBytes);
        } catch(GSSException ge) {
            throw ge;
        } catch(KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(),
                messages[4], new String[] { ke.toString() });
        } catch(Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[1], new String[] { e.toString() });
        }
    }

    /**
     * Returns the authenticator.
     *
     * @return The authenticator.
     */
    Authenticator getAuthenticator() throws GSSException {
        if(state != STATE_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[28], new Integer[] { new Integer(state) });
        }
        return authenticator;
    }

    /**
     * Returns the context flags
     *
     * @return The context flags.
     */
    int getContextFlags() throws GSSException {
        if(state != STATE_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[19], new Integer[] { new Integer(state),
                new Integer(version) });
        }
        return contextFlags;
    }

    /**
     * Returns the KRB_CRED
     *
     * @return The KRB_CRED, null if it was not set.
     */
    KRBCred getKrbCred() throws GSSException {
        if(state != STATE_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[12], new Integer[] { new Integer(state),
                new Integer(version) });
        }
        return krbCred;
    }

    /**
     * Returns the channel-bindings digest.
     *
     * @return The channel-bindings digest.
     */
    byte[] getBindings() throws GSSException {
        if(state != STATE_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[14], new Integer[] { new Integer(state),
                new Integer(version) });
        }
        return bindings;
    }
}
