/*
 * Checks HexByteCodec on small inputs: hex parsing in either letter case, lower-case formatting,
 * the byte mixing helpers, and null for odd-length, non-hex or null text.
 */
package galnetro;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HexByteCodecTest {

    @Test
    void convertsHexAndMixesBytes() {
        assertArrayEquals(new byte[]{10, -1, 0}, HexByteCodec.hexToBytes("0aFf00"));
        assertEquals("0aff00", HexByteCodec.bytesToHex(new byte[]{10, -1, 0}));
        byte[] mixed = HexByteCodec.interleave(new byte[]{1, 2}, new byte[]{3});
        assertEquals(16, mixed.length);
        assertArrayEquals(new byte[]{4, 6, 5, 6}, java.util.Arrays.copyOf(mixed, 4));
        assertArrayEquals(new byte[]{0, 1}, HexByteCodec.applyOffsets(new byte[]{1, 2}));
        assertArrayEquals(new byte[]{(byte) 0xE1}, HexByteCodec.invertBits(new byte[]{0x0F}));
    }

    @Test
    void badHexGivesNull() {
        assertNull(HexByteCodec.hexToBytes("abc"));
        assertNull(HexByteCodec.hexToBytes("zz"));
        assertNull(HexByteCodec.hexToBytes(null));
    }
}
