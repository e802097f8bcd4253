/*
 * Builds the Cipher transformation from the inherited algorithm and block mode, plus PKCS5
 * padding.
 */
package galnetro;

public class AesCbcConfig extends AesCbcConstants {

    private static final String PADDING = "PKCS5Padding";

    public static String transformation()
    {
        return algorithm + "/" + blockMode + "/" + PADDING;
    }

}
