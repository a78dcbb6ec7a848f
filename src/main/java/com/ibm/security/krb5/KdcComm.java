/*
 * Sends a request to a realm's KDCs and returns the first reply. The constructor fixes the realm
 * once, and each send call rereads krb5.conf for the size limit, the timeout and the KDC list. It
 * decides on UDP or TCP before looking up KDCs, so a DNS lookup asks for the same transport. It
 * tries the KDCs in list order. Over UDP, an error 52 reply makes it resend to that same KDC over
 * TCP.
 */
package com.ibm.security.krb5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;

/**
 * Sends requests to the KDCs of a realm, RFC 4120 section 7.2: over UDP, and over TCP when the
 * request is larger than {@code udp_preference_limit} (1465 bytes) or the KDC answers
 * KRB_ERR_RESPONSE_TOO_BIG. The KDCs are the realm's {@code kdc} entries of krb5.conf, else
 * those that DNS names.
 */
public final class KdcComm {

    private static final int DEFAULT_PORT = 88;

    private final String realm;

    /**
     * @param realm the realm, or null for the default realm
     */
    public KdcComm(String realm) throws KrbException {
        this.realm = realm != null ? realm : Config.getInstance().getDefaultRealm();
    }

    /**
     * Sends the request to the realm's KDCs in turn and returns the first reply.
     *
     * @throws KrbException when the realm has no KDC
     * @throws IOException when no KDC answers
     */
    public byte[] send(byte[] request) throws IOException, KrbException {
        Config config = Config.getInstance();
        String limit = config.get("libdefaults", "udp_preference_limit");
        // With no limit set, a 1500-byte request exceeds 1465 and goes over TCP, while a 1465-byte
        // one goes over UDP.
        boolean tcp = request.length > (limit == null ? 1465 : Integer.parseInt(limit));
        List<String> kdcs = config.getAll("realms", realm, "kdc");
        if (kdcs.isEmpty()) {
            String[] found = KrbServiceLocator.getKerberosService(realm, tcp ? "_tcp" : "_udp");
            if (found == null) {
                throw new KrbException(60, "No KDC known for realm " + realm, true);
            }
            kdcs = Arrays.asList(found);
        }
        String timeout = config.get("libdefaults", "kdc_timeout");
        // Non-digits are stripped, so "3000ms" gives 3000. A value with no digits at all fails in
        // parseInt.
        int millis = timeout == null ? 3000 : Integer.parseInt(timeout.replaceAll("[^0-9]", ""));
        IOException failure = null;
        for (String kdc : kdcs) {
            String host = kdc;
            int port = DEFAULT_PORT;
            int colon = kdc.lastIndexOf(':');
            // The port is split off only when there is exactly one colon and it is not the first
            // character. "host:750" gives port 750, while an address with several colons stays
            // whole and uses port 88.
            if (colon > 0 && kdc.indexOf(':') == colon) {
                host = kdc.substring(0, colon);
                port = Integer.parseInt(kdc.substring(colon + 1));
            }
            try {
                byte[] reply = tcp ? sendTcp(host, port, request, millis) : sendUdp(host, port, request, millis);
                if (!tcp && isResponseTooBig(reply)) {
                    reply = sendTcp(host, port, request, millis);
                }
                return reply;
            } catch (IOException e) {
                // Only the last KDC's exception is kept and rethrown after every KDC has failed.
                failure = e;
            }
        }
        throw failure;
    }

    private static boolean isResponseTooBig(byte[] reply) {
        try {
            // Any reply that does not parse as a KRB-ERROR counts as not too big and is returned
            // as is.
            return new KRBError(reply).errorCode == 52;
        } catch (Asn1Exception e) {
            return false;
        }
    }

    private static byte[] sendUdp(String host, int port, byte[] request, int millis) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(millis);
            socket.connect(new InetSocketAddress(host, port));
            DatagramPacket in = new DatagramPacket(new byte[65535], 65535);
            // The request is sent at most three times, each time waiting up to millis. The third
            // timeout propagates, so a silent KDC takes about three timeouts.
            for (int attempt = 1;; attempt++) {
                socket.send(new DatagramPacket(request, request.length));
                try {
                    socket.receive(in);
                    // The 65535-byte buffer is trimmed to the datagram's actual length.
                    return Arrays.copyOf(in.getData(), in.getLength());
                } catch (SocketTimeoutException e) {
                    if (attempt == 3) {
                        throw e;
                    }
                }
            }
        }
    }

    private static byte[] sendTcp(String host, int port, byte[] request, int millis) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), millis);
            socket.setSoTimeout(millis);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // TCP framing puts a four-byte big-endian length before the message, and
            // DataOutputStream writes big-endian.
            out.writeInt(request.length);
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            // The length is bounded to 16777216 bytes before allocation, and a negative length is
            // rejected.
            if (length < 0 || length > 1 << 24) {
                throw new IOException("Invalid KDC reply length " + length);
            }
            byte[] reply = new byte[length];
            in.readFully(reply);
            return reply;
        }
    }
}
