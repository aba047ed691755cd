// Local stand-in for the school's cloud platform that the weilesson app talks to (lesson link page,
// address test, image key lookup, lesson upload).
// Run: java stubs/host/com/ch/weilesson/host/CloudPlatform.java PORT FOLDER
package com.ch.weilesson.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudPlatform {
    static final String UPLOAD_PATH = "/service/com.ch.exam.courseware.CourseWareService";
    static final String KEY_PATH = "/wx/haoLearn/getImageKey2.jspx";
    static final Set<String> PATHS = Set.of("/", "/bg", "/login/login.jsp", KEY_PATH, UPLOAD_PATH);
    static final String PNG_PREFIX = "data:image/png;base64,";

    private final HttpServer server;
    private final File folder;

    private CloudPlatform(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    public static CloudPlatform start(int port, File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CloudPlatform platform = new CloudPlatform(server, folder);
        server.createContext("/", platform::handle);
        server.start();
        return platform;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java CloudPlatform.java PORT FOLDER");
            System.exit(2);
        }
        CloudPlatform platform = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(platform.base());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String wanted = path.equals(KEY_PATH) || path.equals(UPLOAD_PATH) ? "POST" : "GET";
            if (!PATHS.contains(path)) reply(ex, 404, "text/plain", "not found");
            else if (!ex.getRequestMethod().equals(wanted)) reply(ex, 405, "text/plain", "method not allowed");
            else switch (path) {
                case "/" -> index(ex);
                case "/bg" -> reply(ex, 200, "text/html; charset=utf-8",
                        "<html><body><h1>Background</h1><p>Draw your lesson here.</p></body></html>");
                case "/login/login.jsp" -> reply(ex, 200, "text/html; charset=utf-8", "<html><body>login</body></html>");
                case KEY_PATH -> imageKey(ex);
                default -> upload(ex);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", "error: " + e);
        } finally {
            ex.close();
        }
    }

    private String baseFor(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? base() : "http://" + host.trim() + "/";
    }

    private int lessonsKept() {
        File[] files = folder.listFiles((d, n) -> n.endsWith(".epa"));
        return files == null ? 0 : files.length;
    }

    private void index(HttpExchange ex) throws IOException {
        int kept = lessonsKept();
        String b = baseFor(ex), title = "lesson" + (kept + 1);
        String json = "{\"bg_url\": \"" + esc(b + "bg") + "\", \"post_url\": \"" + esc(b + UPLOAD_PATH.substring(1)
                + "?_cmd=uploadScreenCapture") + "\", \"title\": \"" + esc(title) + "\"}";
        String link = "edupaint://" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        reply(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Lessons</h1><p>"
                + kept + " kept</p><a href=\"" + link + "\">Record " + title + "</a></body></html>");
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void imageKey(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        byte[] picture = null;
        for (String field : body.split("&")) {
            if (!field.startsWith("data=")) continue;
            String value = URLDecoder.decode(field.substring(5), StandardCharsets.ISO_8859_1);
            if (!value.startsWith(PNG_PREFIX)) break;
            try {
                picture = Base64.getMimeDecoder().decode(value.substring(PNG_PREFIX.length()));
            } catch (IllegalArgumentException e) {
                picture = null;
            }
            break;
        }
        if (picture == null || picture.length == 0) {
            reply(ex, 400, "text/plain", "no picture data");
            return;
        }
        String key = keyOf(picture);
        int similarity = new File(folder, key + ".epa").isFile() ? 100 : 0;
        reply(ex, 200, "text/plain; charset=utf-8", "\"{maxSimilarity=" + similarity + ", uniqueKey=" + key + "}\"");
    }

    static String keyOf(byte[] picture) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(picture)).substring(0, 16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery(), key = null, cmd = null;
        for (String p : query == null ? new String[0] : query.split("&")) {
            int eq = p.indexOf('=');
            if (eq < 0) continue;
            String name = p.substring(0, eq), value = URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8);
            if (name.equals("uniqueKey")) key = value.trim();
            if (name.equals("_cmd")) cmd = value;
        }
        if (!"uploadScreenCapture".equals(cmd)) {
            reply(ex, 404, "text/plain", "unknown command");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!bm.find()) {
            reply(ex, 400, "text/plain", "not multipart");
            return;
        }
        // Latin-1 keeps one char per byte, so indexes in the string are byte offsets.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delim = "--" + bm.group(1);
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\""), fileField = Pattern.compile("name=\"file\"");
        int at = body.indexOf(delim);
        while (at >= 0) {
            int headStart = body.indexOf("\r\n", at) + 2, headEnd = body.indexOf("\r\n\r\n", headStart);
            int next = headEnd < 0 ? -1 : body.indexOf("\r\n" + delim, headEnd + 4);
            if (headStart < 2 || next < 0) break;
            String head = body.substring(headStart, headEnd);
            if (fileField.matcher(head).find()) {
                if (key == null || key.isEmpty()) {
                    Matcher fm = fileName.matcher(head);
                    key = fm.find() ? new File(fm.group(1).replace('\\', '/')).getName().replaceFirst("\\.epa$", "") : "";
                }
                key = key.replaceAll("[^A-Za-z0-9._-]", "_");
                if (key.isEmpty() || key.startsWith(".")) key = "_" + key;
                byte[] content = body.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                Files.write(new File(folder, key + ".epa").toPath(), content);
                reply(ex, 200, "text/plain; charset=utf-8", "uploaded " + key + " (" + content.length + " bytes)");
                return;
            }
            at = next + 2;
        }
        reply(ex, 400, "text/plain", "no file part");
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
