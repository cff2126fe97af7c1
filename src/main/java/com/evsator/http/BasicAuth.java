/*
 * Builds the value for an HTTP Basic Authorization header: encodeBasic joins id and password with
 * a colon and base64-encodes the platform-default bytes of that text, using the standard alphabet
 * held in the static table.
 */
package com.evsator.http;

/**
 * used to create basic authentication headers for http connections
 */
public final class BasicAuth {
	private static byte[] alphabet = new byte[] {
	// A-Z
			(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I',
			(byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
			(byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y', (byte) 'Z',
			// a-z
			(byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
			(byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r',
			(byte) 's', (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
			// 0-9
			(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8',
			(byte) '9',
			// +
			(byte) '+',
			// /
			(byte) '/' };

	private BasicAuth() {

	}

	public final static String encodeBasic(String id, String pwd) {
		byte source[] = (id + ":" + pwd).getBytes();
		// room for the encoded bytes
		byte target[] = new byte[source.length / 3 + 1 << 2];
		byte b1, b2, b3;
		long i = 0; /* index into target */
		for (int p = 0; p < source.length; p += 3) {
			if (source.length - p > 2) { // regular
				b1 = source[p];
				b2 = source[p + 1];
				b3 = source[p + 2];
				int trip = ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
				target[(int) i++] = alphabet[(trip & 0xfc0000) >> 18];
				target[(int) i++] = alphabet[(trip & 0x3f000) >> 12];
				target[(int) i++] = alphabet[(trip & 0x0fc0) >> 6];
				target[(int) i++] = alphabet[(trip & 0x3f)];
			} else if (source.length - p == 2) { // one pad
				b1 = source[p];
				b2 = source[p + 1];
				int trip = ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8);
				target[(int) i++] = alphabet[(trip & 0xfc0000) >> 18];
				target[(int) i++] = alphabet[(trip & 0x3f000) >> 12];
				target[(int) i++] = alphabet[(trip & 0x0fc0) >> 6];
				target[(int) i++] = (byte) '=';
			} else { // two pads
				b1 = source[p];
				int trip = ((b1 & 0xff) << 16);
				target[(int) i++] = alphabet[(trip & 0xfc0000) >> 18];
				target[(int) i++] = alphabet[(trip & 0x3f000) >> 12];
				target[(int) i++] = (byte) '=';
				target[(int) i++] = (byte) '=';
			}
		}
		// Only the i bytes written become the string, which drops the unused tail of target.
		return new String(target, 0, (int) i);
	}

}
