package rogo.iot.module.platform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each posted task, in order, on one shared "main" thread.
 */
public class IoTRunnableHandler {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "main");
        thread.setDaemon(true);
        return thread;
    });

    public void post(Runnable runnable) {
        mainThread.execute(runnable);
    }
}
