package com.ibm.security.krb5;

import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The test run's MIT KDC (src/test/kdc.sh): started once, on first use, and stopped when the
 * JVM ends. It points java.security.krb5.conf at its krb5.conf, for this library and the JDK.
 */
public final class TestKdc {

    public static final String REALM = "TEST.REALM";

    private static Path dir;

    /** Starts the KDC if it is not running and returns its folder (keytabs, krb5.conf). */
    public static synchronized Path start() throws Exception {
        if (dir == null) {
            Path d = Files.createTempDirectory("kdc").resolve("realm");
            Process p = new ProcessBuilder("src/test/kdc.sh", "start", d.toString())
                    .redirectError(Redirect.INHERIT).start();
            // Standard output is read to its end before waitFor, so a script that writes more than
            // the pipe holds cannot block.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("The test KDC did not start");
            }
            // The script's last output line is the krb5.conf path; with a single line, lastIndexOf
            // gives -1 and the whole output is taken.
            System.setProperty("java.security.krb5.conf", out.substring(out.lastIndexOf('\n') + 1));
            // the JDK's own Kerberos (the GSS peer) reads it again
            Class.forName("sun.security.krb5.Config").getMethod("refresh").invoke(null);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("src/test/kdc.sh", "stop", d.toString()).start().waitFor();
                } catch (Exception e) {
                    // the folder is temporary anyway
                }
            }));
            // This is set only after a successful start, so a failed start throws and the next
            // call tries again.
            dir = d;
        }
        return dir;
    }
}
