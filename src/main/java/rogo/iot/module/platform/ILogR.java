package rogo.iot.module.platform;

import java.util.Arrays;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Log of the platform: D is debug (hidden unless java.util.logging is set to FINE), E is an error.
 */
public class ILogR {
    private static final Logger logger = Logger.getLogger("rogo.iot");

    public static void D(Object... args) {
        logger.fine(() -> join(args));
    }

    public static void E(Object... args) {
        logger.warning(join(args));
    }

    private static String join(Object[] args) {
        return Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
