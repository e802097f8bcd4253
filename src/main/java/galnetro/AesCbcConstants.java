package galnetro;

/**
 * This class contains constants for encryption and decryption for AES-CBC
 */
class AesCbcConstants extends AesConstants {

    /**
     * Block mode name; combined with the inherited algorithm name this selects AES in CBC mode.
     */
    protected static final String blockMode = "CBC"; //Block mode
}
