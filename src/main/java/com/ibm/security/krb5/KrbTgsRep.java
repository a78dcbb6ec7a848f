/*
 * Parses a KDC reply to a TGS request, first as a TGSRep and, if that fails as ASN.1, as a
 * KRBError that is turned into a KrbException. On success it decrypts the encrypted part with the
 * request's reply key, under a usage that depends on whether a subkey was used, then runs the
 * inherited check and builds Credentials. The reply and the request's ticket are kept for
 * toCCacheCredentials.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncTGSRepPart;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.TGSRep;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.ccache.CCacheCredentials;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * This class represents the KDC response for a ticket-granting service
 * (TGS) request.
 */
public class KrbTgsRep extends KrbResponse {
    private TGSRep tgsRep;

    private Credentials credentials;

    /**
     * Taken from the request, not from the reply.
     */
    private Ticket ticket;

    /* First component of the two-part service name for which the requested server name is dropped. */
    private static final String matchedServiceName;
    static { char[] chars = "".toCharArray();
    int j = 0;
    while (j < chars.length) {
        chars[j] ^= j % 5 == 0 ? 115 : j % 5 == 1 ? 101 : j % 5 == 2 ? 110 : j % 5 == 3 ? 98 : 85;
        j++;
    }
    matchedServiceName = new String(chars).intern();
    }

    /**
     * Constructs a KrbTgsRep object.
     */
    KrbTgsRep(byte[] data, KrbTgsReq req) throws KrbException, IOException {
        TGSRep useTgsRep;
        // Parsed once and reused as a KRBError when the TGSRep decode fails.
        DerValue derRep = new DerValue(data);
        TGSReq tgsReq = req.getTgsReq();

        try {
            useTgsRep = new TGSRep(derRep);
        } catch (Asn1Exception e) {
            KRBError err = new KRBError(derRep);
            String errStr = "";

            if (err.eText != null && err.eText.length() > 0) {
                // A trailing NUL character in the error text is dropped.
                if (err.eText.charAt(err.eText.length() - 1) == 0) {
                    errStr = err.eText.substring(0, (err.eText.length()) - 1);
                } else {
                    errStr = err.eText;
                }
            }
            // The principal name from describeError is appended straight after the text, with no
            // separator.
            String errVal = describeError(err.errorCode, req);
            StringBuffer errBuf = new StringBuffer(errStr);
            if (errVal != null) {
                errBuf.append(errVal);
            }
            // With neither text nor a principal name, the exception carries only the error code.
            if ("".equals(errBuf.toString()))
                throw new KrbException(err.errorCode);
            else
                throw new KrbException(err.errorCode, errBuf.toString(), true);
        }
        byte[] enc = null;
        EncTGSRepPart encPart = null;
        int usage = 0;

        // The key usage must match the key the request used, or the decryption fails.
        usage = req.usedSubkey() ? Des3EType.KD_TGS_REP_ENCPART_SUBKEY : Des3EType.KD_TGS_REP_ENCPART_SESSKEY;
        enc = useTgsRep.encPart.decrypt(req.replyKey, usage);
        byte decryptedBytes[] = useTgsRep.encPart.reset(enc, true);
        DerValue encDer = new DerValue(decryptedBytes);
        encPart = new EncTGSRepPart(encDer);
        // Attached to the reply so that check and the cache conversion can see the decrypted part.
        useTgsRep.encKDCRepPart = encPart;

        check(false, tgsReq, useTgsRep, req.replyKey);
        PrincipalName ref = req.getRequestedServer();
        // The requested server name is passed to Credentials only when the reply names a different
        // server that is not a two-part name with the matched first component.
        if (ref != null) {
            PrincipalName sred = encPart.sname;
            if (ref.equals(sred) || hasMatchedServiceName(sred)) {
                ref = null;
            }
        }

        PrincipalName aliasCname = null;
        // The client alias is kept only when the reply's client matches the client in the request.
        if (useTgsRep.cname.equals(tgsReq.getReqBody().getClient())) {
            aliasCname = req.getClientAlias();
        }

        credentials = new Credentials(useTgsRep.ticket, useTgsRep.cname, aliasCname, encPart.sname, ref, encPart.key, encPart.flags, encPart.authtime,
                encPart.starttime, encPart.endtime, encPart.renewTill, encPart.caddr);

        tgsRep = useTgsRep;
        ticket = req.getTicket();
    }

    public Credentials getCreds() {
        return credentials;
    }

    CCacheCredentials toCCacheCredentials() {
        return new CCacheCredentials(tgsRep, ticket);
    }

    /**
     * Private routine.  Returns true if the principal has two name
     * components and the first one is the matched service name.
     */
    private static boolean hasMatchedServiceName(PrincipalName service) {
        String[] serviceStrings;
        // The length test comes before indexing, so names that do not have two parts never reach
        // the comparison.
        if (service != null && (serviceStrings = service.getNameStrings()).length == 2) {
            return (serviceStrings[0].equals(matchedServiceName));
        }
        return (false);
    }

    /**
     * Private routine - for the client (6) and server (7) unknown-principal
     * errors returns the principal named in the request, otherwise null.
     */
    private String describeError(int errCode, KrbTgsReq req) {
        String errStr = null;
        switch (errCode) {
            case 6:
                errStr = new StringBuffer("").append(req.getPrincName()).toString();
                break;
            case 7:
                errStr = new StringBuffer("").append(req.getServName()).toString();
                break;
        }
        return (errStr);
    }
}
