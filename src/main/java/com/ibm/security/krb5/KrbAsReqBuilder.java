package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.CCacheCredentials;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

/**
 * This class is used to configure and send a KRB_AS_REQ message, using
 * either a password or a key tab.
 * After the message has been sent (by calling {@link #action()}),
 * the resulting initial credentials can be retrieved.
 */
public final class KrbAsReqBuilder {

    private KDCOptions options;

    /* The client this message is for */
    private PrincipalName principal;
    /* The client name sent in the request */
    private PrincipalName client;
    private PrincipalName target;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;
    private final char[] password;
    private final KeyTab keyTab;
    private PAData[] preAuthData;
    int[] eTypes;

    private KrbAsReq asReq;
    private KrbAsRep asRep;

    private static Krb5Debug debug;
    private RequestState state;
    private static final String[] encodedStrings;

    // Decodes the obfuscated string table.
    static {
        final String[] encoded = new String[] {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        final char[] key = new char[] {57, 48, 95, 54, 51};
        final String[] ss = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % 5]);
            }
            ss[n] = new String(chars).intern();
        }
        encodedStrings = ss;
        debug = new Krb5Debug(encodedStrings[14]
                + Thread.currentThread().getName() + encodedStrings[15]);
    }

    /**
     * Sets the client name and resets the builder state.
     */
    private void initClient(final PrincipalName clientName) throws KrbException {
        this.principal = clientName;
        this.client = clientName;
        state = RequestState.INIT;
    }

    /**
     * @param clientName The client name this krb as request is for.
     * @param keyTab Key table to get the keys for the client name.
     * @throws KrbException If the client cannot be initialized.
     */
    public KrbAsReqBuilder(final PrincipalName clientName, final KeyTab keyTab)
            throws KrbException {
        initClient(clientName);
        this.keyTab = keyTab;
        /* We only keep the keyTab, no secret key. */
        this.password = null;
    }

    /**
     * @param clientName The client name this krb as request is for.
     * @param password Password to get the keys for the client name.
     * @throws KrbException If the client cannot be initialized.
     */
    public KrbAsReqBuilder(final PrincipalName clientName, final char[] password)
            throws KrbException {
        initClient(clientName);
        this.password = password.clone();
        this.keyTab = null;
    }

    /**
     * Returns the keys generated from the password.
     *
     * @param proceed True if keys are requested after {@link #action()} has
     *      been called; false if they are requested before.
     * @return array of keys generated from password.
     * @throws IllegalStateException as defined in {@link I18NException}.
     * @throws KrbException If there is an error when generating the keys.
     */
    public EncryptionKey[] getKeys(final boolean proceed) throws KrbException {
        checkState(proceed ? RequestState.REQ_OK : RequestState.INIT,
                encodedStrings[9]);

        if (password != null) {  // Construct keys from password
            final int[] availableEtypes = EncryptionType
                    .getDefaults(encodedStrings[10]);
            final EncryptionKey[] keys =
                    new EncryptionKey[availableEtypes.length];

            String salt = null;
            try {
                for (int i = 0; i < availableEtypes.length; i++) {
                    // Check pre-auth data, which might have salt and params
                    final PAData.SaltAndParams p =
                            PAData.getSaltAndParams(availableEtypes[i],
                                    preAuthData);
                    if (p == null) {
                        continue;
                    }

                    // The salt of etype 23 is not taken as the common salt
                    if (availableEtypes[i] != 23 &&
                            p.salt != null) {
                        salt = p.salt;
                    }

                    keys[i] =
                            EncryptionKey.acquireSecretKey(principal, password,
                                    availableEtypes[i], p);
                }

                if (salt == null) {
                    salt = principal.getSalt();  // default salt
                }

                // Now generate the remaining keys using the chosen salt
                for (int i = 0; i < availableEtypes.length; i++) {
                    if (keys[i] == null) {
                        keys[i] =
                                EncryptionKey.acquireSecretKey(password, salt,
                                        availableEtypes[i], null);
                    }
                }

            } catch (final IOException e) {
                final KrbException ke = new KrbException(Krb5.ASN1_PARSE_ERROR);
                ke.initCause(e);
                throw ke;
            }

            return keys;
        } else {
            I18NException.throwIllegalStateException(encodedStrings[11]);
            return null;
        }
    }

    /**
     * @param options The kdc options in this KRB_AS_REQ
     *
     * @throws IllegalStateException as defined in {@link I18NException}.
     */
    public void setOptions(final KDCOptions options) {
        checkState(RequestState.INIT, encodedStrings[4]);
        this.options = options;
    }

    /**
     * @param server Principal of the server to ask the ticket for.
     *
     * @throws IllegalStateException as defined in {@link I18NException}.
     */
    public void setTarget(final PrincipalName server) {
        checkState(RequestState.INIT, encodedStrings[13]);
        target = server;
    }

    /**
     * @param addresses Addresses used in the KRB_AS_REQ.
     *
     * @throws IllegalStateException as defined in {@link I18NException}.
     */
    public void setAddresses(final HostAddresses addresses) {
        checkState(RequestState.INIT, encodedStrings[8]);
        this.addresses = addresses;
    }

    /**
     * @param key When non-null, the key used for pre-authentication.
     * Otherwise a KrbAsReq message will be constructed without it.
     */
    private KrbAsReq buildRequest(final EncryptionKey key,
            final ReferralsState rstate) throws KrbException, IOException {
        PAData[] paData = null;

        final int[] availableEtypes;
        if (password != null) {  // construct etypes from password
            availableEtypes = EncryptionType.getDefaults(encodedStrings[0]);
        } else {  // construct etypes from keytab
            final EncryptionKey[] keys =
                    Krb5Util.keysFromJavaxKeyTab(keyTab, principal);
            availableEtypes = EncryptionType.getDefaults(encodedStrings[1], keys);
            for (final EncryptionKey k : keys) {
                k.destroy();
            }
        }

        this.options = options == null ? new KDCOptions() : options;

        if (rstate.isEnabled()) {
            if (rstate.shouldSetOption()) {
                options.set(15, true);
            }
            paData = new PAData[] {new PAData(149, new byte[0])};
        } else {
            options.set(15, false);
        }

        return new KrbAsReq(key, options, client, target, startTime, endTime,
                renewTill, availableEtypes, addresses, paData);
    }

    /**
     * Decrypts the reply and collects the PA data it carries.
     */
    private KrbAsReqBuilder processReply()
            throws KrbException, Asn1Exception, IOException {
        if (keyTab != null) {
            asRep.decrypt(keyTab, asReq, principal);
        } else {
            asRep.decrypt(password, asReq, principal);
        }
        if (asRep.getPA() == null) {
            // Normal case. Finished.
        } else if (preAuthData == null || preAuthData.length == 0) {
            // Simply store the received value
            preAuthData = asRep.getPA();
        } else {
            // Append the received value to existing
            final int n = asRep.getPA().length;
            if (n > 0) {
                final int n0 = preAuthData.length;
                preAuthData = Arrays.copyOf(preAuthData, n0 + n);
                System.arraycopy(asRep.getPA(), 0, preAuthData, n0, n);
            }
        }

        return this;
    }

    /**
     * Sends the KRB_AS_REQ message to the KDC and gets back the KRB_AS_REP.
     * If the KDC asks for pre-authentication, the request is sent once more
     * with a key; referral errors may cause further retries.
     *
     * @throws IOException
     * @throws KrbException
     */
    private KrbAsReqBuilder sendWithRetry()
            throws KrbException, IOException {
        boolean preAuthTried = false;
        KdcComm comm = null;
        EncryptionKey key = null;
        ReferralsState rstate = new ReferralsState(this);
        while (true) {
            if (rstate.refreshComm()) {
                comm =
                        new KdcComm(
                                client.getRealmAsString());
            }
            try {
                asReq =
                        buildRequest(key, rstate);
                asRep = new KrbAsRep(comm.send(asReq.encoding()));
                return this;
            } catch (final KrbException ke) {
                if (!preAuthTried && (ke.returnCode() == 24 ||
                        ke.returnCode() == 25)) {
                    debug.out(Krb5Debug.AS, encodedStrings[5]);
                    preAuthTried = true;
                    final KRBError error = ke.getError();
                    /* Get preferred etype */
                    final int possibleEtype =
                            PAData.getPreferredEType(error.getPA(),
                                    EncryptionType.getDefaults(encodedStrings[6])[0]);

                    /* Get EncryptionKey */
                    if (password == null) {
                        final EncryptionKey[] keys =
                                Krb5Util.keysFromJavaxKeyTab(keyTab, principal);
                        key = EncryptionKey.findKey(possibleEtype, keys);
                        if (key != null) {
                            key = (EncryptionKey) key.clone();
                        }
                        for (final EncryptionKey k : keys) {
                            k.destroy();
                        }
                    } else {
                        key =
                                EncryptionKey.acquireSecretKey(principal, password,
                                        possibleEtype, PAData.getSaltAndParams(
                                                possibleEtype, error.getPA()));
                    }
                    preAuthData = error.getPA();
                    continue;
                }
                if (rstate.handleError(ke)) {
                    key = null;
                    preAuthTried = false;
                    continue;
                }
                throw ke;
            }
        }
    }

    /**
     * Sends KRB_AS_REQ message to get a TGT. The TGT can be retrieved by
     * calling {@link #getCreds()}.
     *
     * @return this builder
     *
     * @throws Asn1Exception
     * @throws IOException
     * @throws KrbException
     *
     * @throws IllegalStateException as defined in {@link I18NException}.
     */
    public KrbAsReqBuilder action()
            throws KrbException, Asn1Exception, IOException {
        checkState(RequestState.INIT, encodedStrings[2]);

        state = RequestState.REQ_OK;
        return sendWithRetry().processReply();
    }

    /**
     * @return Initial credentials generated from {@link #action()}.
     * @throws Exception 
     *
     * @throws IllegalStateException as defined in {@link I18NException}.
     */
    public Credentials getCreds() throws Exception {
        checkState(RequestState.REQ_OK, encodedStrings[7]);
        return asRep.getCreds();
    }

    /**
     * @return CredentialsCache credentials generated from {@link #action()}.
     *
     * @throws IllegalStateException as defined in {@link I18NException}.
     */
    public CCacheCredentials getCCreds() {
        checkState(RequestState.REQ_OK, encodedStrings[12]);
        return asRep.getCCreds();
    }

    /**
     * Marks this builder as destroyed and wipes its copy of the password.
     */
    public void destroy() {
        state = RequestState.DESTROYED;
        if (password != null) {
            Arrays.fill(password, (char) 0);
        }
    }

    /**
     * Throws an IllegalStateException if the state is not current.
     */
    private void checkState(final RequestState s, final String msg) {
        if (state != s) {
            I18NException.throwIllegalStateException(msg, new String[] {
                    s + encodedStrings[3]});
        }
    }

    static Krb5Debug getDebug() {
        return debug;
    }

    static PrincipalName getClient(final KrbAsReqBuilder preq) {
        return preq.client;
    }

    static PrincipalName setClient(final KrbAsReqBuilder preq,
            final PrincipalName val) {
        return preq.client = val;
    }

    /**
     * Client referrals of an AS exchange (RFC 6806): when krb5.conf sets {@code canonicalize},
     * the request asks the KDC to canonicalize the client name, and a KDC_ERR_WRONG_REALM (68)
     * error sends the request on to the client realm it names, up to five times.
     */
    static final class ReferralsState {

        private static final int MAX_REFERRALS = 5;

        private final KrbAsReqBuilder builder;
        private final boolean enabled;
        private boolean refreshComm = true;
        private int referrals;

        ReferralsState(KrbAsReqBuilder builder) throws KrbException {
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
}
