package com.pelronor.hybird.module.rsa;

import android.util.Base64;

/**
 * Base64 for keys, signatures and cipher text: encode without line breaks; decode skips line
 * breaks and other characters outside the alphabet.
 */
public class Base64Util {

	public static String encode(byte[] data) {
		// NO_WRAP gives one line with no trailing newline, fit for a JSON value.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
