package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;

/**
 * Client referrals of an AS exchange (RFC 6806): when krb5.conf sets {@code canonicalize},
 * the request asks the KDC to canonicalize the client name, and a KDC_ERR_WRONG_REALM (68)
 * error sends the request on to the client realm it names, up to five times.
 */
final class KrbAsReqBuilder$ReferralsState {

    private static final int MAX_REFERRALS = 5;

    private final KrbAsReqBuilder builder;
    private final boolean enabled;
    private boolean refreshComm = true;
    private int referrals;

    KrbAsReqBuilder$ReferralsState(KrbAsReqBuilder builder) throws KrbException {
        this.builder = builder;
        this.enabled = Boolean.parseBoolean(Config.getInstance().get("libdefaults", "canonicalize"));
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean shouldSetOption() {
        return enabled;
    }

    /** Returns true once after each change of the client's realm: a new KdcComm is needed. */
    boolean refreshComm() {
        boolean refresh = refreshComm;
        refreshComm = false;
        return refresh;
    }

    /**
     * Follows a referral to another client realm.
     *
     * @return true when the request is to be sent again, to the new realm
     */
    boolean handleError(KrbException ke) throws KrbException {
        KRBError error = ke.getError();
        if (!enabled || ke.returnCode() != 68 || error == null || error.cname == null
                || ++referrals > MAX_REFERRALS) {
            return false;
        }
        PrincipalName client = KrbAsReqBuilder.getClient(builder);
        if (error.cname.getRealm().equals(client.getRealm())) {
            return false;
        }
        KrbAsReqBuilder.getDebug().out(Krb5Debug.AS, "referral to " + error.cname.getRealm());
        KrbAsReqBuilder.setClient(builder, new PrincipalName(client.getNameType(),
                client.getNameStrings(), error.cname.getRealm()));
        refreshComm = true;
        return true;
    }
}
