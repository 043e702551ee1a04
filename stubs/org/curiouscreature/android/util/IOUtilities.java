/*
 * Copies streams in 4 KB chunks, closing neither; closeStream logs failures.
 */
package org.curiouscreature.android.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the IOUtilities helper: copies a stream and closes one quietly.
 */
public class IOUtilities {

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int numRead;
		while ((numRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, numRead);
		}
	}

	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				android.util.Log.e("IOUtilities", "could not close stream: " + e);
			}
		}
	}
}
