/*
 * Encodes bytes or a whole file to Base64 text and decodes text into a file, all through
 * java.util.Base64.
 */
package com.brivania.java.android.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/*
 * Base64 encoding with the static calls of R. Harder's public-domain Base64 class, handing on to java.util.Base64.
 */
public class Base64 {

	/**
	 * This is the only option bit that is read, and other bits are ignored. When set, it selects
	 * the MIME encoder with 76-character lines ended by '\n', with no separator after the last
	 * line.
	 */
	private static final int DO_BREAK_LINES = 8;
	private static final int MAX_LINE_LENGTH = 76;

	public static String encodeBytes(byte[] source, int options) {
		java.util.Base64.Encoder encoder = (options & DO_BREAK_LINES) != 0
				? java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[] { '\n' })
				: java.util.Base64.getEncoder();
		return new String(encoder.encode(source), StandardCharsets.US_ASCII);
	}

	public static String encodeFromFile(String filename) throws IOException {
		return encodeBytes(Files.readAllBytes(Paths.get(filename)), 0);
	}

	public static void decodeToFile(String dataToDecode, String filename) throws IOException {
		// The MIME decoder skips line breaks and non-alphabet characters, so text from either
		// encoding mode decodes. The file is closed in finally even when the write fails.
		byte[] data = java.util.Base64.getMimeDecoder().decode(dataToDecode);
		FileOutputStream out = new FileOutputStream(filename);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

}
