/*
 * Converts between byte arrays and upper-case hex text; serve sends read chunks as this text.
 */
package com.elvotro.android.ftf;

public class Util {

	// bytes buf[offset .. offset + len) as upper-case hex text, two digits a byte
	public static String BinToHex(byte[] buf, int offset, int len) {
		StringBuilder hex = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			// Through UnB, (byte) 0xF3 formats as F3 from the int 243.
			hex.append(String.format("%02X", UnB(buf[i])));
		}
		return hex.toString();
	}

	// hex text as made by BinToHex back to its bytes
	public static byte[] HexToBin(String hex) {
		// An odd trailing digit is dropped.
		byte[] buf = new byte[hex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return buf;
	}

	// unsigned value of a byte, 0 to 255
	public static int UnB(byte b) {
		return b & 0xff;
	}
}
