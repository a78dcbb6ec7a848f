package com.ibm.security.krb5;

/** This class represents errors that result from unexpected ASN encodings.
 *
 * @see KrbException
 */
public class Asn1Exception extends KrbException {

   private static final long serialVersionUID = -1976048972908891791L;

   private static final String encodedStrings = unscramble("");


/** Restores a scrambled string literal by XOR-ing each character with a
 * repeating five-value mask.
 *
 * @param text
 *   the scrambled literal
 */
   private static String unscramble(String text) {
      char[] chars = text.toCharArray();
      int pos = 0;

      while (pos < chars.length) {
         int mask;
         switch (pos % 5) {
            case 0:
               mask = 92;
               break;
            case 1:
               mask = 99;
               break;
            case 2:
               mask = 13;
               break;
            case 3:
               mask = 72;
               break;
            default:
               mask = 40;
               break;
         }
         chars[pos] ^= mask;
         pos++;
      }

      return new String(chars).intern();
   }


/** Constructs a new Exception with the given error code.
 *
 * @param errorCode
 *   The specific error code for this instance.
 */
   public Asn1Exception(int errorCode) {
      super(encodedStrings, errorCode);
   }
}
