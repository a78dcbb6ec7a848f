/*
 * Exercises the credentials-cache format in memory and on disk. Credentials built with random keys
 * are written through FileCredentialsCache or FileCredentialsCache2, read back, and compared field
 * by field. They are also looked up by name and by required options. The same bytes are given to
 * MIT's klist, which must be on the PATH, to show that tool reads them. Shared constants fix the
 * client, TGS and HTTP principals and a start time cut to whole seconds, so times survive the
 * round trip exactly.
 */
package com.ibm.security.krb5.internal.ccache;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsCacheTest {

    /**
     * For example, 1700000000123 becomes 1700000000000.
     */
    static final long NOW = System.currentTimeMillis() / 1000 * 1000; // the format keeps whole seconds
    static final long HOUR = 3600_000L;
    static final PrincipalName ALICE = name("alice@EXAMPLE.COM");
    static final PrincipalName TGS = name("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
    static final PrincipalName HTTP = name("HTTP/www.example.com@EXAMPLE.COM");

    /**
     * Wraps the checked exception so the static fields can call it; a bad name fails class setup
     * with an AssertionError.
     */
    static PrincipalName name(String s) {
        try {
            return new PrincipalName(s);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /** Credentials for the service with a session key of the etype and a ticket in a random AES-256 key. */
    static CCacheCredentials creds(PrincipalName service, int etype, long end, int... flagNumbers)
            throws Exception {
        TicketFlags flags = new TicketFlags();
        for (int f : flagNumbers) {
            flags.set(f, true);
        }
        // The ticket's etype 18 is what klist reports as the ticket etype,
        // aes256-cts-hmac-sha1-96.
        Ticket ticket = new Ticket(service,
                new EncryptedData(new EncryptionKey(random(32), 18, 2), random(40), 2));
        return new CCacheCredentials(ALICE, service, new EncryptionKey(random(etype == 18 ? 32 : 16), etype, null),
                new KerberosTime(NOW), new KerberosTime(NOW + 60_000), new KerberosTime(end),
                flags.get(8) ? new KerberosTime(NOW + 7 * 24 * HOUR) : null, false, flags,
                new HostAddresses(new HostAddress[] { new HostAddress(2, new byte[] { 127, 0, 0, 1 }) }),
                ticket, null);
    }

    /**
     * Read-back credentials are new objects, so keys compare by etype and bytes, and flags,
     * addresses and ticket compare by their DER encodings.
     */
    static void assertSameCreds(CCacheCredentials want, CCacheCredentials got) {
        assertEquals(want.cname, got.cname);
        assertEquals(want.sname, got.sname);
        assertEquals(want.key.getEType(), got.key.getEType());
        assertArrayEquals(want.key.getBytes(), got.key.getBytes());
        assertEquals(Arrays.asList(want.authtime, want.starttime, want.endtime, want.renewTill),
                Arrays.asList(got.authtime, got.starttime, got.endtime, got.renewTill));
        assertArrayEquals(want.flags.asn1Encode(), got.flags.asn1Encode());
        assertArrayEquals(want.caddr.asn1Encode(), got.caddr.asn1Encode());
        assertArrayEquals(want.ticket.asn1Encode(), got.ticket.asn1Encode());
    }

    /**
     * stderr is merged into stdout, so a non-zero exit shows klist's own message in the assertion.
     */
    static String klist(Path file, String... options) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("klist", "-c", file.toString()));
        cmd.addAll(List.of(options));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /**
     * Builds the option bits that lookupCredentials requires the stored ticket flags to have.
     */
    static LoginOptions options(int... numbers) {
        LoginOptions lo = new LoginOptions();
        for (int n : numbers) {
            lo.set(n, true);
        }
        return lo;
    }

    // a cache on streams, written, read back, looked up; MIT's klist lists its bytes
    @Test
    void streamCacheRoundTrip(@TempDir Path dir) throws Exception {
        // The TGT is forwardable, renewable and initial with an AES-256 session key; the service
        // ticket is only forwardable, with AES-128.
        CCacheCredentials tgt = creds(TGS, 18, NOW + 10 * HOUR, 1, 8, 9);
        CCacheCredentials svc = creds(HTTP, 17, NOW + 9 * HOUR, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // This constructor only writes: nothing reaches the stream until save.
        FileCredentialsCache out = new FileCredentialsCache(ALICE, bytes);
        out.addCredential(tgt);
        out.addCredential(svc);
        out.save();

        // A null principal means the principal is taken from the stream's header.
        FileCredentialsCache in = new FileCredentialsCache(null, new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(ALICE, in.getPrincipal());
        CCacheCredentials[] back = in.getCredentials();
        assertEquals(2, back.length);
        // Credentials come back in the order they were added.
        assertSameCreds(tgt, back[0]);
        assertSameCreds(svc, back[1]);
        assertSameCreds(tgt, in.getDefaultCredential());
        assertSameCreds(tgt, in.findCredentialByName(TGS));
        // The TGT has bits 1 and 8 set, so it meets both required options.
        assertSameCreds(tgt, in.lookupCredentials(options(1, 8), TGS));
        assertNull(in.lookupCredentials(options(3), TGS), "the TGT is not proxiable");
        // The resulting Credentials is built from the TGT: client ALICE, server TGS, same session
        // key and ticket.
        Credentials c = in.getCredentialsWithProxy();
        assertEquals(ALICE, c.getClient());
        assertEquals(TGS, c.getServer());
        assertArrayEquals(tgt.key.getBytes(), c.getSessionKey().getBytes());
        assertArrayEquals(tgt.ticket.asn1Encode(), c.getTicket().asn1Encode());

        Path file = dir.resolve("cc");
        Files.write(file, bytes.toByteArray());
        // -e adds the etypes and -f the flags to each listed entry.
        String listed = klist(file, "-e", "-f");
        assertTrue(listed.contains("Default principal: alice@EXAMPLE.COM"), listed);
        assertTrue(listed.contains("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), listed);
        assertTrue(listed.contains("HTTP/www.example.com@EXAMPLE.COM"), listed);
    }

    // the rules the cache keeps and finds its credentials by
    @Test
    void storeAndLookupRules() throws Exception {
        FileCredentialsCache cache = new FileCredentialsCache(ALICE, new ByteArrayOutputStream());
        CCacheCredentials tgt = creds(TGS, 18, NOW + 10 * HOUR, 1, 9);
        CCacheCredentials older = creds(HTTP, 17, NOW + 2 * HOUR);
        // This name differs from HTTP only in letter case, so the cache treats it as the same
        // service.
        CCacheCredentials later = creds(name("http/WWW.example.com@example.com"), 17, NOW + 4 * HOUR);
        cache.addCredential(tgt);
        cache.addCredential(later);
        cache.addCredential(older); // ends earlier: the cache keeps the later one
        // "later" ends at 4 h and "older" at 2 h, so adding "older" changes nothing.
        assertEquals(List.of(tgt, later), List.of(cache.getCredentials()));
        CCacheCredentials latest = creds(HTTP, 17, NOW + 5 * HOUR);
        cache.addCredential(latest);
        // "latest" ends at 5 h, beats the stored 4 h entry and takes its place in the list.
        assertEquals(List.of(tgt, latest), List.of(cache.getCredentials()));

        // a cross-realm TGT stored after the local one is not the cache's TGT
        cache.addCredential(creds(name("krbtgt/OTHER.ORG@EXAMPLE.COM"), 18, NOW + HOUR));
        // assertSame checks identity: the cache hands back the stored object itself, not a copy.
        assertSame(tgt, cache.getDefaultCredential());
        // Name lookup also ignores letter case in the service component and the realm.
        assertSame(tgt, cache.findCredentialByName(name("KRBTGT/example.com@EXAMPLE.COM")));
        assertNull(cache.findCredentialByName(name("krbtgt/OTHER.ORG@EXAMPLE.COM")));

        assertThrows(IllegalArgumentException.class, () -> cache.addCredential(null));
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialsCache(ALICE, (InputStream) null));
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialsCache(ALICE, (OutputStream) null));
        // A cache opened only for writing has no header to read, so it needs a principal; the
        // reading constructors accept null.
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialsCache(null, new ByteArrayOutputStream()));
    }

    // the cache read from one stream and written to another keeps what it read
    @Test
    void readAndWriteStreams() throws Exception {
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        FileCredentialsCache cache = new FileCredentialsCache(ALICE, first);
        CCacheCredentials tgt = creds(TGS, 18, NOW + HOUR, 9);
        cache.addCredential(tgt);
        cache.save();
        ByteArrayInputStream in = new ByteArrayInputStream(first.toByteArray());
        // The read-and-write constructor rejects a null output stream.
        assertThrows(IllegalArgumentException.class, () -> new FileCredentialsCache(ALICE, in, null));
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        new FileCredentialsCache(ALICE, new ByteArrayInputStream(first.toByteArray()), second).save();
        // Reading a cache and saving it to another stream yields the same bytes.
        assertArrayEquals(first.toByteArray(), second.toByteArray());

        // a stream that hands out one byte at a time and tells of none waiting is read whole
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(first.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each call yields at most one byte, so the reader must loop until it has all it
                // needs.
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public int available() {
                // Reporting nothing waiting makes sure the reader does not stop early by trusting
                // available().
                return 0;
            }
        };
        assertSameCreds(tgt, new FileCredentialsCache(null, slow).getCredentials()[0]);
        // a stream that ends inside the principal's name type
        byte[] cut = Arrays.copyOf(first.toByteArray(), 4 + 12 + 2);
        assertThrows(EOFException.class, () -> new FileCredentialsCache(null, new ByteArrayInputStream(cut)));
    }

    // a cache file saved, loaded, listed by MIT's klist, destroyed
    @Test
    void fileCacheRoundTripListedByKlist(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("krb5cc_test");
        CCacheCredentials tgt = creds(TGS, 18, NOW + 10 * HOUR, 1, 8, 9);
        // The stream is closed before FileCredentialsCache2 opens the same file.
        try (OutputStream os = Files.newOutputStream(file)) {
            FileCredentialsCache first = new FileCredentialsCache(ALICE, os);
            first.addCredential(tgt);
            first.save();
        }
        // With a null principal, it is read from the file; the existing TGT is loaded along with
        // it.
        FileCredentialsCache2 cache = FileCredentialsCache2.load(null, file.toString());
        CCacheCredentials svc = creds(HTTP, 17, NOW + 9 * HOUR, 1);
        cache.addCredential(svc);
        // A config entry is keyed by name and principal and carries raw bytes; klist -C shows it
        // as name(principal) = value.
        cache.addConfigEntry(new ConfigEntry("pa_type", TGS, "2".getBytes(UTF_8)));
        cache.save();

        FileCredentialsCache2 back = FileCredentialsCache2.load(null, file.toString());
        assertEquals(ALICE, back.getPrincipal());
        assertEquals(2, back.getCredentials().length);
        assertSameCreds(tgt, back.getCredentials()[0]);
        assertSameCreds(svc, back.getCredentials()[1]);
        assertSameCreds(tgt, back.getDefaultCredential());
        // Bit 8 (renewable) is the only option required, and the TGT has it.
        assertSameCreds(tgt, back.lookupCredentials(options(8), TGS));
        assertArrayEquals("2".getBytes(UTF_8), back.getConfigEntry("pa_type").getData());
        assertEquals(TGS, back.getConfigEntry("pa_type").principal);
        assertEquals(TGS, back.getCredentialsWithProxy().getServer());

        String listed = klist(file, "-e", "-f");
        assertTrue(listed.contains("Default principal: alice@EXAMPLE.COM"), listed);
        int tgtAt = listed.indexOf("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        int svcAt = listed.indexOf("HTTP/www.example.com@EXAMPLE.COM");
        // The TGT must be listed before the service ticket, so the text between the two names
        // belongs to the TGT alone.
        assertTrue(0 < tgtAt && tgtAt < svcAt, listed);
        String tgtListed = listed.substring(tgtAt, svcAt);
        String svcListed = listed.substring(svcAt);
        assertTrue(tgtListed.contains("Flags: FRI"), listed);
        assertTrue(tgtListed.contains("Etype (skey, tkt): aes256-cts-hmac-sha1-96, aes256-cts-hmac-sha1-96"), listed);
        // The service ticket has only bit 1, so klist prints just F.
        assertTrue(svcListed.contains("Flags: F,"), listed);
        assertTrue(svcListed.contains("Etype (skey, tkt): aes128-cts-hmac-sha1-96, aes256-cts-hmac-sha1-96"), listed);
        String config = klist(file, "-C");
        assertTrue(config.contains("config: pa_type(krbtgt/EXAMPLE.COM@EXAMPLE.COM) = 2"), config);

        // destroy deletes the file itself, so a later load finds nothing.
        back.destroy();
        assertFalse(Files.exists(file));
        assertNull(FileCredentialsCache2.load(null, file.toString()), "no file, no cache");
    }

    // the 0x0503 format (the key's enctype twice, no header tags): written by a new cache file,
    // read by MIT's klist and by the cache
    @Test
    void version3File(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("cc3");
        // The file does not exist yet, so this gives an empty cache for ALICE, which is saved in
        // the 0x0503 layout.
        FileCredentialsCache2 cache = FileCredentialsCache2.loadFromPath(ALICE, file.toString());
        CCacheCredentials tgt = creds(TGS, 18, NOW + 10 * HOUR, 1, 9);
        cache.addCredential(tgt);
        FileCredentialsCache2.loadFromPath(ALICE, dir.resolve("other").toString()); // saving goes on to the first's file
        cache.save();
        byte[] raw = Files.readAllBytes(file);
        // After the version bytes 5, 3, the principal starts at once with name type 1 as a 32-bit
        // number, with no header length between them.
        assertArrayEquals(new byte[] { 5, 3, 0, 0, 0, 1 }, Arrays.copyOf(raw, 6));

        String listed = klist(file, "-e", "-f");
        assertTrue(listed.contains("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), listed);
        // Bits 1 and 9 give F and I; without bit 8 there is no R.
        assertTrue(listed.contains("Flags: FI"), listed);
        assertTrue(listed.contains("aes256-cts-hmac-sha1-96, aes256-cts-hmac-sha1-96"), listed);

        FileCredentialsCache2 back = FileCredentialsCache2.load(ALICE, file.toString());
        assertEquals(1, back.getCredentials().length);
        assertSameCreds(tgt, back.getCredentials()[0]);

        Files.write(file, Arrays.copyOf(raw, raw.length - 20)); // cut short
        // A truncated file loads as null instead of throwing.
        assertNull(FileCredentialsCache2.load(null, file.toString()));
        Files.write(file, new byte[] { 5, 2, 0, 0, 0, 1 }); // a version it does not read
        assertNull(FileCredentialsCache2.load(null, file.toString()));
    }
}
