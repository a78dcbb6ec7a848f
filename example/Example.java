/*
 * Logs in as a fixed principal with a password, then runs the initiator and the acceptor of a
 * Kerberos GSS context in one process, passing each token straight to the other side. Once both
 * sides are established, the initiator wraps one message with privacy and the acceptor unwraps it.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.security.auth.kerberos.KeyTab;

import com.ibm.security.jgss.mech.krb5.Krb5Context;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;

import org.ietf.jgss.MessageProp;

/**
 * Logs in with a password, establishes a GSS context from an initiator to an acceptor that
 * has the service's keytab, and wraps and unwraps one message.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Credentials tgt = new KrbAsReqBuilder(new PrincipalName("alice"), "alice-pw".toCharArray()).action().getCreds();
        System.out.println("Logged in as " + tgt.getClient() + ", ticket for " + tgt.getServer());

        PrincipalName service = new PrincipalName("HTTP/localhost");
        Krb5Context initiator = new Krb5Context(tgt, service);
        // Must come before the first initSecContext, which reads this flag into the AP-REQ; it
        // makes the acceptor reply with an AP-REP.
        initiator.requestMutualAuth(true);
        Krb5Context acceptor = new Krb5Context(service, KeyTab.getInstance(new File(args[0])));
        byte[] apReq = initiator.initSecContext(new byte[0], 0, 0);
        byte[] apRep = acceptor.acceptSecContext(apReq, 0, apReq.length);
        // Reads the AP-REP; without this second call the initiator stays unestablished, since
        // mutual authentication was asked for.
        initiator.initSecContext(apRep, 0, apRep.length);
        System.out.println("Context with " + service + " established: " + (initiator.isEstablished() && acceptor.isEstablished()));

        byte[] message = "Hello, Kerberos".getBytes(StandardCharsets.UTF_8);
        byte[] token = initiator.wrap(message, 0, message.length, new MessageProp(0, true));
        // Its privacy flag is a placeholder: unwrap sets it to whether the token was sealed.
        MessageProp prop = new MessageProp(0, false);
        byte[] back = acceptor.unwrap(token, 0, token.length, prop);
        System.out.println("Wrapped \"" + new String(message, StandardCharsets.UTF_8) + "\" into " + token.length
                + " bytes; the acceptor unwrapped \"" + new String(back, StandardCharsets.UTF_8) + "\" (sealed: "
                + prop.getPrivacy() + ")");
    }
}
