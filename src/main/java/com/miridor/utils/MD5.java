/*
 * Hashes the string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits, zero-padded where
 * BigInteger drops leading zeros.
 */
package com.miridor.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {

	/**
	 * @return 字符串的MD5值，小写十六进制
	 */
	public static String encode(String str) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
