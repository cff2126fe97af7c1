/*
 * Builds the value for an HTTP basic Authorization header by joining user and password with a
 * colon and encoding the bytes in Base64 with '=' padding. The class offers only a static method,
 * and its private constructor blocks instances from outside.
 */
package com.evsator.net;

public final class Base64Encoder {
   /**
    * The 64 entries are indexed by each 6-bit group of the input, from value 0 to 63.
    */
   private static byte[] alphabet = new byte[]
   {
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
      'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
      'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
      'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
      'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
      'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
      'w', 'x', 'y', 'z', 0x30, 0x31, 0x32, 0x33,
      0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x2B, 0x2F
   };

   private Base64Encoder()
   {
   }


   /**
    * Encodes "user:password" in Base64, as used for HTTP basic authentication.
    * @param user
    * @param password
    * @return the encoded credentials
    */
   public static String encode(String user, String password)
   {
	byte[] up_bytes;
	  
	  // String.valueOf turns a null user into the text "null", and append does the same for a null
	  // password. getBytes uses the platform default charset.
	  StringBuffer up = new StringBuffer(String.valueOf(user));
	  up.append(":");
	  up.append(password);
	  
	  up_bytes = up.toString().getBytes();
	  
      // The shift binds looser than the addition, so the size is (n/3 + 1) * 4, which covers every
      // group. For "u:p" (3 bytes) that gives 8 while only 4 are written, which is why the return
      // trims to e.
      byte[] encoded = new byte[up_bytes.length/3 + 1 << 2];
      int i, e = 0;
      for (i = 0; i < up_bytes.length; i += 3)
      {
         int count = up_bytes.length - i;
         // Each pass takes up to three bytes as a 24-bit number and emits four characters. A final
         // pair yields three characters and one '=', and a single last byte yields two characters
         // and two '='. For "ab:cd" (5 bytes), the first pass is a full group and the second a
         // pair, giving 8 characters.
         if (count > 2)
         {
            // The & 0xFF keeps negative bytes from sign-extending, and the masks and shifts then
            // pick the four 6-bit groups from the top down.
            int numeric24 = ((up_bytes[i] & 0xFF) << 0x10) | ((up_bytes[i + 1] & 0xFF) << 8) |
               (up_bytes[i + 2] & 0xFF);
            encoded[e++] = alphabet[(numeric24 & 0xFC0000) >> 0x12];
            encoded[e++] = alphabet[(numeric24 & 0x3F000) >> 0x0C];
            encoded[e++] = alphabet[(numeric24 & 0xFC0) >> 0x06];
            encoded[e++] = alphabet[numeric24 & 0x3F];
         }
         else if (count == 2)
         {
            int numeric24 = ((up_bytes[i] & 0xFF) << 0x10) | ((up_bytes[i + 1] & 0xFF) << 0x08);
            encoded[e++] = alphabet[(numeric24 & 0xFC0000) >> 0x12];
            encoded[e++] = alphabet[(numeric24 & 0x3F000) >> 0x0C];
            encoded[e++] = alphabet[(numeric24 & 0xFC0) >> 0x06];
            encoded[e++] = (byte) '=';
         }
         else
         {
            int numeric24 = (up_bytes[i] & 0xFF) << 0x10;
            encoded[e++] = alphabet[(numeric24 & 0xFC0000) >> 0x12];
            encoded[e++] = alphabet[(numeric24 & 0x3F000) >> 0x0C];
            encoded[e++] = (byte) '=';
            encoded[e++] = (byte) '=';
         }
      }
      // only the written bytes, the buffer may be larger
      return new String(encoded, 0, e);
   }
}
