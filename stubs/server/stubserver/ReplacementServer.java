/*
 * Stand-in for the app's blog, comment and video servers, which can't be had.
 *
 * Serves on 127.0.0.1 what the app expects from its three hosts (JVM settings, not code, point the
 * names here: -Djdk.net.hosts.file=stubs/server/hosts and the trust store stubs/server/truststore.jks):
 *   http  (www.news-site.example, news-site.example): GET /blog-data-feed.php, POST /?json=respond.submit_comment&...,
 *         GET /images/<name>
 *   https (media-store.example): GET / (bucket listing XML of the video files), GET /<key> (with "Range: bytes=N-")
 * Data (stories.json, images/, videos/) and server.jks live in System.getProperty("stubs.server.dir"), by default
 * <user.dir>/stubs/server. Comments posted are kept in memory only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class ReplacementServer {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static ReplacementServer shared;

    private final File dir;
    private final int httpPort;
    private final int httpsPort;
    private final JSONArray stories;
    private int lastCommentId;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    public ReplacementServer() throws IOException {
        this(80, 443);
    }

    public ReplacementServer(int httpPort, int httpsPort) throws IOException {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        dir = new File(System.getProperty("stubs.server.dir", System.getProperty("user.dir") + "/stubs/server"));
        try {
            stories = (JSONArray) JSONValue.parseStrict(
                    new String(Files.readAllBytes(new File(dir, "data/stories.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Cannot read " + dir + "/data/stories.json", e);
        }
        for (Object story : stories) {
            for (Object comment : (JSONArray) ((JSONObject) story).get("comments")) {
                lastCommentId = Math.max(lastCommentId, ((Number) ((JSONObject) comment).get("id")).intValue());
            }
        }
    }

    /** Starts the server once per JVM and returns it; later calls return the same running instance. */
    public static synchronized ReplacementServer startShared() {
        if (shared == null) {
            try {
                ReplacementServer server = new ReplacementServer();
                server.start();
                shared = server;
            } catch (Exception e) {
                throw new IllegalStateException("Replacement server failed to start: " + e, e);
            }
        }
        return shared;
    }

    public synchronized void start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dir, "server.jks"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        http.createContext("/", this::handleHttp);
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handleHttps);
        https.setExecutor(executor);
        http.start();
        https.start();
    }

    public void stop() {
        synchronized (ReplacementServer.class) {
            if (shared == this) shared = null;
        }
        synchronized (this) {
            if (http != null) http.stop(0);
            if (https != null) https.stop(0);
            if (executor != null) executor.shutdownNow();
            http = null;
            https = null;
            executor = null;
        }
    }

    // ---------------------------------------------------------------- http: blog feed, comments, images

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && "/blog-data-feed.php".equals(path)) {
                String feed;
                synchronized (this) {
                    feed = stories.toJSONString();
                }
                send(ex, 200, "application/json; charset=UTF-8", feed.getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && "/".equals(path)) {
                ex.getRequestBody().readAllBytes(); // ant-spm-q=<year>, not needed
                String reply = submitComment(parseQuery(ex.getRequestURI().getRawQuery()));
                send(ex, 200, "application/json; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && path.startsWith("/images/")) {
                File image = fileIn(new File(dir, "data/images"), path.substring("/images/".length()));
                if (image == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String submitComment(Map<String, String> params) {
        if (!"respond.submit_comment".equals(params.get("json"))) return error("Unknown request");
        JSONObject story = null;
        for (Object s : stories) {
            if (String.valueOf(((JSONObject) s).get("id")).equals(params.get("post_id"))) story = (JSONObject) s;
        }
        if (story == null) return error("Unknown post");
        String name = params.getOrDefault("name", "").trim();
        String email = params.getOrDefault("email", "").trim();
        String content = params.getOrDefault("content", "").trim();
        if (name.isEmpty() || email.isEmpty() || content.isEmpty()) return error("Name, email and comment are required");
        int parent;
        try {
            parent = Integer.parseInt(params.getOrDefault("parent", "0"));
        } catch (NumberFormatException e) {
            parent = 0;
        }
        JSONObject comment = new JSONObject();
        comment.put("id", ++lastCommentId);
        comment.put("name", name);
        comment.put("date", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()));
        comment.put("content", content);
        comment.put("parent", parent);
        ((JSONArray) story.get("comments")).add(comment);
        JSONObject reply = new JSONObject();
        reply.put("status", "ok");
        reply.put("comment_id", lastCommentId);
        return reply.toJSONString();
    }

    private static String error(String text) {
        JSONObject reply = new JSONObject();
        reply.put("status", "error");
        reply.put("error", text);
        return reply.toJSONString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                // malformed escape: skip the field
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- https: bucket listing, video files

    private void handleHttps(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod()) && !"HEAD".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if ("/".equals(path)) {
                send(ex, 200, "application/xml", listing().getBytes(StandardCharsets.UTF_8));
            } else {
                File video = fileIn(new File(dir, "data/videos"), path.substring(1));
                if (video == null) {
                    send(ex, 404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey"
                            + "</Code><Message>The specified key does not exist.</Message></Error>").getBytes(StandardCharsets.UTF_8));
                } else {
                    sendFile(ex, video);
                }
            }
        } finally {
            ex.close();
        }
    }

    private String listing() {
        File[] files = new File(dir, "data/videos").listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        if (files == null) files = new File[0];
        Arrays.sort(files);
        // Same text on every call while the files stay the same (the app treats any change as a new catalogue).
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>"
                + "<Name>media-store</Name><Prefix></Prefix><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
        for (File f : files) {
            xml.append("<Contents><Key>").append(f.getName()).append("</Key><Size>").append(f.length())
                    .append("</Size></Contents>");
        }
        return xml.append("</ListBucketResult>").toString();
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        long total = file.length();
        long start = 0;
        long end = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        // A Range header is honoured only as one plain "bytes=N-" or "bytes=N-M" span. A request
        // for several spans (any comma) is answered with the whole file and status 200, where
        // standard HTTP range handling may send a 206 multipart/byteranges reply.
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String[] parts = range.substring(6).trim().split("-", -1);
            try {
                long s = Long.parseLong(parts[0].trim());
                // For a suffix range such as "bytes=-500", parts becomes ["", "500"], so parsing
                // parts[0] throws and the whole file goes out with 200. Standard range handling
                // would send the last 500 bytes with 206.
                long e = parts.length > 1 && !parts[1].trim().isEmpty() ? Long.parseLong(parts[1].trim()) : total - 1;
                // When s is at or past total, this stub falls back to a 200 full-file reply, where
                // standard range handling answers 416 Range Not Satisfiable. For example,
                // "bytes=5000-" on a 4000-byte file gives all 4000 bytes.
                if (s < total && s <= e) { // a range at or past the end gets the whole file (200)
                    start = s;
                    end = Math.min(e, total - 1);
                }
            } catch (NumberFormatException e) {
                // suffix ranges and garbage: whole file
            }
        }
        boolean partial = start > 0 || end < total - 1;
        long length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : length);
        if (head) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = length;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The plain file called name directly inside folder, or null (no sub-paths). */
    private static File fileIn(File folder, String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        File file = new File(folder, name);
        return file.isFile() ? file : null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        ReplacementServer server = startShared();
        System.out.println("Replacement server on 127.0.0.1:" + server.httpPort + " (http) and :" + server.httpsPort
                + " (https), data in " + server.dir);
        Thread.currentThread().join();
    }
}
