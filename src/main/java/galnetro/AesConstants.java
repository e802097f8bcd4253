package galnetro;

/**
 * This class contains constants for encryption and decryption for AES
 */
class AesConstants {

    /**
     * Standard Java cryptography algorithm name, shared by subclasses that add a block mode.
     */
    protected static final String algorithm = "AES"; //Algorithm
}
