package org.rennenix.priv.utils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base64 helpers for files handed over as text, such as the certificates and key from the server.
 */
public class Base64 {

	/**
	 * Decodes Base64 text (line breaks allowed) and writes the bytes to the file at path, replacing
	 * it. Text that is not valid Base64 throws IOException and writes nothing.
	 */
	public static void decodeToFile(String dataToDecode, String filename) throws IOException {
		byte[] data;
		try {
			data = android.util.Base64.decode(dataToDecode, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 data: " + e.getMessage());
		}
		FileOutputStream out = new FileOutputStream(filename);
		try {
			out.write(data);
			out.flush();
		} finally {
			out.close();
		}
	}
}
