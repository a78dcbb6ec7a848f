/*
 * Runs real AS and TGS exchanges against an MIT KDC started once for the class, and checks that
 * the results agree with MIT's own tools. Tickets got from a password or a keytab are saved
 * through FileCredentialsCache and listed by klist, and a cache that kinit wrote is loaded through
 * FileCredentialsCache2. The realm's krb5.conf and bob's keytab lie in the directory TestKdc.start
 * returns, and each MIT tool is pointed at that file so both sides use the same realm.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.kerberos.KeyTab;

import com.ibm.security.krb5.internal.ccache.CCacheCredentials;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache2;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The AS and TGS exchanges against the test run's MIT KDC (and a cache written by kinit). */
class KdcExchangeTest {

    /**
     * Set once by startKdc before any test runs; mit and keytabGivesATgt resolve files under it.
     */
    static Path kdc;

    @BeforeAll
    static void startKdc() throws Exception {
        kdc = TestKdc.start();
    }

    /** Runs an MIT tool on the test realm and returns what it printed. */
    static String mit(String input, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // Points the tool at the test realm's config file instead of the system's.
        pb.environment().put("KRB5_CONFIG", kdc.resolve("krb5.conf").toString());
        Process p = pb.start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin after writing the input lets a tool that reads a password finish instead
        // of waiting; callers pass an empty string when no input is needed.
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read to the end before waitFor so the tool cannot block on a full pipe; a
        // nonzero exit fails with that output as the message.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** Writes a cache file holding the credentials, as a user does. */
    static String save(Path dir, PrincipalName client, CCacheCredentials creds) throws Exception {
        Path file = dir.resolve("cache");
        try (OutputStream out = Files.newOutputStream(file)) {
            // addCredential then save run inside try-with-resources, so the file is closed before
            // its path is returned for klist.
            FileCredentialsCache cache = new FileCredentialsCache(client, out);
            cache.addCredential(creds);
            cache.save();
        }
        return file.toString();
    }

    static Credentials tgt() throws Exception {
        // A password TGT for alice, used as the starting ticket of the TGS test.
        return new KrbAsReqBuilder(new PrincipalName("alice"), "alice-pw".toCharArray()).action().getCreds();
    }

    @Test
    void passwordGivesATgtThatMitLists(@TempDir Path dir) throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice"), "alice-pw".toCharArray());
        Credentials tgt = builder.action().getCreds();
        assertEquals("alice@TEST.REALM", tgt.getClient().toString());
        assertEquals("krbtgt/TEST.REALM@TEST.REALM", tgt.getServer().toString());
        assertEquals(18, tgt.getSessionKey().getEType());
        // getKeys(true) lists etype 18 first and 17 second, the first matching the session key's
        // etype.
        EncryptionKey[] keys = builder.getKeys(true);
        assertEquals(18, keys[0].getEType());
        assertEquals(17, keys[1].getEType());
        // The builder allows only one action; a second call throws IllegalStateException.
        assertThrows(IllegalStateException.class, builder::action);

        String file = save(dir, tgt.getClient(), builder.getCCreds());
        String listed = mit("", "klist", "-e", "-c", file);
        assertTrue(listed.contains("Default principal: alice@TEST.REALM"), listed);
        assertTrue(listed.contains("krbtgt/TEST.REALM@TEST.REALM"), listed);
        assertTrue(listed.contains("aes256-cts-hmac-sha1-96"), listed);
        builder.destroy();
        // destroy is checked through the private password field: afterwards all 8 characters of
        // alice-pw must be zero.
        Field password = KrbAsReqBuilder.class.getDeclaredField("password");
        password.setAccessible(true);
        assertArrayEquals(new char[8], (char[]) password.get(builder), "destroy wipes the password");
    }

    @Test
    void keytabGivesATgt() throws Exception {
        KeyTab keyTab = KeyTab.getInstance(new File(kdc.resolve("bob.keytab").toString()));
        Credentials tgt = new KrbAsReqBuilder(new PrincipalName("bob"), keyTab).action().getCreds();
        assertEquals("bob@TEST.REALM", tgt.getClient().toString());
        assertEquals("krbtgt/TEST.REALM@TEST.REALM", tgt.getServer().toString());
    }

    @Test
    void theKdcsErrorsComeBackWithTheirCodes() throws Exception {
        KrbException wrongPassword = assertThrows(KrbException.class,
                () -> new KrbAsReqBuilder(new PrincipalName("alice"), "wrong".toCharArray()).action());
        // A wrong password gives 24 both as returnCode and in the KRB-ERROR carried by the
        // exception; an unknown client gives 6, its message, and the client name with the realm
        // added.
        assertEquals(24, wrongPassword.returnCode());
        assertEquals(24, wrongPassword.getError().errorCode);
        KrbException unknown = assertThrows(KrbException.class,
                () -> new KrbAsReqBuilder(new PrincipalName("nobody"), "x".toCharArray()).action());
        assertEquals(6, unknown.returnCode());
        assertEquals("Client not found in Kerberos database", unknown.getMessage());
        assertEquals("nobody@TEST.REALM", unknown.getError().cname.toString());
    }

    @Test
    void aCacheThatKinitWroteIsRead(@TempDir Path dir) throws Exception {
        String file = dir.resolve("kinit.cache").toString();
        // kinit reads the password from stdin, so it is passed as newline-ended input.
        mit("alice-pw\n", "kinit", "-c", "FILE:" + file, "alice");
        FileCredentialsCache2 cache = FileCredentialsCache2.load(null, file);
        assertEquals("alice@TEST.REALM", cache.getPrincipal().toString());
        assertEquals("krbtgt/TEST.REALM@TEST.REALM", cache.getDefaultCredential().getServicePrincipal().toString());
    }

    @Test
    void tgtGivesAServiceTicket(@TempDir Path dir) throws Exception {
        Credentials tgt = tgt();
        KrbTgsRep reply = new KrbTgsReq(tgt, new PrincipalName("HTTP/localhost")).getReply();
        Credentials service = reply.getCreds();
        assertEquals("HTTP/localhost@TEST.REALM", service.getServer().toString());
        assertEquals("alice@TEST.REALM", service.getClient().toString());
        // The service ticket must carry a session key different from the TGT's.
        assertFalse(java.util.Arrays.equals(tgt.getSessionKey().getBytes(), service.getSessionKey().getBytes()));

        // toCCacheCredentials turns the reply into a cache entry, stored with alice as the cache's
        // principal.
        String file = save(dir, tgt.getClient(), reply.toCCacheCredentials());
        String listed = mit("", "klist", "-c", file);
        assertTrue(listed.contains("HTTP/localhost@TEST.REALM"), listed);

        KrbException unknown = assertThrows(KrbException.class,
                () -> new KrbTgsReq(tgt, new PrincipalName("nosuch/localhost")).getReply());
        // An unknown service gives code 7, and the message names the service with the realm added.
        assertEquals(7, unknown.returnCode());
        assertTrue(unknown.getMessage().contains("nosuch/localhost@TEST.REALM"), unknown.getMessage());
    }
}
