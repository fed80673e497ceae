/*
 * Reads a big-endian unsigned 16-bit value; bytes 0x01 0x02 give 258.
 */
package com.elvotro.android.lib;

public class TypeConversion {

	// the two bytes at offset, high byte first, as an unsigned value
	public static int bytesToShortEx(byte[] buf, int offset) {
		return (buf[offset] & 0xff) << 8 | (buf[offset + 1] & 0xff);
	}
}
