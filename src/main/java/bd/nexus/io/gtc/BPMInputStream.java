package bd.nexus.io.gtc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * This class is used to deserialize structured binary data
 * according to Illumina's .bpm binary format.
 *
 * It provides utility methods that make it easier to deserialize
 * binary data into Java data structures.
 *
 * It extends Java's default DataInputStream and provides endian-swapping parsers.
 */
public class BPMInputStream extends DataInputStream {

	public BPMInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads in 2 bytes and returns a Short with the least
	 * significant byte first.
	 * @return a swapped short
	 * @throws IOException
	 */
	public short readSwappedShort() throws IOException {
		short s = this.readShort();
		return Short.reverseBytes(s);
	}

	/**
	 * Reads in 4 bytes and return an Int with swapped endianness
	 * @return a swapped int
	 * @throws IOException
	 */
	public int readSwappedInt() throws IOException {
		int i = this.readInt();
		return Integer.reverseBytes(i);
	}

	/**
	 * Reads in 8 bytes and return a Long with swapped endianness
	 * @return a swapped long
	 * @throws IOException
	 */
	public long readSwappedLong() throws IOException {
		long i = this.readLong();
		return Long.reverseBytes(i);
	}

	/**
	 * Reads in 4 bytes and returns a swapped Float
	 * @return a swapped float
	 * @throws IOException
	 */
	float readSwappedFloat() throws IOException {
		int i = this.readSwappedInt();
		return Float.intBitsToFloat(i);
	}


	/**
	 * Reads in a string. The length of the string is prefixed in the file with
 	 * a 7-bit variable length encoding.
	 *
	 * This is the encoding used by the C# BinaryWriter writer to write strings.
	 * @return The string that was read in
	 * @throws IOException
	 */
	public String readString() throws IOException {

		int i = 0;
		byte b = this.readByte();
		int nb = 0;
		final byte CONTINUE_BIT = (byte) 128; // equivalent to 0b10000000;
		final byte DATA_BITS = (byte) 127; // equivalent to 0b1111111;
		while ((b & CONTINUE_BIT) != 0) {
			i += (b & DATA_BITS) << (7 * nb);
			b = this.readByte();
			nb += 1;
		}
		i += b << (7 * nb);

		if (i < 0) {
			throw new IOException("Invalid string length (" + i + ")");
		}

		final int CHUNK_SIZE = 8192;
		ByteArrayOutputStream utf8Data = new ByteArrayOutputStream(Math.min(i, CHUNK_SIZE));
		byte[] chunk = new byte[Math.min(i, CHUNK_SIZE)];
		int remaining = i;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			this.readFully(chunk, 0, n);
			utf8Data.write(chunk, 0, n);
			remaining -= n;
		}
		return new String(utf8Data.toByteArray(), StandardCharsets.UTF_8);
	}
}
