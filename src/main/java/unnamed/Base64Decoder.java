package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Maps a single Base64 string to bytes. Whitespace is skipped only between four-character blocks.
 */
public final class Base64Decoder {

	// Maps a Base64 character to its 6-bit value.
	private static int base64Value(char c) {
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}

		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 26;
		}

		if (c >= '0' && c <= '9') {
			// Digits come after the 52 letters, so '0' is 52 and '9' is 61.
			return c - '0' + 26 + 26;
		}

		switch (c) {
		case '+':
			return 62;
		case '/':
			return 63;
		case '=':
			// Padding counts as zero bits, and the bytes it would fill are never written.
			return 0;
		default:
			throw new RuntimeException("unexpected code: " + c);
		}
	}

	/**
	 * Decodes the given Base64 string to its raw binary equivalent.
	 * 
	 * @return the byte array
	 * @exception RuntimeException
	 *                if the string contains characters not part of the Base64
	 *                alphabet
	 */
	public static byte[] decode(String s) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			decodeInto(s, bos);
		} catch (IOException e) {
			// ByteArrayOutputStream writes do not throw, so this only satisfies the checked
			// signature.
			throw new RuntimeException();
		}
		return bos.toByteArray();
	}

	/**
	 * Decodes the given Base64 string to its raw binary equivalent, and write
	 * the result to the given output stream.
	 * 
	 * @exception IOException
	 *                on I/O problems
	 * @exception RuntimeException
	 *                if the string contains characters not part of the Base64
	 *                alphabet
	 */
	private static void decodeInto(String base64, OutputStream dest)
			throws IOException {
		int len = base64.length();
		int i = 0;
		while (true) {
			// Skip whitespace.
			while (i < len && base64.charAt(i) <= ' ') {
				++i;
			}
			if (i == len) {
				break;
			}
			// Decode this block of 4 characters to 0-3 output bytes.
			int n = (base64Value(base64.charAt(i)) << 18)
					+ (base64Value(base64.charAt(i + 1)) << 12)
					+ (base64Value(base64.charAt(i + 2)) << 6)
					+ (base64Value(base64.charAt(i + 3)));
			// Output the first byte.
			int b0 = ((n >> 16) & 0xff);
			dest.write(b0);
			// Do we have a second byte?
			if (base64.charAt(i + 2) != '=') {
				int b1 = ((n >> 8) & 0xff);
				dest.write(b1);
				// Do we have a third byte?
				if (base64.charAt(i + 3) != '=') {
					int b2 = ((n >> 0) & 0xff);
					dest.write(b2);
				} else {
					// A '=' ends decoding, and any characters after that block are ignored.
					return;
				}
			} else {
				return;
			}

			// Process the next 4 input characters.
			i += 4;
		}
	}
}
