/*
 * Turns a string into the lowercase hexadecimal MD5 digest of its bytes, two digits per byte with
 * leading zeros kept, so the 16 digest bytes always give 32 characters.
 */
package com.bramelin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class String_to_md5 {
    public static String md5(String inputString) throws NoSuchAlgorithmException {
        final String MD5 = "MD5";
        // Create MD5 Hash
        MessageDigest digest = MessageDigest.getInstance(MD5);
        digest.reset();
        // getBytes with no charset uses the platform default encoding, so non-ASCII input is
        // hashed in whatever encoding the device uses.
        digest.update(inputString.getBytes());
        byte[] messageDigest = digest.digest();


        // Create Hex String
        final int nibbleBits = 4;
        final int lowNibbleMask = 0x0f;
        final int highNibbleMask = 0xf0;
        final int radix = 16;
        StringBuilder hexString = new StringBuilder(messageDigest.length << 1);
        for (byte m : messageDigest) {
            hexString.append(Character.forDigit((m & highNibbleMask) >> nibbleBits, radix));
            hexString.append(Character.forDigit(m & lowNibbleMask, radix));
        }
        return hexString.toString();
    }
}
