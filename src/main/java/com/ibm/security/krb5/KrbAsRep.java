package com.ibm.security.krb5;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CCacheCredentials;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerValue;

/**
 * The reply to an AS-REQ, RFC 4120 section 3.1.5: an AS-REP decrypted with the client's key,
 * or the KDC's KRB-ERROR thrown as a KrbException.
 */
class KrbAsRep extends KrbResponse {

    private final KDCRep rep;
    private Credentials creds;

    /**
     * Reads the reply.
     *
     * @throws KrbException with the KDC's error code and its KRB-ERROR, when the KDC sent one
     */
    KrbAsRep(byte[] ibuf) throws KrbException, IOException {
        DerValue encoding = new DerValue(ibuf);
        KDCRep asRep;
        try {
            // 11 is the msg-type of an AS-REP.
            asRep = new KDCRep(encoding, 11);
        } catch (Asn1Exception e) {
            // Anything that is not an AS-REP is read as a KRB-ERROR. If that also fails, its
            // Asn1Exception propagates. The first failure is kept as the cause.
            KRBError err = new KRBError(encoding);
            KrbException ke = new KrbException(err.errorCode, err);
            ke.initCause(e);
            throw ke;
        }
        rep = asRep;
    }

    /**
     * Decrypts the reply with the client's key of its etype from the keytab.
     */
    void decrypt(KeyTab ktab, KrbAsReq asReq, PrincipalName cname) throws KrbException, IOException {
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(ktab, cname);
        // The key is chosen by the etype the KDC actually used for enc-part.
        EncryptionKey dkey = EncryptionKey.findKey(rep.encPart.getEType(), keys);
        if (dkey == null) {
            throw new KrbException(14, "No key of etype " + rep.encPart.getEType() + " for " + cname, true);
        }
        try {
            decrypt(dkey, asReq);
        } finally {
            // Every keytab key is wiped, the one used too, whether or not decryption succeeded.
            for (EncryptionKey k : keys) {
                k.destroy();
            }
        }
    }

    /**
     * Decrypts the reply with the client's key of its etype made from the password, salted as
     * the reply's ETYPE-INFO2 says or with the client's default salt.
     */
    void decrypt(char[] password, KrbAsReq asReq, PrincipalName cname) throws KrbException, IOException {
        int etype = rep.encPart.getEType();
        EncryptionKey dkey = EncryptionKey.acquireSecretKey(cname, password, etype,
                PAData.getSaltAndParams(etype, rep.pAData));
        try {
            decrypt(dkey, asReq);
        } finally {
            // The password-derived key is wiped whatever the outcome.
            dkey.destroy();
        }
    }

    private void decrypt(EncryptionKey dkey, KrbAsReq asReq) throws KrbException, IOException {
        byte[] enc = rep.encPart.decrypt(dkey, Des3EType.KD_AS_REP_ENCPART);
        EncKDCRepPart part = new EncKDCRepPart(new DerValue(rep.encPart.reset(enc, true)));
        // This must be set before check(), which reads it from rep.
        rep.encKDCRepPart = part;
        // The check runs before creds is built, so on a mismatch getCreds() still returns null.
        check(true, asReq.getMessage(), rep, dkey);
        creds = new Credentials(rep.ticket, rep.cname, null, part.sname, null, part.key, part.flags,
                part.authtime, part.starttime, part.endtime, part.renewTill, part.caddr);
    }

    /** Returns the credentials of the decrypted reply. */
    Credentials getCreds() {
        // Null until a decrypt has succeeded.
        return creds;
    }

    /** Returns the credentials of the decrypted reply as a credential cache holds them. */
    CCacheCredentials getCCreds() {
        return new CCacheCredentials(rep, null);
    }

    /** Returns the pre-authentication data of the reply, or null. */
    PAData[] getPA() {
        return rep.pAData;
    }
}
