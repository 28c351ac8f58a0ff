/*
 * Hashes a string's UTF-8 bytes with MD5 and spells the 16-byte digest as 32 hex digits. Any
 * failure, including a null argument, comes out as a RuntimeException.
 */
package com.cj.app.cg.util;

import java.security.MessageDigest;

public class MyMD5 {
	/** The lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String getMD5(String val) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(val.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps a negative byte to 0..255, so -1 prints "ff", and %02x
				// pads 10 to "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
