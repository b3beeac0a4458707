// Stand-in for the app's backend: a small HTTP server (JDK com.sun.net.httpserver) answering the
// app's `api` requests from Backend's data, and serving the pages and images the app loads from
// WebService.domain_path. Tests start it in-process (start(0)); the README's start command runs main.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {
    private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    private static final Set<String> RESULT_PAGES = Set.of("hyperpay-success.php", "transaction-failed.php",
            "invalid-initialize-id.php", "invalid-booking-id.php", "missing-customer-id.php", "missing-booking-id.php");
    private static final int[] COLORS = {0x1E88E5, 0x43A047, 0xE53935, 0xFB8C00, 0x8E24AA, 0x00897B, 0x6D4C41, 0x546E7A};

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Backend data;
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    private BackendServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        data = new Backend(readSeed(), url());
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Test-only: the billing stand-in answers every payment unpaid until a test marks that booking paid. */
    public static void setPaid(String bookingId) {
        PAID.add(bookingId);
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + s.url());
        Thread.currentThread().join();
    }

    // Maven runs in the project root, where the seed sits in this test source root; else the classpath.
    private static JSONObject readSeed() throws Exception {
        File file = new File("stubs/server/backend/seed.json");
        try (InputStream in = file.exists() ? new FileInputStream(file) : BackendServer.class.getResourceAsStream("seed.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/api")) {
                Map<String, byte[]> parts = multipart(ex);
                byte[] json = parts.remove("json");
                JSONObject reply = data.handle(new JSONObject(new String(json, StandardCharsets.UTF_8)),
                        parts.isEmpty() ? null : parts.values().iterator().next());
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/")) {
                byte[] upload = data.upload(path.substring(1));
                send(ex, 200, upload != null ? "image/jpeg" : "image/png", upload != null ? upload : placeholder(path));
            } else if (path.startsWith("/static_pages/") && name.endsWith(".html")) {
                // <language_id>-<name>.html
                String page = name.substring(name.indexOf('-') + 1, name.length() - 5);
                html(ex, title(page), "", "");
            } else if (path.equals("/pay-with-hyperpay.php")) {
                String target = url() + data.pay(query.get("booking_id"), query.get("customer_id"), PAID)
                        + "?booking_id=" + query.getOrDefault("booking_id", "");
                html(ex, "Online payment", "<meta http-equiv=\"refresh\" content=\"0; url=" + target + "\">",
                        "<p><a href=\"" + target + "\">Continue</a></p>");
            } else if (RESULT_PAGES.contains(name) && path.equals("/" + name)) {
                html(ex, title(name.substring(0, name.length() - 4)), "", "");
            } else if (path.equals("/customer-blanace-history.php")) {
                html(ex, "Wallet", "", data.walletPage(query.get("uid")));
            } else if (path.endsWith("/business-form")) {
                if (ex.getRequestMethod().equals("POST")) {
                    html(ex, "Business account", "", "<p>Thank you, we will contact you soon.</p>");
                } else {
                    html(ex, "Business account", "", "<form method=\"post\"><input name=\"company_name\" placeholder=\"Company name\">"
                            + "<input name=\"contact_number\" placeholder=\"Phone\"><input name=\"email\" placeholder=\"Email\">"
                            + "<button type=\"submit\">Send</button></form>");
                }
            } else if (path.startsWith("/listing/") && data.listingTitle(name) != null) {
                html(ex, data.listingTitle(name), "", "");
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8",
                    "{\"response\":\"failure\",\"message\":\"invalid_request\",\"data\":{}}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void html(HttpExchange ex, String title, String head, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title>" + head + "</head><body><h1>"
                + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // "terms-and-conditions" -> "Terms And Conditions"
    private static String title(String name) {
        StringBuilder s = new StringBuilder();
        for (String word : name.split("[-_]")) {
            if (!word.isEmpty()) {
                s.append(s.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return s.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The parts of a multipart/form-data body, by field name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!m.find()) {
            throw new IOException("not multipart");
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern field = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = field.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A solid-colour PNG, its colour picked from the path; car photos are wide, the rest square. */
    private byte[] placeholder(String path) {
        return pngs.computeIfAbsent(path, p -> {
            try {
                boolean car = p.startsWith("/images/cars/");
                return png(car ? 320 : 96, car ? 200 : 96, COLORS[Math.floorMod(p.hashCode(), COLORS.length)]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        d.writeInt(content.length);
        d.write(name);
        d.write(content);
        d.writeInt((int) crc.getValue());
    }
}
