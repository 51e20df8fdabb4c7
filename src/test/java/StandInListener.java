import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

// Starts the stand-in server of stubs/server in its own JVM for the tests, unless one started by hand already runs.
public class StandInListener extends RunListener {
    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        // The JDK's own TLS engine, which the tests' other servers use, can no longer start once Robolectric has put
        // Conscrypt first among the providers; it is started here, before that.
        SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
        jdk.init(null, null, null);
        jdk.createSSLEngine();
        if (listening()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", "target/test-classes", "StandInServer").inheritIO().start();
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) server.destroy();
    }

    private static boolean listening() {
        try (Socket api = new Socket(InetAddress.getLoopbackAddress(), 443); Socket feeds = new Socket(InetAddress.getLoopbackAddress(), 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
