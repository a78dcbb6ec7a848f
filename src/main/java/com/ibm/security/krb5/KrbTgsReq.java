package com.ibm.security.krb5;

import java.io.IOException;
import java.security.SecureRandom;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

/**
 * A TGS-REQ, RFC 4120 section 3.3.1: asks the KDC of the service's realm, with a TGT, for a
 * ticket to the service. The PA-TGS-REQ is an AP-REQ whose authenticator carries a checksum of
 * the request body, both keyed with the TGT's session key.
 */
public class KrbTgsReq {

    private static final SecureRandom random = new SecureRandom();

    private final PrincipalName princName;
    private final PrincipalName servName;
    private final Ticket ticket;
    private final TGSReq tgsReqMessg;
    /** The key the reply is encrypted with: the TGT's session key. */
    final EncryptionKey replyKey;
    private KrbTgsRep reply;

    /**
     * Builds the request.
     *
     * @param tgt a ticket-granting ticket of the service's realm
     * @param service the service, with its realm
     */
    public KrbTgsReq(Credentials tgt, PrincipalName service) throws KrbException {
        princName = tgt.getClient();
        servName = service;
        ticket = tgt.getTicket();
        // No subkey is sent, so the authenticator, its checksum and the reply are all keyed with
        // the TGT's session key.
        replyKey = tgt.getSessionKey();
        // The body names no client (the TGT carries it), ends a day from now, and offers the
        // default_tgs_enctypes etypes.
        KDCReqBody body = new KDCReqBody(new KDCOptions(), null, service, null,
                new KerberosTime(System.currentTimeMillis() + 24 * 3600 * 1000L), null,
                random.nextInt() & 0x7fffffff, EncryptionType.getDefaults("default_tgs_enctypes"),
                null, null, null);
        // The checksum type follows the session key's etype.
        int checksumType = EncryptionType.getInstance(replyKey.getEType()).checksumType();
        KerberosTime now = KerberosTime.now();
        // The checksum covers this exact body encoding with key usage 6, so the body must not
        // change after this point or the KDC will reject it.
        Authenticator authenticator = new Authenticator(princName,
                new Checksum(checksumType, body.asn1Encode(), replyKey, 6), now.getMicroSeconds(), now,
                null, null, null);
        APReq apReq = new APReq(new APOptions(), ticket,
                new EncryptedData(replyKey, authenticator.asn1Encode(), Des3EType.KD_TGS_REQ_AUTH));
        // PA-DATA type 1 is PA-TGS-REQ, carrying the AP-REQ.
        tgsReqMessg = new TGSReq(new PAData[] { new PAData(1, apReq.asn1Encode()) }, body);
    }

    /**
     * Sends the request to the KDCs of the service's realm, once, and returns the reply.
     *
     * @throws KrbException with the KDC's error code when it refuses
     */
    public KrbTgsRep getReply() throws KrbException, IOException {
        // Only the first call sends. A failed send leaves reply null, so the next call sends
        // again.
        if (reply == null) {
            // The request goes to the service realm's KDCs, so the TGT must be one that realm
            // accepts.
            byte[] bytes = new KdcComm(servName.getRealmAsString()).send(tgsReqMessg.asn1Encode());
            reply = new KrbTgsRep(bytes, this);
        }
        return reply;
    }

    TGSReq getTgsReq() {
        return tgsReqMessg;
    }

    /** Returns false: the request carries no subkey, the reply is encrypted with replyKey. */
    boolean usedSubkey() {
        return false;
    }

    /** Returns the service asked for. */
    PrincipalName getRequestedServer() {
        return servName;
    }

    /** Returns the client's alias: none, the client is named as the TGT names it. */
    PrincipalName getClientAlias() {
        return null;
    }

    /** Returns the TGT's ticket. */
    Ticket getTicket() {
        return ticket;
    }

    PrincipalName getPrincName() {
        return princName;
    }

    PrincipalName getServName() {
        return servName;
    }
}
