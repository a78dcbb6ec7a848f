/*
 * Converts between this library's Kerberos types and the javax.security.auth.kerberos ones.
 * keysFromJavaxKeyTab looks up a keytab's keys by the principal's string form and rebuilds each
 * one as an EncryptionKey. ticketFromCreds packs a Credentials object's encoded ticket, names,
 * session key, flags and times into a KerberosTicket.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Date;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;

/**
 * Conversions between the javax.security.auth.kerberos types and this library's.
 */
public class Krb5Util {

    /**
     * Returns the keys of the principal that the keytab holds.
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal) {
        // The lookup goes through principal.toString(), so a keytab entry matches only when its
        // principal equals that string form.
        KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
        EncryptionKey[] result = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), keys[i].getVersionNumber());
        }
        return result;
    }

    /**
     * Returns the credentials as a KerberosTicket, as a Subject holds them.
     */
    static KerberosTicket ticketFromCreds(Credentials creds) {
        // Ticket flag bit i goes into boolean index i, which is the position KerberosTicket reads
        // each flag from.
        boolean[] flags = new boolean[32];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = creds.getFlags().get(i);
        }
        EncryptionKey key = creds.getSessionKey();
        // The client addresses argument is passed as null.
        return new KerberosTicket(creds.getTicket().asn1Encode(), new KerberosPrincipal(creds.getClient().toString()),
                new KerberosPrincipal(creds.getServer().toString()), key.getBytes(), key.getEType(), flags,
                date(creds.getAuthTime()), date(creds.getStartTime()), date(creds.getEndTime()),
                date(creds.getRenewTill()), null);
    }

    /**
     * A null time stays null, so optional start and renewal times also reach the ticket as null.
     */
    private static Date date(KerberosTime t) {
        return t == null ? null : new Date(t.getTime());
    }
}
