package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
	Holds the debug options enabled for the running JVM and prints debug
	messages for the enabled categories.
*/
public class Debug {

	/**
		All debug options are set on.
	*/
	public static final int OPTS_ALL = 1;

	/**
		No debug options are set on
	*/
	public static final int OPTS_OFF = 2;

	/**
		Application debug category
	*/
	public static final int OPTS_CAT_APPLICATION = 3;
	
	/**
		Context debug category
	*/
	public static final int OPTS_CAT_CONTEXT = 4;
	
	/**
		Credential debug category
	*/
	public static final int OPTS_CAT_CREDENTIAL = 5;
	
	/**
		Marshalling debug category
	*/
	public static final int OPTS_CAT_MARSHAL = 6;
	
	/**
		Message integrity debug category
	*/
	public static final int OPTS_CAT_MIC = 7;
	
	/**
		Provider debug category
	*/
	public static final int OPTS_CAT_PROVIDER = 8;
	
	/**
		Message wrapping debug category
	*/
	public static final int OPTS_CAT_WRAP = 9;
	
	/**
		Unmarshalling debug category
	*/
	public static final int OPTS_CAT_UNMARSHAL = 10;
	
	/**
		QOP debug category
	*/
	public static final int OPTS_CAT_QOP = 11;
	
	private final int optionCount = 12;
	private BitSet options = new BitSet(optionCount);
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();
	private static String debugProperty;
	private static String matchedOption;

	// encoded strings, decoded once when the class is loaded
	private static final String[] encodedStrings = {
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars(""))
	};

	// label printed in front of messages of each category, indexed by category
	private static final String[] categoryLabels = {
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars(""))
	};

	static {
		try {
			debugProperty = AccessController.doPrivileged(
					new DebugPropertyAction());
		} catch (Exception e) {
			System.err.println(decodeChars(prepareChars("")) + e.toString());
			debugProperty = null;
		}

		matchedOption = decodeChars(prepareChars(""));

		// Prints a class version when the debug property equals this option
		String versionOption = decodeChars(prepareChars(""));

		if (versionOption.equalsIgnoreCase(debugProperty)) {
			String prefix = decodeChars(prepareChars(""));
			System.out.println(prefix + getClassVersion(decodeChars(prepareChars(""))));
		}
	}

	public Debug() {
		try {
			parseOptions();
		} catch (Exception e) {
			System.out.println(encodedStrings[38] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	public Debug(BitSet inputOptions) {
		try {
			if (inputOptions != null) options = inputOptions;
			else parseOptions();
		} catch (Exception e) {
			System.out.println(encodedStrings[12] + e.toString());
			new BitSet(optionCount);
		}
	}

	/**
		Prints debug message including the current thread name.
 		@param category the debug category of the message
		@param message debug message
	*/
	public void out(int category, String message) {
		String categoryName;

		try {
			String currentThreadName = Thread.currentThread().getName();

			if (category == Debug.OPTS_ALL || category == Debug.OPTS_OFF) return;

			if (on(category) ) {
				categoryName = currentThreadName;
				// Omits the thread name when the message already contains it.
				if (message.indexOf(currentThreadName) >= 0) categoryName = "";
				System.out.println(categoryLabels[category] + " " + categoryName + " " + message);
				System.out.flush();
			}
		} catch (Exception e) {
			System.out.println(encodedStrings[0] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	/**
		Prints bytes array of data.
		@param category the debug category of the data
		@param data the data to be printed as hex dump
	*/
	public void out(int category, byte[] data) {
		String result;

		String currentThreadName = Thread.currentThread().getName();

		if (category == Debug.OPTS_ALL || category == Debug.OPTS_OFF) return;

		try {
			if (! on(category)) return;
			
			if (data == null) {
				System.out.println(categoryLabels[category] + encodedStrings[37]);
				System.out.flush();
				
				return;
			}
				
			result = hexEncoder.encodeBuffer(data); 
			System.out.println(categoryLabels[category] + " " + currentThreadName + " " + result);
			System.out.flush();
		} catch (Throwable e) {
			options = new BitSet(optionCount);
		}
	}
	
	void outBytesLabeled(int category, byte[] data, String label) {
		out(category, data);
	}

	/**
		Returns true if any debug option is set on.
	*/
	public boolean on() {
		boolean result;
		result = options.get(Debug.OPTS_ALL) ||
					 options.get(Debug.OPTS_CAT_APPLICATION) ||
               		 options.get(Debug.OPTS_CAT_CONTEXT) ||
               		 options.get(Debug.OPTS_CAT_CREDENTIAL) ||
               		 options.get(Debug.OPTS_CAT_MARSHAL) ||
               		 options.get(Debug.OPTS_CAT_MIC) ||
               		 options.get(Debug.OPTS_CAT_PROVIDER) ||
               		 options.get(Debug.OPTS_CAT_WRAP) ||
               		 options.get(Debug.OPTS_CAT_UNMARSHAL) || 
               		 options.get(Debug.OPTS_CAT_QOP);
		
		return result;
	}
	
	/**
		Returns true if the specified option or all options are set on.
 
		@param category the bit to check
 		@return true if the specified option is set
	*/
	public boolean on(int category) {
		boolean result;

		result = options.get(category) || options.get(Debug.OPTS_ALL);

		return result;
	}

	/**
		Sets the specified option on.

		@param category the bit set to be on
	 */
	public void set(int category) {
		if (category == Debug.OPTS_OFF) {
			options = new BitSet(optionCount);
			return;
		}

		 options.set(category);
	}

	/**
		Sets the specified option off.

		@param category the bit set to be off
	 */
	public void unset(int category) {
		if (category == Debug.OPTS_OFF) return;

		if (category == Debug.OPTS_ALL) {
			options = new BitSet(optionCount);
			return;
		}

		options.clear(category);
	}
		
	/**
		Returns the class name followed by the debug options that are set on.
		@return string of debug options set on.
	*/
	@Override
	public String toString() {
		
		String result = getClass().getName() + "";
	
		if (options.get(Debug.OPTS_ALL)) {
			PropertyResource pr = PropertyResource.getGeneralInstance();
			return result + pr.getString(encodedStrings[1]) + "";
		}
	
		if (! on() ) {
			PropertyResource pr = PropertyResource.getGeneralInstance();
			return result + pr.getString(encodedStrings[3]) + "";
		}
	
		if (options.get(Debug.OPTS_CAT_APPLICATION)) {
			result += encodedStrings[11];
		}
	
		if (options.get(Debug.OPTS_CAT_CONTEXT)) {
			result += encodedStrings[4];
		}
	
		if (options.get(Debug.OPTS_CAT_CREDENTIAL)) {
			result += encodedStrings[7];
		}
	
		if (options.get(Debug.OPTS_CAT_MARSHAL)) {
			result += encodedStrings[2];
		}
	
		if (options.get(Debug.OPTS_CAT_MIC)) {
			result += encodedStrings[5];
		}
	
		if (options.get(Debug.OPTS_CAT_PROVIDER)) {
			result += encodedStrings[9];
		}
	
		if (options.get(Debug.OPTS_CAT_WRAP)) {
			result += encodedStrings[8];
		}
	
		if (options.get(Debug.OPTS_CAT_UNMARSHAL)) {
			result += encodedStrings[6];
		}
	
		if (options.get(Debug.OPTS_CAT_QOP)) {
			result += encodedStrings[10];
		}
	
		return result + "";
	}

	private void parseOptions() {
		if (debugProperty == null) {
			options.set(Debug.OPTS_CAT_APPLICATION);
			return;
		}

		String option = null;
		StringTokenizer toker = new StringTokenizer(debugProperty, encodedStrings[30]);

		while (toker.hasMoreTokens()) {
			option = toker.nextToken();

			if (option.equalsIgnoreCase(encodedStrings[26])) {
				options = new BitSet(optionCount);
				return;
			}

			if (option.equalsIgnoreCase(encodedStrings[19])) {
				options.set(Debug.OPTS_ALL);
				return;
			}

			if (option.equalsIgnoreCase(encodedStrings[27]) ||
				option.equalsIgnoreCase(encodedStrings[36]))
			{
				options.set(Debug.OPTS_CAT_APPLICATION);
				continue;
			}

			if (option.equalsIgnoreCase(encodedStrings[34]) ||
				option.equalsIgnoreCase(encodedStrings[14]))
			{
				options.set(Debug.OPTS_CAT_CONTEXT);
				continue;
			}

			if (option.equalsIgnoreCase(encodedStrings[21])) {
				options.set(Debug.OPTS_CAT_WRAP);
				continue;
			}

			if (option.equalsIgnoreCase(encodedStrings[35])) {
				options.set(Debug.OPTS_CAT_MIC);
				continue;
			}

			if (option.equalsIgnoreCase(encodedStrings[17]) ||
				option.equalsIgnoreCase(encodedStrings[18]))
			{
				options.set(Debug.OPTS_CAT_MARSHAL);
				continue;
			}

			if (option.equalsIgnoreCase(encodedStrings[28]) ||
				option.equalsIgnoreCase(encodedStrings[15]))
			{
				options.set(Debug.OPTS_CAT_UNMARSHAL);
				continue;
			}

			if (option.equalsIgnoreCase(encodedStrings[23]) ||
				option.equalsIgnoreCase(encodedStrings[22]) ||
				option.equalsIgnoreCase(encodedStrings[32]) ||
				option.equalsIgnoreCase(encodedStrings[20]))
			{
				options.set(Debug.OPTS_CAT_PROVIDER);
				continue;
			}

				if (option.equalsIgnoreCase(encodedStrings[24]) ||
				option.equalsIgnoreCase(encodedStrings[33]) ||
				option.equalsIgnoreCase(encodedStrings[25]) ||
				option.equalsIgnoreCase(encodedStrings[29]))
			{
				options.set(Debug.OPTS_CAT_CREDENTIAL);
				continue;
			}

				if (option.equalsIgnoreCase(encodedStrings[31])) {
				options.set(Debug.OPTS_CAT_QOP);
				continue;
			}

			if (option.equalsIgnoreCase(encodedStrings[16])) {
				System.out.println(matchedOption);
            	System.out.flush();
				System.exit(1);
			}
		}

		// Defaults to the application category when no option was recognized
		if (options.isEmpty()) options.set(Debug.OPTS_CAT_APPLICATION);
	}

	/*
		Returns the implementation version of the package of the specified
		class, or a default value if it cannot be read.
	*/
	private static String getClassVersion(String classname) {
		String version = encodedStrings[13];

		try {
			final Class <?> classInstance;
				
			classInstance = Class.forName(classname);
			String versionInfo = classInstance.getPackage().getImplementationVersion();
			version = versionInfo.substring(versionInfo.indexOf("") + 1);
			
		} catch (Exception e) {
			// Ignore
		}

		return version;
	}

	private static char[] prepareChars(String s) {
		char[] chars = s.toCharArray();
		int length;

		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);

		chars[0] ^= 0x2b;
		return chars;
	}

	private static String decodeChars(char[] chars) {
		int length = chars.length;
		int i = 0;

		while (i < length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 123;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 94;
					break;
				default:
					key = 43;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}

		return new String(chars).intern();
	}
}
