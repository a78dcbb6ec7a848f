/*
 * Keeps one BitSet of enabled debug categories that every instance shares. The static initializer
 * fills it once: it reads a setting under privilege and parses it token by token. Instances add
 * their own prefix and write category-tagged text, hex dumps or exceptions to standard output, but
 * only when that category or ALL is enabled. If writing a message throws, the writer swaps in an
 * empty BitSet, which silences output for all instances, and rebuilds the status text that
 * toString returns. The set and unset methods change the shared BitSet afterwards without
 * rebuilding that status.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

    /**
     * Category numbers index both the shared BitSet and MESSAGE_PREFIXES; ALL and OFF are control
     * values rather than message categories, and isValidCategory accepts 1 through LAST (13).
     */
    public static final int OFF = 2;
    public static final int CCACHE = 3;

    public static final int AS = 4; 
    public static final int CONFIG = 5; 
    public static final int EXCEPTION = 6; 
    public static final int CRYPTO = 7; 
    public static final int KTAB = 8; 
    public static final int KDC = 9; 
    public static final int RCACHE = 10; 
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;   
    public static final int LAST = 13;

    public static final int ALL = 1;  
    /**
     * This is LAST + 1, so index 13 fits in MESSAGE_PREFIXES; index 0 gets a prefix but has no
     * category constant.
     */
    private static final int CATEGORY_COUNT = 14;  
    /**
     * Shared by every instance; turning everything off replaces this field with a fresh BitSet
     * instead of clearing the old one.
     */
    private static BitSet set;         
    /**
     * Raw setting read in the static initializer; null makes parseConfig leave every message
     * category disabled, and the failure path resets it to null.
     */
    private static String value;
    private static String help;
    /**
     * Built only by updateDescription, which runs in static initialization and after a write
     * failure; set and unset do not refresh it.
     */
    private static String status;

    private static final String[]  MESSAGE_PREFIXES = new String[CATEGORY_COUNT];

    /**
     * Used only by the byte-array overload of out to render data as a hex dump.
     */
    private HexDumpEncoder hexDumper  = new HexDumpEncoder();
    /**
     * Inserted after the category prefix on every line; the constructor turns a null argument into
     * "".
     */
    private String         prefix = "";
    /**
     * Holds tokens that parseConfig matches, leading text for failure messages, and the pieces
     * that updateDescription joins into the status text.
     */
    private static final String[] DEBUG = new String[39];
    static {
        // Initialize the array of string constants.
        DEBUG[0] = xorDecode(xorChars(""));
        DEBUG[1] = xorDecode(xorChars(""));
        DEBUG[2] = xorDecode(xorChars(""));
        DEBUG[3] = xorDecode(xorChars(""));
        DEBUG[4] = xorDecode(xorChars(""));
        DEBUG[5] = xorDecode(xorChars(""));
        DEBUG[6] = xorDecode(xorChars(""));
        DEBUG[7] = xorDecode(xorChars(""));
        DEBUG[8] = xorDecode(xorChars(""));
        DEBUG[9] = xorDecode(xorChars(""));
        DEBUG[10] = xorDecode(xorChars(""));
        DEBUG[11] = xorDecode(xorChars(""));
        DEBUG[12] = xorDecode(xorChars(""));
        DEBUG[13] = xorDecode(xorChars(""));
        DEBUG[14] = xorDecode(xorChars(""));
        DEBUG[15] = xorDecode(xorChars(""));
        DEBUG[16] = xorDecode(xorChars(""));
        DEBUG[17] = xorDecode(xorChars(""));
        DEBUG[18] = xorDecode(xorChars(""));
        DEBUG[19] = xorDecode(xorChars(""));
        DEBUG[20] = xorDecode(xorChars(""));
        DEBUG[21] = xorDecode(xorChars(""));
        DEBUG[22] = xorDecode(xorChars(""));
        DEBUG[23] = xorDecode(xorChars(""));
        DEBUG[24] = xorDecode(xorChars(""));
        DEBUG[25] = xorDecode(xorChars(""));
        DEBUG[26] = xorDecode(xorChars(""));
        DEBUG[27] = xorDecode(xorChars(""));
        DEBUG[28] = xorDecode(xorChars(""));
        DEBUG[29] = xorDecode(xorChars(""));
        DEBUG[30] = xorDecode(xorChars(""));
        DEBUG[31] = xorDecode(xorChars(""));
        DEBUG[32] = xorDecode(xorChars(""));
        DEBUG[33] = xorDecode(xorChars(""));
        DEBUG[34] = xorDecode(xorChars(""));
        DEBUG[35] = xorDecode(xorChars(""));
        DEBUG[36] = xorDecode(xorChars(""));
        DEBUG[37] = xorDecode(xorChars(""));
        DEBUG[38] = xorDecode(xorChars(""));

        // DEBUG must be filled before this point, because parseConfig and updateDescription,
        // called below, both index it.
        set = new BitSet(CATEGORY_COUNT);

        // Filled for every index from 0 to 13, so any category that passes the guards in out has a
        // prefix.
        MESSAGE_PREFIXES[0]          = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[ALL]        = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[OFF]        = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[CCACHE]     = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[AS]         = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[CONFIG]     = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[EXCEPTION]  = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[CRYPTO]     = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[KTAB]       = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[KDC]        = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[RCACHE]     = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[TGS]        = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[TOOL]       = xorDecode(xorChars(""));
        MESSAGE_PREFIXES[UTIL]       = xorDecode(xorChars(""));

        try {
            // help is assigned before parsing because some tokens print it and exit while
            // parseConfig is still running.
            help   = xorDecode(xorChars(""));

            // Read the debug setting with privileges.
            value = AccessController.doPrivileged(new ConfigReader());
            // Parsing runs before updateDescription, because the description is derived from the
            // bits that parsing sets.
            parseConfig();
            updateDescription();
        }
        catch (Exception e) {
            // On any failure, the error goes to standard error, only KDC stays enabled and the raw
            // setting is discarded.
            System.err.println(xorDecode(xorChars("")) + e.toString());        
            set.set(KDC);    
            value = null;
        }
    }

    /**
     * Prints category prefix, instance prefix, thread name and message. The thread name is left
     * out only when it appears in the prefix past index 0: with prefix " main" and thread "main",
     * indexOf gives 1 and the name is skipped; with prefix "main", indexOf gives 0 and the name is
     * printed again.
     */
    public void out(int category, String str) {
        String  msg;

      try {
        // ALL and OFF are not message categories.
        if (category == ALL) return;
        if (category == OFF) return;  

        if ( !on(category) ) return;

        String  threadName = Thread.currentThread().getName();

        if (prefix == null)
           msg = MESSAGE_PREFIXES[category] +  " " + 
                 ((prefix.indexOf(threadName) > 0) ? "": threadName) + " " +
                 str;

        else
           msg = MESSAGE_PREFIXES[category] + prefix + " " + 
                 ((prefix.indexOf(threadName) > 0) ? "": threadName) + " " + 
                 str;

        System.out.println(msg);
        System.out.flush();
      }
      catch (Exception e) {
       // If we ever experience an exception while processing any message,
       //    stop trying ...
        System.out.println(DEBUG[20] + e.toString());
        // A fresh, empty BitSet turns off every category, so after one failure no instance writes
        // anything.
        set = new BitSet(CATEGORY_COUNT);
        updateDescription();
      }
   }

   /**
    * A null array prints a fixed note instead of a dump. This overload catches Throwable and
    * disables output silently, without printing the cause.
    */
   public void out(int category, byte[] data) {
      String  msg;

      try {
      // Handle easier common cases.

      if (category == ALL) return;
      if (category == OFF) return;  

      if ( !on(category) ) return;

      if ( data == null ) {
         if ( prefix != null ) msg = MESSAGE_PREFIXES[category] + prefix + DEBUG[24];

         else                                                   msg = MESSAGE_PREFIXES[category] + DEBUG[23];
      }

      // The normal case.

      else {
         String  buffer = hexDumper.encodeBuffer(data);
         String  threadName = Thread.currentThread().getName();

         if (prefix == null) msg = MESSAGE_PREFIXES[category] + " " + ((prefix.indexOf(threadName) > 0) ? "": threadName) + " " + buffer;

         else                      msg = MESSAGE_PREFIXES[category] + prefix + " " + ((prefix.indexOf(threadName) > 0) ? "": threadName) + " " + buffer;
      }

      System.out.println(msg);
      System.out.flush();
     }
      catch (Throwable e) {
       // If we ever experience an exception while processing any message,
       //    stop trying ...
        set = new BitSet(CATEGORY_COUNT);
        updateDescription();
      }
   }

    /**
     * tag is not used; the call only forwards to the byte-array overload.
     */
    void outBytesTagged(int category, byte[] data, String tag) {
      out(category, data);
    }

    /**
     * Checks ALL and the eleven message categories; the OFF bit and index 0 are not consulted, so
     * the OFF bit that parseConfig sets for a null value leaves this false.
     */
    public static boolean on() {
        return (set.get(ALL)) ||
               (set.get(KDC)) ||
               (set.get(CCACHE )) ||
               (set.get(CONFIG )) ||
               (set.get(EXCEPTION )) ||
               (set.get(CRYPTO )) ||
               (set.get(AS )) ||
               (set.get(TGS )) ||
               (set.get(KTAB )) ||
               (set.get(RCACHE )) ||
               (set.get(UTIL )) ||
               (set.get(TOOL ));
    }

    /**
     * The ALL bit enables every category, even one whose own bit is clear.
     */
    public static boolean on(int category) {
        return (set.get(category)) || (set.get(ALL));
    }

    /**
     * OFF replaces the BitSet with an empty one; values 1 to 13 set their bit; anything else is
     * ignored. status keeps its old text.
     */
    public synchronized void set(int category) {
        if (category == OFF)
            set = new BitSet(CATEGORY_COUNT);

        else if (isValidCategory(category))
            set.set(category);
    }

    /**
     * Accepts only 1 through 13: 0 and 14 both return false.
     */
    private boolean isValidCategory(int number) {
        if (number == ALL)
            return true;

        else if (number < ALL)
            return false;

        else if (number > LAST)
            return false;

        else
            return true;
    }

    /**
     * unset(OFF) does nothing and unset(ALL) clears every bit. Clearing one category while ALL is
     * still set leaves it enabled through on(int).
     */
    public void unset(int category) {

        if (category == OFF)
            return;

        else if (category == ALL)
            set = new BitSet(CATEGORY_COUNT);

        else if (isValidCategory(category))
            set.clear(category);
    }

    @Override
    public String toString() {
        return status;
    }

    /**
     * EXCEPTION passes even when its bit is clear; only e.toString() is printed, with no category
     * or instance prefix.
     */
    public void out(int category, Exception e) {
        if (e == null) return;

        try {
            if (category != EXCEPTION && !on(category)) return;

            System.out.println(e.toString());
            System.out.flush();
        }
        catch (Exception e1) {
            System.out.println(DEBUG[22] + e1.toString());
            set = new BitSet(CATEGORY_COUNT);
            updateDescription();
        }
    }

    /**
     * Uses the same gate as out(int, Exception), but prints the prefix line to standard output and
     * the stack trace through printStackTrace, which writes to standard error.
     */
    public void exception(int category, Exception e) {
        if (e == null) return;

        try {
            if (category != EXCEPTION && !on(category)) return;

            String  msg;

            if (prefix != null)
                msg = MESSAGE_PREFIXES[category] + prefix;

            else
                msg = MESSAGE_PREFIXES[category];

            System.out.println(msg);
            e.printStackTrace();
            System.out.flush();
        }
        catch (Exception e1) {
            System.out.println(DEBUG[21] + e1.toString());
            set = new BitSet(CATEGORY_COUNT);
            updateDescription();
        }
    }

    /**
     * Tokens are split on the delimiter characters in DEBUG[7] and handled left to right; unknown
     * tokens are ignored. CONFIG, EXCEPTION and TOOL each match two different tokens.
     */
    private static void parseConfig() {
        if (value == null) {
            set.set(OFF);
            return;
        }

        StringTokenizer  parser = null;
        String  token;

        parser = new StringTokenizer(value, DEBUG[7]);

        while (parser.hasMoreTokens() ) {
            token = parser.nextToken();

            // This token discards all earlier bits and ends parsing, so later tokens are ignored.
            if (token.equalsIgnoreCase(DEBUG[13])) {
              set = new BitSet(CATEGORY_COUNT);
              break;
            }

            else if (token.equalsIgnoreCase(DEBUG[16])) {
              set.set(ALL);
              break;
            }

            else if (token.equalsIgnoreCase(DEBUG[0]))     set.set(KDC);
            else if (token.equalsIgnoreCase(DEBUG[1])) set.set(CCACHE);
            else if (token.equalsIgnoreCase(DEBUG[2]))          set.set(AS);
            else if (token.equalsIgnoreCase(DEBUG[15]))       set.set(TGS);
            else if (token.equalsIgnoreCase(DEBUG[3]))          set.set(CRYPTO);
            else if (token.equalsIgnoreCase(DEBUG[4])) set.set(CONFIG);
            else if (token.equalsIgnoreCase(DEBUG[8]))       set.set(CONFIG);
            else if (token.equalsIgnoreCase(DEBUG[9]))       set.set(KTAB);
            else if (token.equalsIgnoreCase(DEBUG[10]))  set.set(EXCEPTION);
            else if (token.equalsIgnoreCase(DEBUG[6]))       set.set(EXCEPTION);
            else if (token.equalsIgnoreCase(DEBUG[5]))       set.set(RCACHE);
            else if (token.equalsIgnoreCase(DEBUG[11]))     set.set(UTIL);
            else if (token.equalsIgnoreCase(DEBUG[18]))
                                       set.set(TOOL);

            else if (token.equalsIgnoreCase(DEBUG[17])) set.set(TOOL);
            else if (token.equalsIgnoreCase(DEBUG[14])) {
                System.out.println(help);
                System.out.flush();
                System.exit(0);
            }

            else if (token.equalsIgnoreCase(DEBUG[19])) {
                System.out.println(help);
                System.out.flush();
                System.exit(0);
            }

            else if (token.equalsIgnoreCase("")) { 
                System.out.println(help);
                System.out.flush();
                System.exit(0);
            }
            else if (token.equalsIgnoreCase(DEBUG[12])) {
                System.out.println(help);
                System.out.flush();
                System.exit(0);
            }
        }

        if (set.size() == 0)
            set.set(KDC);
    }

    /**
     * Synchronized on the class. The text starts from DEBUG[33]; ALL and the all-off case each
     * append a single fixed piece. Otherwise, enabled categories are appended in a fixed order:
     * KDC, CONFIG, EXCEPTION, CCACHE, AS, TGS, CRYPTO, KTAB, RCACHE, UTIL, TOOL.
     */
    private static synchronized void updateDescription() {
      StringBuffer  buffer = new StringBuffer(DEBUG[33]);

      if ( set.get(ALL)) {
         status = buffer.append(DEBUG[27]).toString();
      }
      else if (on() == false) {
         status = buffer.append(DEBUG[25]).toString();
      }
      else {
         if ( set.get(KDC) )
            buffer.append(DEBUG[35]);

         if ( set.get(CONFIG) )
            buffer.append(DEBUG[34]);

         if ( set.get(EXCEPTION) )
            buffer.append(DEBUG[32]);

         if ( set.get(CCACHE) )
            buffer.append(DEBUG[30]);

         if ( set.get(AS) )
            buffer.append(DEBUG[26]);

         if ( set.get(TGS) )
            buffer.append(DEBUG[36]);

         if ( set.get(CRYPTO) )
            buffer.append(DEBUG[28]);

         if ( set.get(KTAB) )
            buffer.append(DEBUG[38]);

         if ( set.get(RCACHE) )
            buffer.append(DEBUG[29]);

         if ( set.get(UTIL) )
            buffer.append(DEBUG[31]);

         if ( set.get(TOOL) )
            buffer.append(DEBUG[37]);

         // A trailing space is turned into ']' to close the list.
         if (buffer.charAt(buffer.length() - 1) == ' ')
            buffer.setCharAt(buffer.length() - 1, ']');

         else
            buffer.append("");

         status = new String(buffer);
     }
    }

    /**
     * Delegates with null, which the other constructor turns into "".
     */
    public Krb5Debug() { this(null); }

    public Krb5Debug(String pfx) {
        if (pfx != null)
            prefix = pfx;

        else
            prefix = "";
    }

    /**
     * Only a one-character array is changed here, by XOR with 38; longer arrays come back
     * unchanged.
     */
    private static char[] xorChars(String str) {
        char[]  data = str.toCharArray();

        // Only a single-character string is masked in this step.
        if (data.length == 1)
            data[0] ^= 38;

        return data;
    }

    /**
     * Each character is changed in place by XOR with a key picked by its position mod 5: keys 41,
     * 6, 121, 85 and 38 for positions 0 to 4. Position 7 gives 7 % 5 = 2, so the key is 121. A
     * single character, already XORed with 38 by xorChars, ends up XORed with 38 ^ 41 = 15. The
     * result is interned.
     */
    private static String xorDecode(char[] data) {
        for (int  i = 0; i < data.length; i++) {
            switch (i % 5) {
                default:
                    data[i] ^= 38;
                    break;

                case 0:
                    data[i] ^= 41;
                    break;

                case 1:
                    data[i] ^= 6;
                    break;

                case 2:
                    data[i] ^= 121;
                    break;

                case 3:
                    data[i] ^= 85;
                    break;
            }
        }

        return new String(data).intern();
    }
}
