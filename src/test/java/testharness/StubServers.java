/*
 * Gives each Robolectric sandbox one running StubServer, started lazily by get() and kept in the
 * static field afterwards. A stop action is published in the JVM-wide system properties under
 * STOP_KEY. get() compares that property with its own stopper to notice that another sandbox has
 * taken over, then stops that sandbox's server and starts its own. get() is synchronized, so two
 * threads of one sandbox never start two servers.
 */
package testharness;

import java.io.File;

import stubs.server.StubServer;

/**
 * The stand-in server (stubs/java/stubs/server) for tests and the start run, started in-process on
 * 127.0.0.1:80 (http) and 127.0.0.1:443 (https) the first time a test asks for it.
 *
 * The app's host names reach it through surefire's -Djdk.net.hosts.file=stubs/data/hosts, and its
 * https certificate (made by keytool in build/android-prep.sh) is trusted through
 * -Djavax.net.ssl.trustStore. Robolectric loads this class once per sandbox; a second sandbox in
 * the same JVM (another SDK or graphics mode) stops the first one's server and starts its own, so
 * the ports stay free and the recorded data (server.data()) is that of the current sandbox.
 */
public final class StubServers {
    /**
     * System properties are shared by every class loader in the JVM, unlike this class's statics,
     * which is why the handover between sandboxes goes through them.
     */
    private static final String STOP_KEY = "testharness.stubserver.stop";
    private static StubServer server;
    /** This sandbox's stopper; another one in the system properties means another sandbox took the ports. */
    private static Runnable stopper;

    private StubServers() {
    }

    /** The running server; starts it if this sandbox has none yet, or another sandbox's took its place since. */
    public static synchronized StubServer get() {
        if (server == null || System.getProperties().get(STOP_KEY) != stopper) {
            Object previous = System.getProperties().get(STOP_KEY);
            if (previous instanceof Runnable) {
                ((Runnable) previous).run();
            }
            try {
                File data = new File(System.getProperty("stubs.data", "stubs/data"));
                File keystore = new File(System.getProperty("stubs.keystore", "target/stub-server.p12"));
                // A trust store given on the command line is left alone; only without one is the
                // keystore made if needed and trusted in-process.
                if (System.getProperty("javax.net.ssl.trustStore") == null) {
                    StubServer.trustKeystore(StubServer.ensureKeystore(keystore, "changeit"), "changeit");
                }
                final StubServer started = StubServer.startForApp(data, 80, 443, keystore);
                stopper = new Runnable() {
                    @Override
                    public void run() {
                        started.stop();
                    }
                };
                System.getProperties().put(STOP_KEY, stopper);
                server = started;
            } catch (Exception e) {
                throw new IllegalStateException("cannot start the stand-in server on " + StubServer.bindAddress() + ":80/443", e);
            }
        }
        return server;
    }
}
