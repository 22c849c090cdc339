/*
 * Accumulates bytes in memory through chained calls to build test input in the little-endian
 * layout that the gtc and idat readers parse; bytes() returns everything written so far. Every
 * wider writer reduces to b, one byte per int.
 */
package bd.nexus.io.gtc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the little-endian values and length-prefixed strings of BPM, GTC and IDAT files. */
public class LittleEndianOut {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public LittleEndianOut b(int... values) {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so b(300) writes 44 (300
        // is 0x12C), and the shifted values passed by i16 and i32 each yield one byte.
        for (int v : values)
            out.write(v);
        return this;
    }

    public LittleEndianOut raw(byte[] bytes) {
        out.writeBytes(bytes);
        return this;
    }

    public LittleEndianOut ascii(String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    public LittleEndianOut i16(int v) {
        // Low byte first, so i16(258) writes 2 then 1.
        return b(v, v >> 8);
    }

    public LittleEndianOut i32(int... values) {
        for (int v : values)
            b(v, v >> 8, v >> 16, v >> 24);
        return this;
    }

    public LittleEndianOut i64(long v) {
        // The low 32 bits are written first and the high 32 bits after them.
        return i32((int) v, (int) (v >> 32));
    }

    public LittleEndianOut f32(float... values) {
        for (float v : values)
            i32(Float.floatToIntBits(v));
        return this;
    }

    /** Strings shorter than 128 bytes: one length byte, then the bytes. */
    public LittleEndianOut str(String... values) {
        for (String s : values)
            b(s.length()).ascii(s);
        return this;
    }

    public byte[] bytes() {
        return out.toByteArray();
    }
}
