// Stand-in for the app's update server, not part of the app: serves /catcam/version.json and
// /catcam/catcam.apk over https on updates.example and on the fallback address 10.0.0.1, which the
// app reaches through the JVM's https proxy setting: the proxy on 127.0.0.1:18080 tunnels CONNECT
// to this server and answers plain http with 502, as nothing serves plain http there. It offers
// the release in target/stubs/update.properties, read again on every request (a missing file
// offers nothing):
//   versionCode=4  versionName=1.3.0  releaseNotes=...  apkUrl=...  (apkUrl is left out when unset)
//   apk=path/to/catcam.apk   the file served at /catcam/catcam.apk (404 when missing)
//   http=200                 the status code of version.json
//   http.updates.example=503 the same for one host only (10.0.0.1 for the fallback)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class UpdateServerStandIn {

    static void start() throws Exception {
        HttpsServer https = StandIns.https("127.0.0.3");
        https.createContext("/catcam/", UpdateServerStandIn::handle);
        https.start();
        ServerSocket proxy = new ServerSocket();
        proxy.bind(new InetSocketAddress("127.0.0.1", 18080));
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, https.getAddress())).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    private static void tunnel(Socket client, InetSocketAddress updateServer) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            String request = head.substring(0, head.indexOf("\r\n"));
            System.out.println("[stand-in] proxy " + request);
            if (!request.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(updateServer.getAddress(), updateServer.getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                new Thread(() -> {
                    try {
                        in.transferTo(server.getOutputStream());
                        server.shutdownOutput();
                    } catch (IOException e) {
                        // the tunnel is closed
                    }
                }).start();
                server.getInputStream().transferTo(out);
            }
        } catch (IOException e) {
            System.out.println("[stand-in] proxy: " + e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Properties in = StandIns.input("update.properties");
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/catcam/version.json") && in.containsKey("versionCode")) {
            String json = "{\"versionCode\":" + Integer.parseInt(in.getProperty("versionCode").trim())
                    + ",\"versionName\":" + StandIns.quote(in.getProperty("versionName", ""))
                    + (in.containsKey("apkUrl") ? ",\"apkUrl\":" + StandIns.quote(in.getProperty("apkUrl")) : "")
                    + ",\"releaseNotes\":" + StandIns.quote(in.getProperty("releaseNotes", "")) + "}";
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            StandIns.send(exchange, Integer.parseInt(in.getProperty("http." + host, in.getProperty("http", "200"))), "application/json",
                    json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/catcam/catcam.apk") && in.containsKey("apk") && new File(in.getProperty("apk")).isFile()) {
            StandIns.send(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(in.getProperty("apk")).toPath()));
        } else {
            StandIns.send(exchange, 404, null, null);
        }
    }

}
