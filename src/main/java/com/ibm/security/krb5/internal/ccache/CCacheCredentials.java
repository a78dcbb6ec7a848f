package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * Credentials as a credentials cache holds them: a ticket with its session key, names,
 * times, flags and addresses.
 */
public class CCacheCredentials {
    /**
     * starttime, renewTill, caddr and secondTicket may be null.
     */
    final PrincipalName cname;
    final PrincipalName sname;
    final EncryptionKey key;
    final KerberosTime authtime;
    final KerberosTime starttime;
    final KerberosTime endtime;
    final KerberosTime renewTill;
    final boolean isEncInSKey;
    final TicketFlags flags;
    final HostAddresses caddr;
    final Ticket ticket;
    final Ticket secondTicket;

    /**
     * Creates credentials from their parts.
     *
     * @param starttime the start time, or null when it is the authentication time
     * @param renewTill the renewal limit, or null
     * @param isEncInSKey true for a user-to-user ticket, encrypted in the session key of
     *        the second ticket
     * @param caddr the client addresses, or null
     * @param secondTicket the second ticket of a user-to-user ticket, or null
     */
    public CCacheCredentials(PrincipalName cname, PrincipalName sname, EncryptionKey key,
            KerberosTime authtime, KerberosTime starttime, KerberosTime endtime, KerberosTime renewTill,
            boolean isEncInSKey, TicketFlags flags, HostAddresses caddr, Ticket ticket, Ticket secondTicket) {
        this.cname = cname;
        this.sname = sname;
        this.key = key;
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.caddr = caddr;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }

    /**
     * Takes the credentials of a decrypted AS or TGS reply.
     *
     * @param secondTicket the second ticket that goes with them in the cache, or null
     */
    public CCacheCredentials(KDCRep rep, Ticket secondTicket) {
        // The client name comes from the reply's plain part and everything else from its decrypted
        // part, which must be set; a reply's credentials are never marked user-to-user.
        this(rep.cname, rep.encKDCRepPart.sname, rep.encKDCRepPart.key, rep.encKDCRepPart.authtime,
                rep.encKDCRepPart.starttime, rep.encKDCRepPart.endtime, rep.encKDCRepPart.renewTill, false,
                rep.encKDCRepPart.flags, rep.encKDCRepPart.caddr, rep.ticket, secondTicket);
    }

    /**
     * Returns the same credentials as {@link Credentials}.
     */
    public Credentials toCredentials() {
        // isEncInSKey and secondTicket are not passed on, so the Credentials do not hold them.
        return new Credentials(ticket, cname, null, sname, null, key, flags, authtime, starttime, endtime,
                renewTill, caddr);
    }

    /** Returns the service principal. */
    public PrincipalName getServicePrincipal() {
        return sname;
    }

    /** Returns the client principal. */
    public PrincipalName getClientPrincipal() {
        return cname;
    }
}
