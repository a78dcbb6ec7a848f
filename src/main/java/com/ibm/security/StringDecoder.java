package com.ibm.security;

public class StringDecoder {
   static final transient String decodedValue;

   static {
      // XOR-decodes the literal with a repeating five-value key
      char[] chars = "".toCharArray();
      int length = chars.length;
      int index = 0;
      // a string of at most one character is decoded before the length is checked
      boolean decodeFirst = length <= 1;

      while(decodeFirst || index < length) {
         int key;
         switch(index % 5) {
         case 0:
            key = 26;
            break;
         case 1:
            key = 86;
            break;
         case 2:
            key = 76;
            break;
         case 3:
            key = 4;
            break;
         default:
            key = 77;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
         decodeFirst = false;
      }

      decodedValue = new String(chars).intern();
   }
}
