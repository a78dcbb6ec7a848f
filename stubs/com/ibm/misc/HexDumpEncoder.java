/*
 * Stand-in for the maker's hex dump encoder, which cannot be had: it hands on to the JDK's
 * sun.security.util.HexDumpEncoder (needs --add-exports java.base/sun.security.util=ALL-UNNAMED).
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
