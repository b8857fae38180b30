/*
 * Unmasks Base64 text that was XOR-masked with a repeating key. The input is decoded to bytes,
 * each byte is XORed with the matching key byte, and the bytes are turned back into a String using
 * the platform default charset.
 */
package com.torletro.spark.billing;

import android.util.Log;

import com.billing.iab.helper.util.Base64;

public final class XorCodec {
	public static String decodeXor(String input, String key) {
		byte[] outputBytes = null;

		byte[] inputBytes = XorCodec.base64Decode(input);
		byte[] keyBytes = key.getBytes();

		outputBytes = xorBytes(inputBytes, keyBytes);

		return new String(outputBytes);
	}

	private static byte[] xorBytes(byte[] dataBytes, byte[] keyBytes) {
		byte[] resultBytes = new byte[dataBytes.length];

		for (int index = 0; index < dataBytes.length; index++) {
			// The key repeats: with a 3-byte key, data index 4 uses key byte 4 % 3 = 1.
			resultBytes[index] = (byte) (dataBytes[index] ^ keyBytes[index
			        % keyBytes.length]);
		}

		return resultBytes;
	}

	/**
	 * A decode failure is only logged, and null is returned.
	 */
	private static byte[] base64Decode(String input) {
		byte[] data = null;
		try {
			data = Base64.decode(input);
		}
		catch (Exception e) {
			Log.e("base64Decode",
			        "e = " + e);
		}

		return data;
	}

}
