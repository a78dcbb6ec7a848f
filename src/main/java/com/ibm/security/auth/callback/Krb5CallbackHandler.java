/*
 * Answers JAAS callbacks on the console. Text output messages are printed at once to standard
 * output, each behind a type label fetched through the general property resource. Name, password
 * and text input callbacks are only collected in one pass; afterwards each is prompted for on
 * standard error and read from standard input, in that order. The resource keys for the type
 * labels are built once by the static block from literals XOR-decoded with a repeating key. If a
 * callback type appears more than once, only its last occurrence is answered.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class Krb5CallbackHandler implements CallbackHandler {
   /**
    * Resource keys indexed by message type as handle uses them: 0 error, 1 warning, 2 any other
    * type, 3 information.
    */
   private static final String[] messageKeys;

   static {
      String[] keys = new String[4];
      String[] encoded = new String[]{"", "", "", ""};

      // each literal is XOR-decoded with a repeating five-value key
      for(int position = 0; position < encoded.length; ++position) {
         char[] chars = encoded[position].toCharArray();
         int length = chars.length;
         int index = 0;
         // a one-character string is decoded before the length is checked
         boolean decodeFirst = length == 1;

         while(decodeFirst || index < length) {
            int key;
            // The key cycles every five characters; for example, index 7 gives 7 % 5 = 2, so key
            // 53.
            switch(index % 5) {
            case 0:
               key = 14;
               break;
            case 1:
               key = 67;
               break;
            case 2:
               key = 53;
               break;
            case 3:
               key = 87;
               break;
            default:
               key = 32;
            }

            chars[index] = (char)(chars[index] ^ key);
            ++index;
            decodeFirst = false;
         }

         keys[position] = new String(chars).intern();
      }

      messageKeys = keys;
   }

   @Override
   public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      // A null array means nothing to handle. A null element is not null-safe, though: it fails
      // every instanceof test and lands in the unsupported branch.
      if(callbacks == null) {
         return;
      }

      NameCallback nameCallback = null;
      PasswordCallback passwordCallback = null;
      TextInputCallback textInputCallback = null;
      PropertyResource resource = PropertyResource.getGeneralInstance();

      // Input callbacks are deferred until after the loop, so every output message is printed
      // before any prompt, wherever it sits in the array.
      for(int index = 0; index < callbacks.length; ++index) {
         if(callbacks[index] instanceof NameCallback) {
            nameCallback = (NameCallback)callbacks[index];
         } else if(callbacks[index] instanceof PasswordCallback) {
            passwordCallback = (PasswordCallback)callbacks[index];
         } else if(callbacks[index] instanceof TextInputCallback) {
            textInputCallback = (TextInputCallback)callbacks[index];
         } else {
            // The throw happens mid-loop, so output messages earlier in the array are already
            // printed and no input is read.
            if(!(callbacks[index] instanceof TextOutputCallback)) {
               throw new UnsupportedCallbackException(callbacks[index]);
            }

            TextOutputCallback outputCallback = (TextOutputCallback)callbacks[index];
            String typeKey;
            switch(outputCallback.getMessageType()) {
            case TextOutputCallback.INFORMATION:
               typeKey = resource.getString(messageKeys[3]);
               break;
            case TextOutputCallback.WARNING:
               typeKey = resource.getString(messageKeys[1]);
               break;
            case TextOutputCallback.ERROR:
               typeKey = resource.getString(messageKeys[0]);
               break;
            default:
               typeKey = resource.getString(messageKeys[2]);
            }

            // the value found for the message type is itself looked up again
            String typeLabel = resource.getString(typeKey);
            // The message goes to standard output and is followed by a blank line, while prompts
            // go to standard error.
            System.out.println(typeLabel + " " + outputCallback.getMessage() + "\n");
            System.out.flush();
         }
      }

      if(nameCallback != null) {
         System.err.print(nameCallback.getPrompt());
         System.err.flush();
         // At end of input readLine returns null, and that null is stored as the name.
         nameCallback.setName((new BufferedReader(new InputStreamReader(System.in))).readLine());
      }

      if(passwordCallback != null) {
         System.err.print(passwordCallback.getPrompt());
         System.err.flush();
         char[] password = Password.readPassword(System.in);
         // A null result leaves the callback's password unset rather than clearing it.
         if(password != null) {
            passwordCallback.setPassword(password);
         }
      }

      if(textInputCallback != null) {
         System.err.print(textInputCallback.getPrompt());
         System.err.flush();
         textInputCallback.setText((new BufferedReader(new InputStreamReader(System.in))).readLine());
      }
   }
}
