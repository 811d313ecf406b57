// Stand-in for the app's update server, not part of the app: serves /catcam/version.json and
// /catcam/catcam.apk on https://updates.example, and the same on the plain-http fallback, which
// reaches it through the JVM's http proxy setting (127.0.0.1:18080). It offers the release in
// target/stubs/update.properties, read again on every request (a missing file offers nothing):
//   versionCode=4  versionName=1.3.0  releaseNotes=...  apkUrl=...  (apkUrl is left out when unset)
//   apk=path/to/catcam.apk   the file served at /catcam/catcam.apk (404 when missing)
//   http=200                 the status code of version.json
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class UpdateServerStandIn {

    static void start() throws Exception {
        HttpsServer https = StandIns.https("127.0.0.3");
        https.createContext("/catcam/", UpdateServerStandIn::handle);
        https.start();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        proxy.createContext("/catcam/", UpdateServerStandIn::handle);
        proxy.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Properties in = StandIns.input("update.properties");
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/catcam/version.json") && in.containsKey("versionCode")) {
            String json = "{\"versionCode\":" + Integer.parseInt(in.getProperty("versionCode").trim())
                    + ",\"versionName\":" + StandIns.quote(in.getProperty("versionName", ""))
                    + (in.containsKey("apkUrl") ? ",\"apkUrl\":" + StandIns.quote(in.getProperty("apkUrl")) : "")
                    + ",\"releaseNotes\":" + StandIns.quote(in.getProperty("releaseNotes", "")) + "}";
            StandIns.send(exchange, Integer.parseInt(in.getProperty("http", "200")), "application/json",
                    json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/catcam/catcam.apk") && in.containsKey("apk") && new File(in.getProperty("apk")).isFile()) {
            StandIns.send(exchange, 200, "application/vnd.android.package-archive",
                    Files.readAllBytes(new File(in.getProperty("apk")).toPath()));
        } else {
            StandIns.send(exchange, 404, null, null);
        }
    }

}
