// Stand-in for YouTube, not part of the app: the part of www.youtube.com and i.ytimg.com that
// YouTubeStreamChecker requests, built on every request from target/stubs/youtube.properties
// (a missing file is an offline channel):
//   live=true              the channel is live (default false)
//   videoId=catcamLive1    the live video's id, 11 characters
//   title=Cat Cam Live     the stream's title
//   start=2026-12-16T17:00:00Z   when the stream started (default: the file's time)
//   ended=true             the stream has ended: the page carries an endTimestamp
//   status=OK              playabilityStatus.status
//   canonical=true         the page carries the canonical watch link
//   images=live,maxres,sd,hq,storyboard   the pictures that exist (default all of them)
//   http=200               the status code of the /live page
//   redirects=0            how many redirects lead to the /live page
// Storyboard tile M exists once the stream has run M * 30 seconds; each tile is a 3x3 grid of
// 160x90 cells whose last cell has the colour (M * 10 % 250, 200, 100).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class YouTubeStandIn {
    static final int TILE_SECONDS = 30, COLS = 3, ROWS = 3, CELL_WIDTH = 160, CELL_HEIGHT = 90;
    private static final Pattern IMAGE = Pattern.compile("/(vi|sb)/([^/]+)/(?:[^/]+/)?([^/]+)\\.jpg");

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        HttpsServer server = StandIns.https("127.0.0.2");
        server.createContext("/", YouTubeStandIn::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Properties in = StandIns.input("youtube.properties");
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Matcher image = IMAGE.matcher(path);
        // Any @handle matches and gets the one page built from youtube.properties, unlike YouTube,
        // where each handle has its own channel page.
        if (path.matches("/@[^/]+/live")) {
            int hop = query.matches("hop=\\d+.*") ? Integer.parseInt(query.replaceAll("hop=(\\d+).*", "$1")) : 0;
            if (hop < Integer.parseInt(in.getProperty("redirects", "0"))) {
                exchange.getResponseHeaders().set("Location", path + "?hop=" + (hop + 1));
                StandIns.send(exchange, 302, null, null);
                return;
            }
            byte[] page = page(in, path).getBytes(StandardCharsets.UTF_8);
            StandIns.send(exchange, Integer.parseInt(in.getProperty("http", "200")), "text/html; charset=utf-8", page);
        } else if (image.matches() && isLive(in) && image.group(2).equals(videoId(in))) {
            byte[] jpeg = picture(in, image.group(1) + "/" + image.group(3));
            StandIns.send(exchange, jpeg == null ? 404 : 200, "image/jpeg", jpeg);
        } else {
            StandIns.send(exchange, 404, null, null);
        }
    }

    private static boolean isLive(Properties in) {
        return Boolean.parseBoolean(in.getProperty("live"));
    }

    private static String videoId(Properties in) {
        return in.getProperty("videoId", "catcamLive1");
    }

    private static Instant startTime(Properties in) {
        String start = in.getProperty("start");
        return start != null ? Instant.parse(start) : Instant.ofEpochMilli(new File(StandIns.DIR, "youtube.properties").lastModified());
    }

    private static String page(Properties in, String path) {
        String channel = path.substring(0, path.length() - "/live".length());
        if (!isLive(in)) {
            return "<html><head><title>Cat Cam - YouTube</title>"
                    + "<link rel=\"canonical\" href=\"https://www.youtube.com" + channel + "\"></head>"
                    + "<body><script>var ytInitialData = {\"header\":{\"title\":\"Cat Cam\"}};</script></body></html>";
        }
        String id = videoId(in);
        String thumbs = "https://i.ytimg.com/vi/" + id + "/";
        String ended = Boolean.parseBoolean(in.getProperty("ended")) ? ",\"endTimestamp\":" + StandIns.quote(Instant.now().toString()) : "";
        String json = "{\"playabilityStatus\":{\"status\":" + StandIns.quote(in.getProperty("status", "OK")) + "},"
                + "\"videoDetails\":{\"videoId\":" + StandIns.quote(id) + ",\"title\":" + StandIns.quote(in.getProperty("title", "Cat Cam Live"))
                + ",\"isLive\":true,\"thumbnail\":{\"thumbnails\":["
                + "{\"url\":" + StandIns.quote(thumbs + "maxresdefault.jpg") + ",\"width\":1280,\"height\":720},"
                + "{\"url\":" + StandIns.quote(thumbs + "hqdefault_live.jpg?sqp=-oaymwEj&rs=AOn4CL") + ",\"width\":480,\"height\":360}]}},"
                + "\"microformat\":{\"playerMicroformatRenderer\":{\"thumbnail\":{\"thumbnails\":["
                + "{\"url\":" + StandIns.quote(thumbs + "maxresdefault_live.jpg") + ",\"width\":1280,\"height\":720}]},"
                + "\"liveBroadcastDetails\":{\"isLiveNow\":true,\"startTimestamp\":" + StandIns.quote(startTime(in).toString()) + ended + "}}},"
                + "\"storyboards\":{\"playerLiveStoryboardSpecRenderer\":{\"spec\":"
                + StandIns.quote("https://i.ytimg.com/sb/" + id + "/storyboard_live_90_3x3_b1/M$M.jpg?rs=AOn4CL&sigh=stand-in#"
                        + CELL_WIDTH + "#" + CELL_HEIGHT + "#" + COLS + "#" + ROWS) + "}}}";
        String canonical = Boolean.parseBoolean(in.getProperty("canonical", "true"))
                ? "<link rel=\"canonical\" href=\"https://www.youtube.com/watch?v=" + id + "\">" : "";
        return "<html><head><title>Cat Cam - YouTube</title>" + canonical + "</head><body>"
                + "<script>var ytInitialPlayerResponse = " + json + ";var meta = document.querySelector('meta');</script>"
                + "</body></html>";
    }

    /** The JPEG for vi/NAME or sb/MNUMBER, or null when the input says it does not exist. */
    private static byte[] picture(Properties in, String name) throws IOException {
        List<String> images = Arrays.asList(in.getProperty("images", "live,maxres,sd,hq,storyboard").split(","));
        if (name.startsWith("sb/M")) {
            int m = Integer.parseInt(name.substring(4));
            long elapsed = Instant.now().getEpochSecond() - startTime(in).getEpochSecond();
            if (!images.contains("storyboard") || m > elapsed / TILE_SECONDS) return null;
            BufferedImage tile = solid(COLS * CELL_WIDTH, ROWS * CELL_HEIGHT, Color.GRAY);
            Graphics2D g = tile.createGraphics();
            g.setColor(new Color(m * 10 % 250, 200, 100));
            g.fillRect((COLS - 1) * CELL_WIDTH, (ROWS - 1) * CELL_HEIGHT, CELL_WIDTH, CELL_HEIGHT);
            g.dispose();
            return jpeg(tile);
        }
        switch (name) {
            // Each picture is a single solid colour at the size in its case, unlike YouTube's
            // thumbnails, which show frames of the video.
            case "vi/hqdefault_live": return images.contains("live") ? jpeg(solid(480, 360, new Color(0xE65100))) : null;
            case "vi/maxresdefault": return images.contains("maxres") ? jpeg(solid(1280, 720, new Color(0x1565C0))) : null;
            case "vi/sddefault": return images.contains("sd") ? jpeg(solid(640, 480, new Color(0x2E7D32))) : null;
            case "vi/hqdefault": return images.contains("hq") ? jpeg(solid(480, 360, new Color(0x6A1B9A))) : null;
            default: return null;
        }
    }

    private static BufferedImage solid(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
