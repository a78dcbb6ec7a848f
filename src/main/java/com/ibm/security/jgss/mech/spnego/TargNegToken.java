package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken
{
   // NegState
   public static final int ACCEPT_COMPLETED    = 0;     // accept-completed
   public static final int ACCEPT_INCOMPLETE   = 1;     // accept-incomplete
   public static final int REJECT              = 2;     // reject

   private Integer    negResult;
   private Oid        supportedMech;
   private byte[]     responseToken;
   private byte[]     mechListMIC;

   private static final String[] ENCODED_STRINGS;

   static
   {
      String[] literals = new String[]
      { "",     /* 0 */
        "",     /* 1 */
        "",     /* 2 */
        "",     /* 3 */
        "",     /* 4 */
        "",     /* 5 */
        "",     /* 6 */
        "",     /* 7 */
        "",     /* 8 */
        "",     /* 9 */
        "",     /* 10 */
        ""      /* 11 */
      };

      String[] strings = new String[12];
      for (int n = 0; n < literals.length; n++)
         strings[n] = unscramble(literals[n]);

      ENCODED_STRINGS = strings;
   }

   // whether debug output is enabled
   private boolean debugOn = debug.on(Debug.OPTS_CAT_CONTEXT);

   private static Debug debug = new Debug();

   private static HexDumpEncoder hexEncoder = new HexDumpEncoder();


   /**
    * Restore a scrambled string literal by XOR-ing each character with a
    * repeating five-value mask.
    *
    * @param text   the scrambled literal
    * @return   the restored, interned string
    */

   private static String unscramble(String text)
   {
      char[] chars = text.toCharArray();
      int pos = 0;

      while (pos < chars.length)
      {
         int mask;
         switch (pos % 5)
         {
            case 0:
               mask = 106;
               break;
            case 1:
               mask = 3;
               break;
            case 2:
               mask = 64;
               break;
            case 3:
               mask = 37;
               break;
            default:
               mask = 96;
               break;
         }
         chars[pos] ^= mask;
         pos++;
      }

      return new String(chars).intern();
   }


   /**
    * Constructor -- create an TargNegToken with given values.
    *
    * @param negResult   an Integer representing the negotiation result
    * @param supportedMech   an Oid, if supported mech is selected
    * @param responseToken   the token returned by the mech
    * @param mechListMIC     the MIC of the supplied initMechTypes
    */

   public TargNegToken(Integer negResult, Oid supportedMech, byte[] responseToken, byte[] mechListMIC)
   {
      this.negResult = negResult;
      this.supportedMech = supportedMech;

      if (responseToken != null)
         this.responseToken = responseToken.clone();
      if (mechListMIC != null)
         this.mechListMIC = mechListMIC.clone();
   }


   /**
    * Constructor -- create an TargNegToken from a DER input buffer.
    *
    * @param buf an input stream containing a DER-encoded NegTokenTarg
    * @exception IOException if an error occurs while decoding the input buffer
    */

   public TargNegToken(DerInputStream buf) throws IOException, GSSException
   {
      decode(buf);
   }


   /**
    * Decode a DER input buffer and set NegTokenTarg parameters.
    *
    * @param buf   an input buffer containing a DER-encoded NegTokenTarg
    * @exception IOException if an error occurs while decoding the input buffer
    */

   private void decode(DerInputStream buf) throws IOException, GSSException
   {
      DerValue[] seq;
      seq = buf.getSequence(3);

      if (seq.length > 0)
      {
         for (int i=0; i<seq.length; i++)
         {
            int tagnum = seq[i].getTag() & 0x01f;

            try
            {
               switch (tagnum)
               {
                  case 0x00:     // negResult
                     negResult = new Integer(seq[i].getData().getEnumerated().intValue());

                     break;

                  case 0x01:     // supportedMech
                     supportedMech = new Oid(seq[i].getData().getOID().toString());

                     break;

                  case 0x02:     // responseToken
                     responseToken = seq[i].getData().getOctetString();

                     break;

                  case 0x03:     // mechListMIC, skipped in MS interop mode
                     if(GSSUtil.useMSInterop() == false)
                     {
                        mechListMIC = seq[i].getData().getOctetString();
                        if (debugOn)
                           debug.out(Debug.OPTS_CAT_CONTEXT, ENCODED_STRINGS[10] + hexDump(mechListMIC));
                     }

                     break;

                  default:     // unknown tag
                     throw new IOException(ENCODED_STRINGS[11]);
               }
            }
            catch (IOException ioe)
            {
              throw ioe;
            }
         }
      }
   }


   /**
    * Encode this NegTokenTarg into a byte array.
    *
    * @return    the DER encoded byte array representing the NegTokenTarg.
    * @exception IOException if an error occurs while encoding
    */

   public byte[] encode() throws IOException
   {
      DerOutputStream buf;
      ArrayList elements = new ArrayList();

      if (negResult != null)
      {
         buf = new DerOutputStream();     // tag = 0
         buf.putEnumerated(new BigInteger(negResult.toString()));
         elements.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x00), buf.toByteArray()));
      }

      if (supportedMech != null)
      {
         buf = new DerOutputStream();     // tag = 1
         buf.putOID(new ObjectIdentifier(supportedMech.toString()));
         elements.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x01), buf.toByteArray()));
      }

      if (responseToken != null)
      {
         buf = new DerOutputStream();     // tag = 2
         buf.putOctetString(responseToken);
         elements.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x02), buf.toByteArray()));
      }

      if (mechListMIC != null)      // send the stored mic
      {
         buf = new DerOutputStream();     // tag = 3
         buf.putOctetString(mechListMIC);
         elements.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x03), buf.toByteArray()));
      }
      else if(GSSUtil.useMSInterop())     // in MS interop mode the response token is sent as the MIC
      {
         if (responseToken != null)
         {
            if (debugOn)
              debug.out(Debug.OPTS_CAT_CONTEXT, ENCODED_STRINGS[0]);

            buf = new DerOutputStream();          // tag = 3
            buf.putOctetString(responseToken);

            elements.add(new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0x03), buf.toByteArray()));
         }
      }

      if (debugOn)
      {
         debug.out(Debug.OPTS_CAT_CONTEXT, ENCODED_STRINGS[2] + GSSUtil.useMSInterop());
         debug.out(Debug.OPTS_CAT_CONTEXT, ENCODED_STRINGS[3] + toString());
      }

      if (debugOn && mechListMIC != null)
         debug.out(Debug.OPTS_CAT_CONTEXT, ENCODED_STRINGS[1]);

      DerValue[] coll = new DerValue[elements.size()];
      elements.toArray(coll);

      buf = new DerOutputStream();
      buf.putSequence(coll);

      return buf.toByteArray();
   }


   /**
    * Get the negotiation result for this message.
    *
    * @return    the Integer representing the negotiation result.
    */

   public Integer getNegResult()
   {
      return (negResult);
   }


   /**
    * Get the supported mech for this message.
    *
    * @return  the Oid, if any, that represents the supported mech.
    */

   public Oid getSupportedMech()
   {
      return (supportedMech);
   }


   /**
    * Get the response token for this message.
    *
    * @return  the byte[], if any, that represents the response token.
    */

   public byte[] getResponseToken()
   {
      return (responseToken);
   }


   /**
    * Get the MechListMIC for this message.
    *
    * @return  the MIC, if any, that represents the MIC.
    */

   public byte[] getMechListMIC()
   {
      return (mechListMIC);
   }


   /**
    * return a string representation of this message.
    *
    * @return    a String value representing the message.
    */

   public String toString()
   {
      StringBuffer infoStr = new StringBuffer();

      infoStr.append(ENCODED_STRINGS[5]);
      if (negResult != null)
         infoStr.append(ENCODED_STRINGS[8] + negResult.toString());
      if (supportedMech != null)
         infoStr.append(ENCODED_STRINGS[9] + supportedMech.toString());
      if (responseToken != null)
         infoStr.append(ENCODED_STRINGS[6] + hexDump(responseToken));
      if (mechListMIC != null)
         infoStr.append(ENCODED_STRINGS[7] + hexDump(mechListMIC));
      infoStr.append(ENCODED_STRINGS[4]);

      return(infoStr.toString());
   }


   /**
    * return a hex string representation of the supplied token.
    *
    * @return   a String value representing the token.
    */

   private String hexDump(byte[] token)
   {
      return(hexEncoder.encode(token).toString());
   }
}
