package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

/**
 * This class loads the native library as a privileged action.
 */
final class NativeLibraryLoader implements PrivilegedExceptionAction<Void>
{
	private static final String libraryName;
	static { char[] chars = "".toCharArray(); 
	int j = 0; 
	do {
		chars[j] ^= j % 5 == 0 ? 30 : j % 5 == 1 ? 83 : j % 5 == 2 ? 69 : j % 5 == 3 ? 88 : 37;
		j++;
	} while (j < chars.length); 
	libraryName = new String(chars).intern();
	}

	/*
	 *  (non-Javadoc)
	 * @see java.security.PrivilegedExceptionAction#run()
	 */
	@Override
	public Void run()
	{
		System.loadLibrary(libraryName);
		return null;
	}
}
