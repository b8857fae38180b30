package com.torletro.util;

import java.io.IOException;
import java.io.InputStream;

public final class ByteUtil {
	private static final byte[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * To read as 32-bit unsigned little endian integer.
	 * 
	 * @param buf
	 *            The buffer to parse as unsigned int.
	 * 
	 * @return The parsed value.
	 */
	public static long readLittleEndianUInt(byte[] buf) {
		// Example: bytes 01 00 00 80 read as 0x80000001. Masking with 0xFF stops sign extension,
		// so the result is never negative.
		long result = 0;

		for (int i = 0; i < 4; i++) {
			result += (buf[i] & 0xFFL) << (i * 8);
		}

		return result;
	}

	public static long readUnsignedByte(byte[] buf) {
		long result = 0;

		for (int i = 0; i < 1; i++) {
			result += (buf[i] & 0xFFL) << (i * 8);
		}

		// Only buf[0] is read, so the result is in 0..255.
		return (0xffffffffL & result);
	}

	/**
	 * Read until the buffer is filled.
	 * 
	 * @param in
	 *            The input stream to read.
	 * @param expectLength
	 *            The expected length of the read buffer.
	 * @param tmpBuf
	 *            The buffer for temporary usage. To tmpBuf.length >= expectLength
	 * @param targetBuf
	 *            The buffer to receive the output. To targetBuf.length >= expectLength
	 *            
	 * @return The targetBuf, if it is successful, otherwise it returns null pointer.
	 * @throws IOException IOException if it raises exception in reading stream.
	 */
	public static byte[] readFully(InputStream in, final int expectLength,
			byte[] tmpBuf, byte[] targetBuf) throws IOException {
		if (expectLength <= 0) {
			throw new IllegalArgumentException(
					"expectLength should greater than zero.");
		}

		// When read_len == -1, it means the input stream is end.
		int read_len = -1;
		// tmpBuf is reused for every read and holds at most the remaining length. Each chunk is
		// appended to targetBuf at the running offset.
		int remainingLength = expectLength;

		int offset = 0;

		while (remainingLength > 0) {
			int to_read = remainingLength;

			read_len = in.read(tmpBuf, 0, to_read);

			if (read_len == -1)
				break;

			// Copy the read buffer.
			System.arraycopy(tmpBuf, 0, targetBuf, offset, read_len);

			remainingLength -= read_len;

			offset += read_len;
		}

		// End of stream before expectLength bytes arrive yields null, even if part of targetBuf
		// was filled.
		if (read_len == -1) {
			return null;
		} else {
			return targetBuf;
		}
	}


	public static String readLine(byte[] buf) {
		StringBuilder builder = new StringBuilder();

		final byte cr = '\r';
		final byte lf = '\n';
		final int maxLineLen = 128;

		// Reads at most 128 bytes and stops at CR, LF or NUL. Each byte is mapped straight to a
		// char, with no charset decoding.
		for (int i = 0; i < maxLineLen; i++) {
			byte ch = buf[i];

			if (ch == cr || ch == lf || ch == 0)
				break;

			builder.append((char) ch);
		}

		return builder.toString();
	}
}
