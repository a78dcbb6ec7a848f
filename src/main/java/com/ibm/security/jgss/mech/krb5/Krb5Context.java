package com.ibm.security.jgss.mech.krb5;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KeyTab;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncAPRepPart;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.crypto.Confounder;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A security context of the Kerberos 5 GSS-API mechanism, RFC 1964 and RFC 4121: established
 * by an initiator with a TGT and an acceptor with its keytab, then protecting messages.
 * An initiator that runs inside {@code Subject.doAs} with a writable Subject leaves the service
 * ticket it gets in that Subject.
 */
public class Krb5Context {

    private static final int MUTUAL_FLAG = 2;
    /**
     * Sent with every AP-REQ; MUTUAL_FLAG is added only when mutual authentication is requested.
     */
    private static final int GSS_FLAGS = 4 | 8 | 16 | 32; // replay, sequence, confidentiality, integrity

    private static final Debug debug = new Debug();

    private final boolean initiator;
    private final PrincipalName service;
    private Credentials tgt;
    private KeyTab keyTab;
    private ChannelBindings channelBindings;
    private boolean mutual;
    private boolean established;

    private Credentials serviceCreds;
    private Authenticator authenticator;
    private EncryptionKey sessionKey;
    /** The key of the per-message tokens: the initiator's subkey, or the acceptor's. */
    private EncryptionKey key;
    private boolean acceptorSubkey;
    /**
     * mySeq goes up by one with each token sent; peerSeq starts from the number the peer
     * announced.
     */
    private int mySeq;
    private int peerSeq;

    /**
     * Makes an initiator's context.
     *
     * @param tgt a ticket-granting ticket of the service's realm
     * @param service the service, with its realm
     */
    public Krb5Context(Credentials tgt, PrincipalName service) {
        this.initiator = true;
        this.tgt = tgt;
        this.service = service;
    }

    /**
     * Makes an acceptor's context.
     *
     * @param service the service, whose keys the keytab holds
     */
    public Krb5Context(PrincipalName service, KeyTab keyTab) {
        this.initiator = false;
        this.service = service;
        this.keyTab = keyTab;
    }

    /** Sets the channel bindings both sides must share. */
    public void setChannelBinding(ChannelBinding channelBinding) {
        channelBindings = channelBinding == null ? null : new ChannelBindings(channelBinding);
    }

    /** Asks the acceptor to authenticate itself with an AP-REP. */
    public void requestMutualAuth(boolean state) {
        mutual = state;
    }

    /** Returns true once the context is established. */
    public boolean isEstablished() {
        return established;
    }

    /** Returns the debug tracer of the mechanism. */
    static Debug getDebug() {
        return debug;
    }

    /**
     * Makes the initiator's token: the first call gets a service ticket and returns the AP-REQ
     * token, a second one reads the acceptor's AP-REP token.
     *
     * @return the token to send, or null when there is none
     */
    public byte[] initSecContext(byte[] in, int off, int len) throws GSSException {
        // A context is initialized once; calls after establishment fail.
        if (!initiator || established) {
            throw new GSSException(GSSException.NO_CONTEXT, 0, "initSecContext on an acceptor or an established context");
        }
        try {
            // No service ticket yet means this is the first call; the input token is not read
            // then.
            if (serviceCreds == null) {
                serviceCreds = new KrbTgsReq(tgt, service).getReply().getCreds();
                // Stored before the AP-REQ is built, so the Subject gets the ticket even if a
                // later step fails.
                storeInSubject(serviceCreds);
                sessionKey = serviceCreds.getSessionKey();
                // A random subkey the size of a key of the session key's etype.
                key = new EncryptionKey(Confounder.generate(EncryptionType.getInstance(sessionKey.getEType()).keySize()),
                        sessionKey.getEType(), null);
                mySeq = randomSequence();
                APOptions options = new APOptions();
                // AP option bit 2 is mutual-required.
                options.set(2, mutual);
                Krb5Token2 token = new Krb5Token2(1, options, serviceCreds, mySeq, channelBindings,
                        GSS_FLAGS | (mutual ? MUTUAL_FLAG : 0), null, key);
                byte[] out = token.wrapToken(token.wrap());
                // Kept so the AP-REP can be checked against its time.
                authenticator = token.getAuthenticator();
                if (!mutual) {
                    // Without an AP-REP both sides count from the initiator's number; the acceptor
                    // does the same.
                    peerSeq = mySeq;
                    established = true;
                }
                return out;
            }
            // Second call: the input must be the acceptor's AP-REP.
            byte[] inner = Krb5Token.unwrapToken(in, off, len);
            Krb5Token2 reply = (Krb5Token2) new Krb5Token2(2, inner, 0, inner.length).unwrap();
            if (reply.getState() == Krb5Token2.STATE_ERROR) {
                KRBError error = reply.getKrbError();
                throw new GSSException(GSSException.FAILURE, error.errorCode, new KrbException(error.errorCode).getMessage());
            }
            APRep apRep = reply.getApRep();
            EncAPRepPart part = new EncAPRepPart(apRep.encPart.reset(apRep.encPart.decrypt(sessionKey, Des3EType.KD_AP_REP_ENCPART), true));
            // Compared in whole seconds plus microseconds, so milliseconds lost in the encoding do
            // not cause a mismatch.
            if (part.ctime.getTime() / 1000 != authenticator.ctime.getTime() / 1000 || part.cusec != authenticator.cusec) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "AP-REP does not answer the authenticator");
            }
            // An acceptor subkey replaces the initiator's, and the flag makes RFC 4121 tokens
            // carry flag 4.
            if (part.subKey != null) {
                key = part.subKey;
                acceptorSubkey = true;
            }
            // An AP-REP without a sequence number counts from 0.
            peerSeq = part.seqNumber == null ? 0 : part.seqNumber;
            established = true;
            return null;
        } catch (KrbException e) {
            throw failure(e);
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    /**
     * Reads the initiator's AP-REQ token with the keytab's key of the service.
     *
     * @return the AP-REP token when the initiator asked for mutual authentication, else null
     */
    public byte[] acceptSecContext(byte[] in, int off, int len) throws GSSException {
        if (initiator || established) {
            throw new GSSException(GSSException.NO_CONTEXT, 0, "acceptSecContext on an initiator or an established context");
        }
        try {
            byte[] inner = Krb5Token.unwrapToken(in, off, len);
            Krb5Token2 request = (Krb5Token2) new Krb5Token2(2, inner, 0, inner.length).unwrap();
            APReq apReq = request.getApReq();
            EncryptedData ticket = apReq.ticket.encPart;
            EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, service);
            // The keytab may hold several keys; only the one of the ticket's etype can decrypt it.
            EncryptionKey serviceKey = EncryptionKey.findKey(ticket.getEType(), keys);
            if (serviceKey == null) {
                throw new GSSException(GSSException.NO_CRED, 0, "No key of etype " + ticket.getEType() + " for " + service);
            }
            EncTicketPart ticketPart = new EncTicketPart(ticket.reset(ticket.decrypt(serviceKey, Des3EType.KD_KDC_REP_TICKET), true));
            sessionKey = ticketPart.key;
            Authenticator auth = new Authenticator(apReq.authenticator.reset(
                    apReq.authenticator.decrypt(sessionKey, Des3EType.KD_AP_REQ_AUTH), true));
            // The authenticator must name the ticket's client and carry the GSS checksum, which
            // holds the flags and channel bindings.
            if (!auth.cname.equals(ticketPart.cname) || auth.cksum == null
                    || auth.cksum.getType() != Krb5Token2.GSS_CHECKSUM_TYPE) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Authenticator does not match the ticket");
            }
            request.parse(auth.cksum.getBytes());
            if (!ChannelBindings.checkBinding(channelBindings, request.getBindings())) {
                throw new GSSException(GSSException.BAD_BINDINGS);
            }
            // Without an initiator subkey, per-message tokens use the session key.
            key = auth.subKey != null ? auth.subKey : sessionKey;
            peerSeq = auth.seqNumber == null ? 0 : auth.seqNumber;
            established = true;
            // No AP-REP when neither the AP option nor the GSS flag asked for mutual
            // authentication; the acceptor then counts from the initiator's number.
            if (!apReq.apOptions.get(2) && (request.getContextFlags() & MUTUAL_FLAG) == 0) {
                mySeq = peerSeq;
                return null;
            }
            mySeq = randomSequence();
            // Echoes the authenticator's time, which the initiator compares with its own; no
            // subkey, so the initiator keeps its key.
            EncAPRepPart part = new EncAPRepPart(auth.ctime, auth.cusec, null, mySeq);
            Krb5Token2 token = new Krb5Token2(1, new APRep(new EncryptedData(sessionKey, part.asn1Encode(), Des3EType.KD_AP_REP_ENCPART)));
            return token.wrapToken(token.wrap());
        } catch (KrbException e) {
            throw failure(e);
        }
    }

    private static int randomSequence() {
        byte[] b = Confounder.generate(4);
        // The top two bits are cleared, so the value is 0 to 0x3FFFFFFF: all bytes FF give
        // 0x3FFFFFFF, leaving room to count up.
        return ((b[0] & 0x3f) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    private static GSSException failure(KrbException e) {
        // The Kerberos return code becomes the minor status and the cause is kept.
        GSSException g = new GSSException(GSSException.FAILURE, e.returnCode(), e.getMessage());
        g.initCause(e);
        return g;
    }

    /* RFC 4121 tokens for AES keys, RFC 1964 / RFC 4757 ones for the others */
    private boolean isAes() {
        // Etypes 17 and 18 are aes128-cts-hmac-sha1-96 and aes256-cts-hmac-sha1-96.
        return key.getEType() == 17 || key.getEType() == 18;
    }

    private void checkEstablished() throws GSSException {
        if (!established) {
            throw new GSSException(GSSException.NO_CONTEXT);
        }
    }

    /* the Subject of Subject.doAs, when it may take the new service ticket */
    private void storeInSubject(Credentials creds) {
        @SuppressWarnings("removal")
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject != null && !subject.isReadOnly()) {
            AccessController.doPrivileged(new TicketCredentialRefresh(this, subject, Krb5Util.ticketFromCreds(creds)));
        }
    }

    /* the flags of the RFC 4121 tokens: sent by the acceptor, sealed, acceptor subkey */
    private byte[] flags(boolean sealed) {
        // An acceptor sending sealed with an acceptor subkey gives 1 | 2 | 4 = 7; an initiator
        // unsealed without one gives 0.
        return new byte[] { (byte) ((initiator ? 0 : 1) | (sealed ? 2 : 0) | (acceptorSubkey ? 4 : 0)) };
    }

    /**
     * Returns a Wrap token of the message, sealed when msgProp asks for privacy.
     */
    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        if (isAes()) {
            // The sequence number is taken before the token is built, so a failed wrap still uses
            // it up.
            return new WrapToken2(1, inBuf, offset, len, msgProp, mySeq++, initiator, key,
                    flags(msgProp.getPrivacy())).wrap();
        }
        return WrapToken.createFromBytes(1, inBuf, offset, len, msgProp, mySeq++, initiator, key).wrap();
    }

    /**
     * Returns the message of the peer's Wrap token; msgProp tells whether it was sealed.
     */
    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        if (isAes()) {
            // Sequence number 0 and null flags: both are read from the received token.
            Krb5Token3 token = (Krb5Token3) new WrapToken2(2, inBuf, offset, len, msgProp, 0, initiator, key, null).unwrap();
            // Copies to the caller's msgProp whether the token was sealed.
            msgProp.setPrivacy(token.msgProp.getPrivacy());
            return token.getPayload();
        }
        return ((WrapToken) WrapToken.createFromBytes(2, inBuf, offset, len, msgProp, 0, initiator, key)
                .unwrap()).encode();
    }

    /**
     * Returns the message of the peer's Wrap token read from the stream (an RFC 4121 token
     * runs to the stream's end).
     */
    public byte[] unwrap(InputStream is, MessageProp msgProp) throws GSSException {
        checkEstablished();
        if (isAes()) {
            // RFC 4121 tokens have no framing, so the whole stream is the token.
            byte[] token = BaseWrapToken.readUnframedToken(is);
            return unwrap(token, 0, token.length, msgProp);
        }
        return ((WrapToken) WrapToken.createFromStream(2, is, msgProp, 0, initiator, key).unwrap()).encode();
    }

    /**
     * Returns a MIC token of the message.
     */
    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        if (isAes()) {
            // MIC tokens are never sealed, so the sealed flag is off.
            return BaseWrapToken.createFromBytes(1, inMsg, offset, len, msgProp, mySeq++, initiator, key, flags(false)).wrap();
        }
        return KrbWrapToken.create(1, inMsg, offset, len, msgProp, mySeq++, initiator, key).wrap();
    }

    /**
     * Checks the peer's MIC token of the message.
     *
     * @throws GSSException BAD_MIC when it does not match
     */
    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
            MessageProp msgProp) throws GSSException {
        checkEstablished();
        if (isAes()) {
            ((BaseWrapToken) BaseWrapToken.createFromBytes(2, inTok, tokOffset, tokLen, msgProp, 0, initiator, key, null)
                    .unwrap()).process(inMsg, msgOffset, msgLen);
        } else {
            ((KrbWrapToken) KrbWrapToken.create(2, inTok, tokOffset, tokLen, msgProp, 0, initiator, key).unwrap())
                    .processBytes(inMsg, msgOffset, msgLen);
        }
    }

    /**
     * Checks the peer's MIC token, read from the stream, of the message.
     *
     * @throws GSSException BAD_MIC when it does not match
     */
    public void verifyMIC(InputStream tokStream, byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp)
            throws GSSException {
        checkEstablished();
        if (isAes()) {
            ((BaseWrapToken) BaseWrapToken.createFromStream(2, tokStream, msgProp, 0, initiator, key, null).unwrap())
                    .process(inMsg, msgOffset, msgLen);
        } else {
            ((KrbWrapToken) KrbWrapToken.createStream(2, tokStream, msgProp, 0, initiator, key).unwrap())
                    .processBytes(inMsg, msgOffset, msgLen);
        }
    }
}
