/*
 * Replaces older Kerberos tickets in a Subject's private credentials with a newer ticket, as a
 * PrivilegedAction whose run returns null. run holds the lock on the private credential set for
 * the whole scan, removal and addition, so other code synchronizing on that set sees either the
 * old state or the new one.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import com.ibm.security.jgss.Debug;

class TicketCredentialRefresh implements PrivilegedAction<Subject> {
    final Subject subject;
    final KerberosTicket ticket;
    final Krb5Context owner;

    TicketCredentialRefresh(Krb5Context owner, Subject subject,
		      KerberosTicket ticket) {
    	this.owner = owner;
    	this.subject = subject;
    	this.ticket = ticket;
    }
   
    @Override
    public Subject run() {
	    Set<Object> creds = subject.getPrivateCredentials();
	    synchronized(creds) {
	        Iterator<Object> iter = creds.iterator();
	        while (iter.hasNext()) {
	            Object obj = iter.next();
	            if (obj instanceof KerberosTicket) {
	                KerberosTicket kt = (KerberosTicket) obj;
	                // A ticket is replaced when client and server both match and it ends no later
	                // than the new one: an old end time of 1000 ms against a new one of 2000 ms
	                // removes it, while 3000 ms keeps it.
	                if (kt.getClient().equals(ticket.getClient()) &&
	                    kt.getServer().equals(ticket.getServer()) &&
	                    kt.getEndTime().getTime() <=
	                    ticket.getEndTime().getTime()) {
	                    // On a read-only Subject no matching ticket is removed or destroyed.
	                    if (!subject.isReadOnly()) {
	                        iter.remove();
	                        try {
	                            // A removed ticket is destroyed; a failed destroy is only logged
	                            // and the ticket stays removed from the set.
	                            kt.destroy();
	                        } catch (DestroyFailedException dfe) {
	                        	Krb5Context.getDebug().out(Debug.OPTS_CAT_CREDENTIAL,
	                                strings[1] + dfe);
	                        }
	                        Krb5Context.getDebug().out(Debug.OPTS_CAT_CREDENTIAL, strings[0]);
	                    }
	                }
	            }
	        }
	        subject.getPrivateCredentials().add(ticket);
	    }
	    return null;
    }
    
	private static final String[] strings;
	static {
	    String[] s = new String[]  {"", ""};
	    // each character is xored with a key chosen by its position
	    for (int i = 0; i < s.length; i++) {
	    	char[] b1 = (s[i]).toCharArray();
	        for (int i2 = 0; i2 < b1.length; i2++) {
	        	b1[i2] = (char)(b1[i2] ^ (i2 % 5 	== 0 ? (char)85 : 
	    	i2 % 5 == 1 ? (char)40 : i2 % 5 == 2 ? (char)10 : i2 % 5 == 3 ? (char)106 : 
	    	  (char)11));
	        }
	          s[i] = new String(b1).intern();
	    }
	    strings = s;
	}
}
