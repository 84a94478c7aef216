/*
 * Stream helpers: copy moves bytes through one 8 KiB buffer until the input reports its end, and
 * closeStream skips null and prints close failures instead of throwing them.
 */
package com.selnevio.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for tile downloads: copy until end of input, close quietly.
 */
public class StreamUtils {
	public static final int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * Copies everything from in to out; neither stream is closed or flushed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Only -1 ends the loop; a read of 0 bytes writes nothing and reads again.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Closes the stream if not null; failures are only printed.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
