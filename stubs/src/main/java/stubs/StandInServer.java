package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the video site, its proxy and the two conversion services, which no machine here
 * reaches; not part of the MIDlet. An HTTP server on 127.0.0.1 over a small catalogue
 * (catalogue.tsv), answering in the forms the MIDlet sends and reads:
 * <pre>
 * GET  /search?q=QUERY  the videos whose title, uploader or description hold every word of QUERY,
 *                       one a line: title, duration, uploader, views, description, watch URL,
 *                       thumbnail URL, tab-separated
 * GET  /thumb          a blank placeholder PNG
 * GET  /watch?v=ID      the watch page: a link to the media of each quality (none when withdrawn)
 * GET  /proxy?url=URL   the page at URL
 * POST /convert         form html, video_id, quality: "MEDIA-URL\nFILE-NAME\n" from the link in
 *                       html, else "*#yterror#MESSAGE\n"
 * GET  /audio?a=ARGS    ARGS: URL-safe Base64 of "v=ID&amp;platform=j2me&amp;output=mp3&amp;quality=N";
 *                       after 2 s of converting, the MP3 (N: 0 64, 1 128, 2 192 kbps), named in
 *                       Content-Disposition and sent as it is converted, with no Content-Length
 * GET  /media?v=ID&amp;quality=Q  the video (Q: 6 3GP, 4 MPEG-4)
 * </pre>
 * Media bytes stand for real media: their size follows the duration and quality, and they are
 * sent at a phone network's pace, so that a download lasts long enough to cancel.
 * main(port, MicroEmulator's arguments...) starts it, then MicroEmulator's phone window.
 */
public final class StandInServer {
    private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<>();
    private static final int[] MP3_KBPS = {64, 128, 192};

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        org.microemu.app.Main.main(Arrays.copyOfRange(args, 1, args.length));
    }

    /** Starts the server on 127.0.0.1:port (0: any free port); the caller stops it. */
    public static HttpServer start(int port) throws IOException {
        loadCatalogue();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static synchronized void loadCatalogue() throws IOException {
        if (!CATALOGUE.isEmpty()) {
            return;
        }
        try (InputStream in = StandInServer.class.getResourceAsStream("/catalogue.tsv")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.startsWith("#") && !line.isBlank()) {
                    String[] video = line.split("\t");
                    CATALOGUE.put(video[0], video);
                }
            }
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            switch (exchange.getRequestURI().getPath()) {
                case "/search" -> search(exchange, base, query.get("q"));
                case "/thumb" -> thumbnail(exchange);
                case "/watch" -> watchPage(exchange, base, video(query.get("v"), false));
                case "/proxy" -> proxy(exchange, query.get("url"));
                case "/convert" -> convert(exchange, decodeForm(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
                case "/audio" -> audio(exchange, decodeForm(new String(
                        Base64.getUrlDecoder().decode(query.get("a")), StandardCharsets.UTF_8)));
                case "/media" -> media(exchange, video(query.get("v"), true), query.get("quality"));
                default -> answer(exchange, 404, "text/plain", "Not found".getBytes());
            }
        } catch (RuntimeException e) {
            answer(exchange, 404, "text/plain", e.toString().getBytes());
        } finally {
            exchange.close();
        }
    }

    private static void search(HttpExchange exchange, String base, String query) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (String[] video : CATALOGUE.values()) {
            String text = (video[1] + " " + video[3] + " " + video[5]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                lines.append(String.join("\t", video[1], video[2], video[3], video[4], video[5],
                        base + "/watch?v=" + video[0], base + "/thumb?v=" + video[0])).append('\n');
            }
        }
        answer(exchange, 200, "text/plain; charset=utf-8", lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void thumbnail(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        answer(exchange, 200, "image/png", png.toByteArray());
    }

    private static void watchPage(HttpExchange exchange, String base, String[] video) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><title>" + video[1] + "</title></head><body>\n");
        if (video[6].equals("1")) {
            page.append("<a href=\"" + base + "/media?v=" + video[0] + "&amp;quality=6\">3GP</a>\n");
            page.append("<a href=\"" + base + "/media?v=" + video[0] + "&amp;quality=4\">MPEG-4</a>\n");
        } else {
            page.append("<p>This video has been withdrawn.</p>\n");
        }
        answer(exchange, 200, "text/html; charset=utf-8",
                page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void proxy(HttpExchange exchange, String url) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        InputStream body = page.getResponseCode() < 400 ? page.getInputStream() : page.getErrorStream();
        answer(exchange, page.getResponseCode(), page.getContentType(), body.readAllBytes());
    }

    private static void convert(HttpExchange exchange, Map<String, String> form) throws IOException {
        String html = form.get("html");
        Matcher link = Pattern.compile("href=\"([^\"]*/media\\?v=" + Pattern.quote(form.get("video_id"))
                + "&amp;quality=" + Pattern.quote(form.get("quality")) + ")\"").matcher(html);
        Matcher title = Pattern.compile("<title>([^<]*)</title>").matcher(html);
        String text;
        if (link.find() && title.find()) {
            text = link.group(1).replace("&amp;", "&") + "\n"
                    + fileName(title.group(1)) + (form.get("quality").equals("6") ? ".3gp" : ".mp4") + "\n";
        } else {
            text = "*#yterror#This video can't be converted.\n";
        }
        answer(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void audio(HttpExchange exchange, Map<String, String> args) throws IOException {
        String[] video = video(args.get("v"), true);
        int kbps = MP3_KBPS[Integer.parseInt(args.get("quality"))];
        exchange.getResponseHeaders().set("Content-Disposition",
                "filename=" + fileName(video[1]) + "_" + kbps + "kbps.mp3");
        sendMedia(exchange, "audio/mpeg", video, kbps * 16, 2000);
    }

    private static void media(HttpExchange exchange, String[] video, String quality) throws IOException {
        if (quality.equals("6")) {
            sendMedia(exchange, "video/3gpp", video, 1000, 0);
        } else {
            sendMedia(exchange, "video/mp4", video, 2000, 0);
        }
    }

    /**
     * Sends duration x bytesPerSecond bytes made from the video's id, 8 KB every 50 ms, after
     * converting for convertMillis; what is converted has no length known in advance.
     */
    private static void sendMedia(HttpExchange exchange, String type, String[] video, int bytesPerSecond,
            int convertMillis) throws IOException {
        byte[] media = new byte[Integer.parseInt(video[2]) * bytesPerSecond];
        byte[] id = video[0].getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < media.length; i++) {
            media[i] = id[i % id.length];
        }
        try {
            Thread.sleep(convertMillis);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, convertMillis > 0 ? 0 : media.length);
            OutputStream out = exchange.getResponseBody();
            for (int sent = 0; sent < media.length; sent += 8192) {
                out.write(media, sent, Math.min(8192, media.length - sent));
                out.flush();
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the phone cancelled the download
        }
    }

    /** The video of that id, and one not withdrawn if downloadable; else an exception, answered 404. */
    private static String[] video(String id, boolean downloadable) {
        String[] video = CATALOGUE.get(id);
        if (video == null || downloadable && !video[6].equals("1")) {
            throw new IllegalArgumentException("No such video: " + id);
        }
        return video;
    }

    /** The title as a file name: what a file name can't hold becomes '_'. */
    private static String fileName(String title) {
        return title.replaceAll("[^A-Za-z0-9.-]", "_");
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null) {
            for (String field : form.split("&")) {
                int eq = field.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
