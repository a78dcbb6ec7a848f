/*
 * Tests Krb5Context against the JDK's own Kerberos GSS-API mechanism, with a test KDC started once
 * for the class. Each side runs in a Subject holding its credentials: the initiator's TGT as a
 * KerberosTicket, or the acceptor's keytab. Contexts are set up both ways, with and without mutual
 * authentication. exchangeMessages then checks wrap and unwrap both ways, with and without
 * confidentiality. It also checks MIC tokens both ways and their rejection after one bit of the
 * message changes. Further tests cover a ticket presented to the wrong service and a new service
 * ticket replacing the older one in the Subject.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Krb5Context with the JDK's own GSS-API as the peer. */
class Krb5ContextTest {

    /**
     * At 43 bytes the message spans more than one 16-byte AES block.
     */
    static final byte[] MESSAGE = "a message for the peer, longer than a block".getBytes(StandardCharsets.UTF_8);
    static Path kdc;
    static Credentials tgt;
    static Oid krb5;

    /**
     * Runs once for the class; the KDC directory, TGT and mechanism OID it fills are static and
     * shared by every test.
     */
    @BeforeAll
    static void login() throws Exception {
        kdc = TestKdc.start();
        tgt = new KrbAsReqBuilder(new PrincipalName("alice"), "alice-pw".toCharArray()).action().getCreds();
        // The well-known object identifier of the Kerberos v5 GSS-API mechanism.
        krb5 = new Oid("1.2.840.113554.1.2.2");
    }

    static KeyTab keyTab(String file) {
        return KeyTab.getInstance(new File(kdc.resolve(file).toString()));
    }

    /** The JDK's acceptor for the service, in a Subject that holds the service's keytab. */
    static <T> T asJdkService(String service, String file, PrivilegedExceptionAction<T> action) throws Exception {
        Subject subject = new Subject();
        KerberosPrincipal principal = new KerberosPrincipal(service + "@TEST.REALM");
        subject.getPrincipals().add(principal);
        // The KeyTab is bound to the service principal, so an acceptor created with a null
        // credential can find the service's keys in the Subject.
        subject.getPrivateCredentials().add(KeyTab.getInstance(principal, new File(kdc.resolve(file).toString())));
        return Subject.doAs(subject, action);
    }

    /** Runs the action as alice, whose Subject holds her TGT (and the tickets the action adds). */
    static <T> T asAlice(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
        subject.getPrincipals().add(new KerberosPrincipal("alice@TEST.REALM"));
        // Puts the TGT into the Subject in the form that Krb5Util.ticketFromCreds returns, so the
        // JDK initiator can use it to get service tickets.
        subject.getPrivateCredentials().add(Krb5Util.ticketFromCreds(tgt));
        return Subject.doAs(subject, action);
    }

    static GSSContext jdkInitiator(String service, boolean mutual) throws GSSException {
        GSSManager manager = GSSManager.getInstance();
        // The name type 1.2.840.113554.1.2.2.1 makes the JDK parse "service@realm" as a Kerberos
        // principal name.
        GSSContext context = manager.createContext(manager.createName(service + "@TEST.REALM",
                new Oid("1.2.840.113554.1.2.2.1")), krb5, null, GSSContext.DEFAULT_LIFETIME);
        context.requestMutualAuth(mutual);
        return context;
    }

    /** Messages both ways between our context and the JDK's (AES, or RC4 MIC tokens). */
    static void exchangeMessages(Krb5Context ours, GSSContext jdk, boolean wrapTokens) throws Exception {
        MessageProp prop = new MessageProp(0, false);
        // When wrapTokens is false, the break skips both rounds and only MIC tokens are exchanged.
        for (boolean conf : new boolean[] { true, false }) {
            if (!wrapTokens) {
                break;
            }
            byte[] token = ours.wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(0, conf));
            // got starts with the opposite privacy flag, so the next assertion proves that unwrap
            // set it.
            MessageProp got = new MessageProp(0, !conf);
            assertArrayEquals(MESSAGE, jdk.unwrap(token, 0, token.length, got));
            assertEquals(conf, got.getPrivacy());
            token = jdk.wrap(MESSAGE, 0, MESSAGE.length, new MessageProp(0, conf));
            got = new MessageProp(0, !conf);
            assertArrayEquals(MESSAGE, ours.unwrap(new ByteArrayInputStream(token), got));
            assertEquals(conf, got.getPrivacy());
        }
        byte[] mic = ours.getMIC(MESSAGE, 0, MESSAGE.length, prop);
        jdk.verifyMIC(mic, 0, mic.length, MESSAGE, 0, MESSAGE.length, prop);
        byte[] jdkMic = jdk.getMIC(MESSAGE, 0, MESSAGE.length, prop);
        ours.verifyMIC(jdkMic, 0, jdkMic.length, MESSAGE, 0, MESSAGE.length, prop);
        // The stream form of verifyMIC must accept the same token as the array form.
        ours.verifyMIC(new ByteArrayInputStream(jdkMic), MESSAGE, 0, MESSAGE.length, prop);
        byte[] altered = MESSAGE.clone();
        altered[3] ^= 1;
        // Both implementations must reject the one-bit change with the BAD_MIC major code, not
        // with some other failure.
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class,
                () -> ours.verifyMIC(jdkMic, 0, jdkMic.length, altered, 0, altered.length, prop)).getMajor());
        assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class,
                () -> jdk.verifyMIC(mic, 0, mic.length, altered, 0, altered.length, prop)).getMajor());
    }

    /** Our initiator, the JDK's acceptor. */
    static void ourInitiator(String service, String file, boolean mutual, boolean wrapTokens) throws Exception {
        Krb5Context ours = new Krb5Context(tgt, new PrincipalName(service));
        ours.requestMutualAuth(mutual);
        // An empty input token starts the context. Without mutual authentication the AP-REQ
        // completes it; with mutual authentication the context waits for the AP-REP.
        byte[] apReq = ours.initSecContext(new byte[0], 0, 0);
        assertEquals(!mutual, ours.isEstablished());
        asJdkService(service, file, () -> {
            GSSContext jdk = GSSManager.getInstance().createContext((org.ietf.jgss.GSSCredential) null);
            byte[] apRep = jdk.acceptSecContext(apReq, 0, apReq.length);
            assertTrue(jdk.isEstablished());
            assertEquals("alice@TEST.REALM", jdk.getSrcName().toString());
            if (mutual) {
                // The second step consumes the AP-REP and has no further token to send.
                assertNull(ours.initSecContext(apRep, 0, apRep.length));
            }
            assertTrue(ours.isEstablished());
            exchangeMessages(ours, jdk, wrapTokens);
            return null;
        });
    }

    @Test
    void ourInitiatorAndTheJdksAcceptor() throws Exception {
        ourInitiator("HTTP/localhost", "http.keytab", true, true);
        ourInitiator("HTTP/localhost", "http.keytab", false, true);
    }

    @Test
    void theJdksInitiatorAndOurAcceptor() throws Exception {
        for (boolean mutual : new boolean[] { true, false }) {
            asAlice(new Subject(), () -> {
                GSSContext jdk = jdkInitiator("HTTP/localhost", mutual);
                byte[] apReq = jdk.initSecContext(new byte[0], 0, 0);
                Krb5Context ours = new Krb5Context(new PrincipalName("HTTP/localhost"), keyTab("http.keytab"));
                byte[] apRep = ours.acceptSecContext(apReq, 0, apReq.length);
                assertTrue(ours.isEstablished());
                // Our acceptor returns an AP-REP only when the initiator asked for mutual
                // authentication.
                assertEquals(mutual, apRep != null);
                if (mutual) {
                    jdk.initSecContext(apRep, 0, apRep.length);
                }
                assertTrue(jdk.isEstablished());
                exchangeMessages(ours, jdk, true);
                return null;
            });
        }
    }

    @Test
    void aTokenForAnotherServiceFailsAtTheAcceptor() throws Exception {
        Krb5Context initiator = new Krb5Context(tgt, new PrincipalName("HTTP/localhost"));
        byte[] apReq = initiator.initSecContext(new byte[0], 0, 0);
        Krb5Context acceptor = new Krb5Context(new PrincipalName("rc4svc/localhost"), keyTab("rc4svc.keytab"));
        // The ticket was issued for the HTTP service, but the acceptor holds only the rc4svc
        // keytab. Acceptance must fail and leave the context unestablished.
        assertThrows(GSSException.class, () -> acceptor.acceptSecContext(apReq, 0, apReq.length));
        assertFalse(acceptor.isEstablished());
    }

    @Test
    void rc4MicTokensWithTheJdk() throws Exception {
        // the KDC gives rc4svc/localhost RC4 session keys only; the RC4 Wrap token ends at a hidden value
        ourInitiator("rc4svc/localhost", "rc4svc.keytab", true, false);
    }

    @Test
    void theNewServiceTicketReplacesTheOlderInTheSubject() throws Exception {
        Subject subject = new Subject();
        // One-element arrays carry values out of the lambda, which can capture only effectively
        // final locals.
        KerberosTicket[] older = new KerberosTicket[1];
        java.util.Date[] olderEnd = new java.util.Date[1];
        asAlice(subject, () -> {
            new Krb5Context(tgt, new PrincipalName("HTTP/localhost")).initSecContext(new byte[0], 0, 0);
            older[0] = ticketFor(subject);
            // The end time is captured before the second context is set up, because that step must
            // destroy this ticket.
            olderEnd[0] = older[0].getEndTime();
            new Krb5Context(tgt, new PrincipalName("HTTP/localhost")).initSecContext(new byte[0], 0, 0);
            return null;
        });
        KerberosTicket newer = ticketFor(subject);
        assertNotSame(older[0], newer);
        assertTrue(older[0].isDestroyed());
        // The replacing ticket must not expire earlier than the one it replaced.
        assertFalse(newer.getEndTime().before(olderEnd[0]));
    }

    static KerberosTicket ticketFor(Subject subject) {
        // Keeps only tickets for the HTTP service. Requiring exactly one means a leftover older
        // ticket fails the test.
        KerberosTicket[] tickets = subject.getPrivateCredentials(KerberosTicket.class).stream()
                .filter(t -> t.getServer().getName().equals("HTTP/localhost@TEST.REALM")).toArray(KerberosTicket[]::new);
        assertEquals(1, tickets.length);
        return tickets[0];
    }
}
