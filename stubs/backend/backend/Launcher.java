package backend;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the backend replacement (Backend) once, in its own JVM, for the tests and the app's start.
 * A system property marks it started JVM-wide, since each Robolectric sandbox loads its own copy
 * of this class. Its output goes to target/backend.log.
 */
public class Launcher {

    static final String STARTED = "backend.started";

    public static synchronized void ensureStarted() {
        if (System.getProperty(STARTED) != null || accepts("127.0.0.1")) {
            System.setProperty(STARTED, "true");
            return;
        }
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        for (String key : new String[]{"jdk.net.hosts.file", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
            if (System.getProperty(key) != null) cmd.add("-D" + key + "=" + System.getProperty(key));
        }
        cmd.add(Backend.class.getName());
        try {
            File log = new File("target/backend.log");
            log.getParentFile().mkdirs();
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long end = System.currentTimeMillis() + 30_000;
            while (!accepts("127.0.0.1") || !accepts("127.0.0.2")) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    process.destroy();
                    throw new IllegalStateException("backend did not start, see " + log.getAbsolutePath());
                }
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(STARTED, "true");
    }

    static boolean accepts(String host) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
