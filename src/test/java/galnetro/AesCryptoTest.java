/*
 * Checks AesCrypto with the transformation from AesCbcConfig. After init with a seed, password and
 * salt, encrypted text decrypts back to the original. encryptFile writes the same bytes as the
 * Base64-decoded encrypt of the file's text, and a generated key and IV round trip through
 * encryptWith and decryptWith. deriveKey must return the same key for the same password and salt.
 * The second test expects null from decryption under a wrong key, a wrong IV, or no init at all.
 */
package galnetro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AesCryptoTest {
    /**
     * A fixed 16-byte seed, so each createIv call here builds the same IV.
     */
    static final byte[] SEED = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    @Test
    void encryptsDecryptsTextAndFileWithMadeKeys(@TempDir File dir) throws Exception {
        AesCrypto aes = new AesCrypto(AesCbcConfig.transformation());
        aes.init(SEED, "password", "salt");
        String cipherText = aes.encrypt("turn on the lamp");
        assertNotEquals("turn on the lamp", cipherText);
        assertEquals("turn on the lamp", aes.decrypt(cipherText));

        File in = new File(dir, "in.txt");
        File out = new File(dir, "out.bin");
        // The text runs past 64 bytes, the buffer size it names, so encryptFile must join more
        // than one chunk.
        Files.writeString(in.toPath(), "a file longer than the sixty-four byte buffer of encryptFile, to cross it");
        aes.encryptFile(in, out);
        // The file output matches only if encrypt returns Base64 of the same cipher bytes that
        // encryptFile writes.
        assertArrayEquals(Base64.getDecoder().decode(aes.encrypt(Files.readString(in.toPath()))), Files.readAllBytes(out.toPath()));

        SecretKey key = aes.generateKey(128);
        IvParameterSpec iv = aes.generateIv();
        String other = aes.encryptWith(AesCbcConfig.transformation(), "hello", key, iv);
        assertEquals("hello", aes.decryptWith(AesCbcConfig.transformation(), other, key, iv));
        assertArrayEquals(aes.deriveKey("pw", "salt").getEncoded(), aes.deriveKey("pw", "salt").getEncoded());
    }

    @Test
    void wrongKeyOrIvGivesNull() {
        AesCrypto aes = new AesCrypto(AesCbcConfig.transformation());
        String cipherText = aes.encryptWith(AesCbcConfig.transformation(), "hello", aes.deriveKey("pw", "salt"), aes.createIv(SEED));
        assertNull(aes.decryptWith(AesCbcConfig.transformation(), cipherText, aes.deriveKey("other", "salt"), aes.createIv(SEED)));
        byte[] wrongSeed = SEED.clone();
        // Flips the low bit of the last byte, giving an IV that differs from the right one in a
        // single bit.
        wrongSeed[15] ^= 1;
        assertNull(aes.decryptWith(AesCbcConfig.transformation(), cipherText, aes.deriveKey("pw", "salt"), aes.createIv(wrongSeed)));
        assertNull(aes.decrypt(cipherText), "no init, no key");
    }
}
