/*
 * Encrypts files, and encrypts or decrypts strings as Base64, with javax.crypto. It uses the
 * transformation given at construction and a key and IV kept in fields. init must run before
 * encryptFile, encrypt or decrypt, because those pass the fields on to the matching With methods.
 * Without init, they get a null key and IV, and the failure is only printed. The With methods take
 * the key and IV as arguments and can be called on their own. No error propagates: each is printed
 * and yields null, or for files just a return.
 */
package galnetro;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private IvParameterSpec iv;
    private SecretKey key;
    private String transformation;

    public AesCrypto(String transform) {
        transformation = transform;
    }

    /**
     * The seed bytes become the IV unchanged, so their length must match the cipher's block size,
     * 16 for AES. If deriveKey fails, key is left null.
     */
    public void init(byte[] seed,String password,String salt) {
        iv = createIv(seed);
        key = deriveKey(password,salt);
    }

    public void encryptFile(File in,File out) {
        encryptFileWith(transformation, key, iv, in,out);
    }

    public void encryptFileWith(String transformation, SecretKey key, IvParameterSpec ivParameterSpec, File in,File out) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            try (FileInputStream inputStream = new FileInputStream(in);
                 FileOutputStream outputStream = new FileOutputStream(out)) {
                // Input is read 64 bytes at a time. update can return null while it holds back an
                // incomplete block, and doFinal then emits the rest with padding.
                byte[] buffer = new byte[64];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    byte[] output = cipher.update(buffer, 0, bytesRead);
                    if (output != null) {
                        outputStream.write(output);
                    }
                }
                byte[] outputBytes = cipher.doFinal();
                if (outputBytes != null) {
                    outputStream.write(outputBytes);
                }
            }
        } catch (Exception e) {
            System.out.println("encryptFile failure : "+e.getMessage());
        }
    }

    public String decrypt(String cipherText) {
        return decryptWith(transformation, cipherText, key, iv);
    }

    public String decryptWith(String transformation, String cipherText, SecretKey key, IvParameterSpec ivParameterSpec) {
        if (cipherText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            // The whole Base64 ciphertext is decoded and decrypted in one step. The plaintext
            // bytes become a String in the platform default charset, the same charset getBytes
            // uses in encryptWith.
            byte[] plainText = cipher.doFinal(Base64.getDecoder().decode(cipherText));
            return new String(plainText);
        } catch (Exception e) {
            System.out.println("decrypt failure : "+e.getMessage());
            return null;
        }
    }

    public String encrypt(String plainText) {
        return encryptWith(transformation, plainText, key, iv);
    }

    public String encryptWith(String transformation, String plainText, SecretKey key, IvParameterSpec ivParameterSpec) {
        if (plainText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            byte[] cipherText = cipher.doFinal(plainText.getBytes());
            return Base64.getEncoder().encodeToString(cipherText);
        } catch (Exception e) {
            System.out.println("encrypt failure : "+e.getMessage());
            return null;
        }
    }

    /**
     * Sixteen random bytes, one AES block; the result is not stored in the iv field.
     */
    public IvParameterSpec generateIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public IvParameterSpec createIv(byte[] iv) {
        return new IvParameterSpec(iv);
    }

    /**
     * n is the key length in bits, such as 128 or 256.
     */
    public SecretKey generateKey(int n) throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(n);
        return keyGenerator.generateKey();
    }

    public SecretKey deriveKey(String password, String salt) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // PBKDF2 with HMAC-SHA256, 65536 iterations and a 256-bit result, salted with the salt
            // string's default-charset bytes. The raw bytes are rewrapped so that the key is
            // labelled AES.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 65536, 256);
            SecretKey key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            return key;
        } catch (Exception e) {
            System.out.println("getKeyFromPassword failure : "+e.getMessage());
            return null;
        }
    }

}
