// Stand-in starter, not part of the app: a JUnit run listener (set in surefire's configuration, so
// the tests and the start command both get it) that starts the YouTube and update-server stand-ins
// in a JVM of their own before the first test; they stop when the test JVM ends. The JVM settings
// in pom.xml send the app's fixed hosts to them; android-build.sh makes their hosts file and
// certificate.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandIns extends RunListener {
    static final File DIR = new File(System.getProperty("stubs.dir", "target/stubs"));
    private static Process standIns;

    @Override
    public synchronized void testRunStarted(Description description) throws Exception {
        if (standIns != null) return;
        String java = System.getProperty("java.home") + "/bin/java";
        standIns = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dstubs.dir=" + DIR, "StandIns").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIns.getInputStream()));
        for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
            if (line == null) throw new IllegalStateException("the stand-ins did not start");
            System.out.println(line);
        }
        new Thread(() -> out.lines().forEach(System.out::println)).start();
    }

    /** Runs the stand-ins until standard input closes, that is until the JVM that started them ends. */
    public static void main(String[] args) throws Exception {
        YouTubeStandIn.start();
        UpdateServerStandIn.start();
        System.out.println("ready");
        while (System.in.read() != -1) { }
        System.exit(0);
    }

    /** An HTTPS server on port 443 of the given loopback address, with the stand-ins' certificate. */
    static HttpsServer https(String address) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(DIR, "keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    /** The stand-in's input, read again on every request; empty when the file does not exist. */
    static Properties input(String name) throws IOException {
        Properties props = new Properties();
        File file = new File(DIR, name);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        System.out.println("[stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD") || body == null || body.length == 0;
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** A JSON string literal, with & escaped as YouTube's pages escape it. */
    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("&", "\\u0026") + "\"";
    }
}
