/*
 * Stand-in for YouTube, for trying and testing the app without the real service.
 * A small HTTP server that the app's JVM uses as its HTTP proxy: it answers the
 * requests for YouTube's URLs from the catalogue in stubs/catalogue.txt.
 *   /feeds/api/videos?q=WORDS           Atom feed of the videos whose title or description holds all the words
 *   /vi/ID/default.png                  a blank placeholder thumbnail, drawn here
 *   /watch?v=ID                         the watch page, which lists the video's format codes
 *   /get_video?video_id=ID&fmt=CODE     the video in that format: its catalogued number of bytes
 * Run as: java stubs/YouTubeServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class YouTubeServer {
    private static final int CHUNK = 16 * 1024;
    private static final int CHUNK_PAUSE_MILLIS = 20; // a phone's network is slow

    private static final class Video {
        String id, title, channel, description;
        Map<Integer, Integer> sizes = new LinkedHashMap<>();
    }

    private final List<Video> videos = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        YouTubeServer stub = new YouTubeServer();
        System.out.println("Stand-in YouTube on 127.0.0.1:" + stub.start(Integer.parseInt(args[0])));
    }

    /** Reads the catalogue and serves on the loopback port (0: any free one); returns the port. */
    public int start(int port) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs", "catalogue.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            Video v = new Video();
            v.id = f[0];
            v.title = f[1];
            v.channel = f[2];
            v.description = f[3];
            for (String format : f[4].split(",")) {
                String[] codeSize = format.split(":");
                v.sizes.put(Integer.valueOf(codeSize[0]), Integer.valueOf(codeSize[1]));
            }
            videos.add(v);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/feeds/api/videos")) {
                send(ex, "application/atom+xml; charset=UTF-8", feed(query.getOrDefault("q", "")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/vi/") && path.endsWith("/default.png") && find(path.substring(4, path.length() - 12)) != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", png);
                send(ex, "image/png", png.toByteArray());
                return;
            }
            Video v = find(path.equals("/watch") ? query.get("v") : query.get("video_id"));
            if (v != null && path.equals("/watch")) {
                StringBuilder formats = new StringBuilder();
                for (Map.Entry<Integer, Integer> e : v.sizes.entrySet()) {
                    formats.append(formats.length() == 0 ? "" : ",").append(e.getKey()).append('/').append(e.getValue());
                }
                // The page holds only the title and a script with fmt_list, while YouTube's watch
                // page holds far more. The code/size pairs are joined by commas, the form
                // YouTubeClient.getFormats parses.
                String page = "<html><head><title>" + v.title + " - YouTube</title></head><body>\n"
                        + "<script>var swfConfig = {\"video_id\": \"" + v.id + "\", \"fmt_list\": \"" + formats + "\"};</script>\n"
                        + "<h1>" + v.title + "</h1></body></html>\n";
                send(ex, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (v != null && path.equals("/get_video") && v.sizes.containsKey(Integer.valueOf(query.getOrDefault("fmt", "0")))) {
                sendVideo(ex, v.sizes.get(Integer.valueOf(query.get("fmt"))));
                return;
            }
            ex.sendResponseHeaders(404, -1);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Video find(String id) {
        for (Video v : videos) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }

    private String feed(String q) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">\n"
                + "<title>Videos matching: " + q + "</title>\n");
        for (Video v : videos) {
            String text = (v.title + " " + v.description).toLowerCase();
            boolean matches = true;
            for (String word : q.toLowerCase().trim().split("\\s+")) {
                matches &= text.contains(word);
            }
            if (!matches) {
                continue;
            }
            xml.append("<entry>\n<title>").append(v.title).append("</title>\n")
               .append("<link rel=\"alternate\" type=\"text/html\" href=\"http://www.youtube.com/watch?v=").append(v.id).append("\"/>\n")
               .append("<author><name>").append(v.channel).append("</name></author>\n<media:group>\n");
            for (Map.Entry<Integer, Integer> e : v.sizes.entrySet()) {
                xml.append("<media:content url=\"http://www.youtube.com/v/").append(v.id).append("\" yt:format=\"").append(e.getKey())
                   .append("\" fileSize=\"").append(e.getValue()).append("\"/>\n");
            }
            xml.append("<media:thumbnail url=\"http://i.ytimg.com/vi/").append(v.id).append("/default.png\" width=\"120\" height=\"90\"/>\n")
               .append("<media:description>").append(v.description).append("</media:description>\n</media:group>\n</entry>\n");
        }
        return xml.append("</feed>\n").toString();
    }

    private static Map<String, String> parseQuery(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    // The video's bytes, sent a chunk at a time.
    private static void sendVideo(HttpExchange ex, int size) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(200, size);
        OutputStream out = ex.getResponseBody();
        byte[] chunk = new byte[CHUNK];
        // Byte k of the body is k modulo 256, because each chunk starts at a multiple of 256. This
        // is a counting pattern, not the encoded video YouTube serves, so a downloaded file can be
        // checked by size and content but not played.
        for (int sent = 0; sent < size; sent += CHUNK) {
            for (int i = 0; i < CHUNK; i++) {
                chunk[i] = (byte) (sent + i);
            }
            out.write(chunk, 0, Math.min(CHUNK, size - sent));
            out.flush();
            Thread.sleep(CHUNK_PAUSE_MILLIS);
        }
    }
}
