package syneza.webstart.filter;

/**
 * Idle-shutdown timer operations that AutoShutdownFilter drives through its lifecycle.
 */
public interface AutoShutdownTask {

    void schedule();
    void delay();
    void cancel();
}
