package quarivia;

/**
 * Called first in every worker thread: makes sure the phone core exists and routes the thread's
 * uncaught exceptions into the phone's log.
 */
public class AppBootstrap {
    public static void init() {
        final TunnelUtil phone = TunnelUtil.getInstance();
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> phone.logException(2, "uncaught in " + t.getName(), e));
    }
}
