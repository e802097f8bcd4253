/*
 * Byte-array helpers. interleave, applyOffsets and invertBits each mix the input bytes with a
 * wrapping byte sum from checksum, and the hex helpers convert in both directions. invertBits
 * takes a long path: bytes become a string of bits, the bits are flipped, cut into 8-bit chunks,
 * turned into two-digit hex and parsed back by hexToBytes. All arithmetic is done in byte and
 * wraps modulo 256.
 */
package galnetro;

public class HexByteCodec {

    final static char BIT_ONE = '1';
    /**
     * Always returns 16 bytes. result[2k] is x[k] plus y's checksum and result[2k+1] is y[k] plus
     * x's checksum, for k from 0 to 7, and entries past the eighth are ignored. The second i++
     * inside the loop moves to the odd slot. Example: for x={1,2} and y={3}, both checksums are 3,
     * giving 4,6,5, then 3+3=6 and 4+3=7.
     */
    public static byte[] interleave(byte[] x, byte[] y) {
        byte[] result = new byte[16];
        byte checkSumX = checksum(x);
        byte checkSumY = checksum(y);
        // even slots come from x, odd slots from y; missing entries are filled from the index
        for (int i = 0, j = 0; i < result.length; i++, j++) {

            if (j < x.length) {
                result[i] = (byte) (x[j] + checkSumY);
            } else {
                result[i] = (byte) (truncateToByte(i) + checkSumY);
            }
            i++;

            if (j < y.length) {
                result[i] = (byte) (y[j] + checkSumX);
            } else {
                result[i] = (byte) (truncateToByte(i) + checkSumX);
            }

        }
        return result;

    }

    /**
     * Each output byte is the input byte minus the array's checksum plus the array length.
     * Example: for {10,20} the checksum is 30, giving 10-30+2=-18 and 20-30+2=-8.
     */
    public static byte[] applyOffsets(byte[] bytes) {
        byte[] resultArray = new byte[bytes.length];

        int length = bytes.length;

        byte m = truncateToByte(bytes.length);
        byte b = checksum(bytes);

        for (int i = 0; i < length; i++) {
            byte x1 = (byte) (bytes[i] - b);
            resultArray[i] = (byte) (m + x1);
        }

        return resultArray;

    }

    /**
     * Inverts every bit of the given bytes and subtracts the checksum of the
     * original bytes from each resulting byte.
     */
    public static byte[] invertBits(byte[] bytes) {

        byte checkSum = checksum(bytes);

        String bitsStr = bytesToBits(bytes);

        String invBitsString = "";
        for (int j = 0; j < bitsStr.length(); j++) {

            if (bitsStr.charAt(j) == BIT_ONE) {
                invBitsString += '0';
            } else {
                invBitsString += '1';
            }
        }

        // Every byte contributes exactly 8 bits, so the flipped string splits back into the same
        // number of bytes.
        byte[] newBytes = binaryToBytes(invBitsString);
        for (int i = 0; i < newBytes.length; i++) {
            // Example: for {1} the checksum is 1, flipping gives 0xFE, which is -2, and the result
            // is -3.
            newBytes[i] -= checkSum;
        }
        return newBytes;
    }

    /**
     * \G anchors each lookbehind at the end of the previous match, so the string splits after
     * every eighth character.
     */
    private static String[] splitChunks(String input) {
        // splits the string into chunks of 8 characters
        return input.split("(?<=\\G.{" + 8 + "})");
    }

    private static byte[] binaryToBytes(String bitsString) {
        String[] byteStrings = splitChunks(bitsString);
        String hexString = "";

        for (String binaryStr : byteStrings) {
            String x = binaryChunkToHex(binaryStr);
            hexString += x;

        }
        byte[] byteArray = hexToBytes(hexString);

        return byteArray;
    }

    /**
     * Adds each bit times 2 to the power of its position from the right, so "00001010" gives
     * 8+2=10. The hex is then padded to two digits, "A" becoming "0A". intToHex returns an empty
     * string for 0, which is why the "00" case exists.
     */
    private static String binaryChunkToHex(String binaryStr) {
        int curval;
        int cval = 0;
        int len = binaryStr.length() - 1;
        for (int i = 0; i < binaryStr.length(); i++) {
            curval = Integer.parseInt("" + binaryStr.charAt(i));
            cval += curval * Math.pow(2, len);
            len -= 1;
        }
        String hexStr = intToHex(cval);

        if (hexStr.length() == 0) {
            hexStr = "00";
        } else if (hexStr.length() == 1) {
            hexStr = "0" + hexStr;
        }

        return hexStr;
    }

    /**
     * Divides repeatedly by 16 and prepends each remainder digit, so 255 gives "FF" and 0 gives an
     * empty string.
     */
    private static String intToHex(int cval) {
        String hex = "";
        int decimal = cval;
        int rem;
        while (decimal != 0) {

            rem = decimal % 16;
            hex = hexDigit(rem) + hex;
            decimal = decimal / 16;

        }
        return hex;
    }

    private static char hexDigit(int rem) {

        //Needs to convert digits 0 to 15 to hex
        // Digits 0 to 9 to ascii 48 - 57
        // Digits 10 to 15 to ascii 65 - 70
        return (rem < 10) && (rem >= 0) ? (char) (rem + '0') : (char) (rem - 10 + 'A');

    }

    //Min 2 Hex strings = 1 byte hence length must be even
    public static byte[] hexToBytes(String str) {
        // The IllegalArgumentException for odd length, and one for a non-hex character, are caught
        // below. So null, odd-length and invalid input all return null. "0aFF" gives {10,-1}.
        try {
            if (str == null) {
                return null;
            } else if (str.length() % 2 == 1) {
                throw new IllegalArgumentException("Invalid hexadecimal String supplied.");
            }

            byte[] bytes = new byte[str.length() / 2];

            for (int i = 0; i < str.length(); i += 2) {
                bytes[i / 2] = parseHexByte(str.substring(i, i + 2));
            }
            return bytes;

        } catch (Exception ex) {
            return null;
        }

    }

    private static byte hexPairToByte(char ch1, char ch2) {
        return (byte) ((hexValue(ch1) << 4) + hexValue(ch2));
    }

    /**
     * Values above 127 wrap to negative, so "80" gives -128.
     */
    private static byte parseHexByte(String hex) {

        return (byte) ((hexValue(hex.charAt(0)) << 4)
                + hexValue(hex.charAt(1)));
    }

    /**
     * Returns an integer value, from 0 to 15, that this character represents.
     * Valid characters are:
     *
     * <pre>
     * Digit  ->  Value (or range)
     *      0 -> 0
     *      1 -> 1
     *      2 -> 2
     *      3 -> 3
     *      4 -> 4
     *      5 -> 5
     *      6 -> 6
     *      7 -> 7
     *      8 -> 8
     *      9 -> 9
     *      A -> 10
     *      B -> 11
     *      C -> 12
     *      D -> 13
     *      E -> 14
     *      F -> 15
     *      a -> 10
     *      b -> 11
     *      c -> 12
     *      d -> 13
     *      e -> 14
     *      f -> 15
     * </pre>
     */
    private static int hexValue(char c) {
        int result = Character.digit(c, 16);

        if (result == -1) {
            throw new IllegalArgumentException("Invalid Hexadecimal Character: " + c);
        }

        return result;
    }

    /**
     * A wrapping sum starting from x[0], so an empty array throws ArrayIndexOutOfBoundsException.
     * Example: {100,100} gives 200-256=-56.
     */
    private static byte checksum(byte[] x) {
        byte checksum = x[0];
        for (int i = 1; i < x.length; i++) {
            checksum += x[i];
        }
        return checksum;
    }

    /**
     * Keeps the low 8 bits as a signed byte, so 300 gives 44; the cast back to byte leaves the
     * mask with no effect.
     */
    private static synchronized byte truncateToByte(int x) {
        byte b = (byte) x;
        //both mask and cast to byte
        return (byte) (b & 0xFF);

    }

    private static String bytesToBits(byte[] bytes) {

        String bin = "";
        for (byte b : bytes) {
            bin += byteToBits(b);

        }

        return bin;
    }

    private static String byteToBits(byte b) {
        // Masking with 0xFF gives 8 bits rather than 32 for negative bytes. Left zero-padding then
        // makes 5 into "00000101".
        return String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
    }

    /**
     * Null gives an empty string. Each byte becomes two lowercase hex digits, so -1 gives "ff",
     * unlike the uppercase digits from hexDigit.
     */
    public static String bytesToHex(byte[] bytes) {

        if (bytes == null) {
            return "";
        }

        String str = "";
        for (byte b : bytes) {
            //convert to hexadecimal string
            str += String.format("%02x", b);
        }
        return str;
    }

}
