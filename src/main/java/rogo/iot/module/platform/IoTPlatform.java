/*
 * Returns a new IoTPreferenceUtil on every call, even for the same name. The runnable handler is
 * made lazily and shared by all callers; the method is synchronized, so only one handler is ever
 * created.
 */
package rogo.iot.module.platform;

/**
 * The plain-Java platform: preference stores and the main-thread handler.
 */
public class IoTPlatform {
    private static IoTRunnableHandler runnableHandler;

    public static IoTPreferenceUtil facPreferenceUtil(String name) {
        return new IoTPreferenceUtil(name);
    }

    public static synchronized IoTRunnableHandler facRunnableHandler() {
        if (runnableHandler == null) runnableHandler = new IoTRunnableHandler();
        return runnableHandler;
    }
}
