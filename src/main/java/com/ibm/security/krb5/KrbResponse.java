package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * The base of the replies of the KDC exchanges.
 */
abstract class KrbResponse {

    /**
     * Checks a decrypted reply against its request, RFC 4120 sections 3.1.5 and 3.3.3: the
     * nonce, the server of the ticket, and in an AS exchange without name canonicalization the
     * client.
     *
     * @param replyKey the key the reply was decrypted with
     * @throws KrbApErrException 41 (message stream modified) when they differ
     */
    void check(boolean isAsReq, KDCReq req, KDCRep rep, EncryptionKey replyKey) throws KrbException {
        EncKDCRepPart enc = rep.encKDCRepPart;
        // The reply must echo this request's nonce, and the ticket's server must equal the one in
        // the encrypted part.
        if (enc.nonce != req.reqBody.nonce || !rep.ticket.sname.equals(enc.sname)) {
            throw new KrbApErrException(41);
        }
        // Option 15 (canonicalize) lets the KDC return another client name, so the client is
        // compared only without it.
        if (isAsReq && !req.reqBody.kdcOptions.get(15) && !req.reqBody.cname.equals(rep.cname)) {
            throw new KrbApErrException(41);
        }
    }
}
