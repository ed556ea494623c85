package quarivia;

/**
 * The same as AppBootstrap, under the name some threads use.
 */
public class ThreadSetup {
    public static void init() {
        AppBootstrap.init();
    }
}
