package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * A ticket with what the KDC told the client about it (RFC 4120 5.4.2): the names, the
 * session key, flags, times and addresses.
 */
public class Credentials {

    private final Ticket ticket;
    private final PrincipalName client;
    private final PrincipalName clientAlias;
    private final PrincipalName server;
    private final PrincipalName serverAlias;
    private final EncryptionKey sessionKey;
    private final TicketFlags flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;
    private final HostAddresses cAddr;
    /**
     * The only field that can change after construction, through setProxy.
     */
    private Credentials proxy;

    /**
     * Creates credentials.
     *
     * @param clientAlias the name the client asked for when the KDC answered for another, or null
     * @param serverAlias the service asked for when the ticket is for another, or null
     * @param startTime the start time, or null
     * @param renewTill the renewal limit, or null
     * @param cAddr the client addresses, or null
     */
    public Credentials(Ticket ticket, PrincipalName client, PrincipalName clientAlias, PrincipalName server,
            PrincipalName serverAlias, EncryptionKey sessionKey, TicketFlags flags, KerberosTime authTime,
            KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill, HostAddresses cAddr) {
        // Every argument is kept as given; only those marked "or null" may be absent, and
        // Krb5Util.ticketFromCreds also needs the flags, the session key, the ticket and both
        // names.
        this.ticket = ticket;
        this.client = client;
        this.clientAlias = clientAlias;
        this.server = server;
        this.serverAlias = serverAlias;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.cAddr = cAddr;
    }

    /** Returns the client principal. */
    public PrincipalName getClient() {
        return client;
    }

    /** Returns the service principal. */
    public PrincipalName getServer() {
        return server;
    }

    /** Returns the session key. */
    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /** Returns the ticket. */
    public Ticket getTicket() {
        return ticket;
    }

    /**
     * Attaches the credentials of a proxy (constrained delegation) ticket.
     *
     * @return these credentials
     */
    public Credentials setProxy(Credentials proxy) {
        // Passing null removes a proxy attached before; returning this allows chaining.
        this.proxy = proxy;
        return this;
    }

    /** Returns the ticket's flags. */
    public TicketFlags getFlags() {
        return flags;
    }

    /** Returns the time of the initial authentication. */
    public KerberosTime getAuthTime() {
        return authTime;
    }

    /** Returns the start time, or null when it is the authentication time. */
    public KerberosTime getStartTime() {
        return startTime;
    }

    /** Returns the end time. */
    public KerberosTime getEndTime() {
        return endTime;
    }

    /** Returns the renewal limit, or null. */
    public KerberosTime getRenewTill() {
        return renewTill;
    }
}
