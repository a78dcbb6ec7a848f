package com.ibm.security.krb5;

import java.security.PrivilegedAction;
import java.security.Security;

/**
 * The purpose of this class is to read a value from the
 * security properties file.
 */
final class SecurityPropertyReader implements PrivilegedAction<String>
{
	private static final String securityPropertyName;
	static { char[] chars = "".toCharArray(); 
	int j = 0; 
	do {
		chars[j] ^= j % 5 == 0 ? 97 : j % 5 == 1 ? 97 : j % 5 == 2 ? 72 : j % 5 == 3 ? 85 : 32;
		j++;
	} while (j < chars.length);
	securityPropertyName = new String(chars).intern();
	}
	/*
	 *  (non-Javadoc)
	 * @see java.security.PrivilegedAction#run()
	 */
	@Override
	public String run()
	{
		return Security.getProperty(securityPropertyName);
	}
}
