/*
 * Stops the server once no request has arrived within a configured number of milliseconds.
 * schedule queues this runnable on the injected executor. delay cancels the pending run and queues
 * a fresh one, so each call restarts the full countdown. cancel and run both shut the executor
 * down. The three timer methods synchronize on the instance and share the scheduled handle, which
 * schedule must set before delay or cancel is called.
 */
package syneza.webstart.filter;

import syneza.webstart.server.ServerManager;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.inject.Inject;
import javax.inject.Named;

public class AutoShutdownTaskImpl implements Runnable, AutoShutdownTask {

    private final Long autoShutdownIdleThresholdMs;
    private final ServerManager serverManager;
    private final ScheduledExecutorService scheduler;
    private final Logger logger;
    /**
     * Stays null until the first schedule call, and delay and cancel throw while it is null.
     */
    private ScheduledFuture<?> scheduled = null;

    @Inject
    public AutoShutdownTaskImpl(@Named("jetty.auto.shutdown.idle.threshold.ms")Long autoShutdownIdleThresholdMs,
                                ServerManager serverManager,
                                ScheduledExecutorService scheduler,
                                Logger logger) {
        this.autoShutdownIdleThresholdMs = autoShutdownIdleThresholdMs;
        this.serverManager = serverManager;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    @Override
    public synchronized void schedule() {
        logger.fine(String.format("Scheduling shutdown. Threshold=%d", autoShutdownIdleThresholdMs));
        // With a threshold of 60000 and the last delay call at t=10s, run fires at t=70s.
        scheduled = scheduler.schedule(this, autoShutdownIdleThresholdMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void delay() {
        if(scheduled == null) {
            throw new RuntimeException("Call the schedule method before attempting to delay the task.");
        }
        logger.fine(String.format("Delaying shutdown. Threshold=%d", autoShutdownIdleThresholdMs));
        // Passing false lets a shutdown that has already started finish rather than interrupting
        // it.
        scheduled.cancel(false);
        schedule();
    }

    @Override
    public synchronized void cancel() {
        if(scheduled == null) {
            throw new RuntimeException("Call the schedule method before attempting to cancel the task.");
        }
        logger.fine(String.format("Cancelling shutdown. Threshold=%d", autoShutdownIdleThresholdMs));
        scheduled.cancel(false);
        // Shutting down the executor ends the timer for good, and after this point schedule would
        // need a new executor.
        scheduler.shutdown();
    }

    @Override
    public void run() {
        logger.fine(String.format("Shutting down. Threshold=%d", autoShutdownIdleThresholdMs));
        serverManager.stopServer();
        scheduler.shutdown();
    }
}
