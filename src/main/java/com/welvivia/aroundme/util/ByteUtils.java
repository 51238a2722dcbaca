package com.welvivia.aroundme.util;

public class ByteUtils {
	/**
	 * Reads eight bytes big-endian from index, so index + 7 must be in range. Masking with 0xFFL
	 * stops sign extension. Example: 00 00 00 00 00 00 01 00 gives 256.
	 */
	public static long readLong(byte[] b, int index) {
		return ((b[index] & 0xFFL) << 56) |
				((b[index + 1] & 0xFFL) << 48) |
				((b[index + 2] & 0xFFL) << 40) |
				((b[index + 3] & 0xFFL) << 32) |
				((b[index + 4] & 0xFFL) << 24) |
				((b[index + 5] & 0xFFL) << 16) |
				((b[index + 6] & 0xFFL) << 8) |
				(b[index + 7] & 0xFFL);
	}
}
