package app.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background threads: an unbounded pool for work and long-running loops, and one serial
 * executor for commands that must reach a device one at a time and in order.
 */
public class ExecutorManager {
    private static final ExecutorManager INSTANCE = new ExecutorManager();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Executor serialExecutor = Executors.newSingleThreadExecutor();

    public static ExecutorManager getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Executor getSerialExecutor() {
        return serialExecutor;
    }
}
