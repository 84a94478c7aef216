// Stand-in (stubs/): the app's content server; see the class comment.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's content server (NetworkContext.CONNECT_IP and the http://203.0.113.10/
 * content URLs), on 127.0.0.1 only, serving from stubs/data/ (system property cdg.stub.dir moves
 * the stubs folder).
 *
 * HTTPS POST /InnerApi.do (certificate for 127.0.0.1 in stubs/server.p12, trusted by
 * res/raw/sslkey), form field MSG_TYPE:
 *   101 dbInfo list from data/api/db/TYPE_xxxxxx.db files ("xx.xx.xx" version, byte size),
 *   201 raw bytes of data/api/db/DB_FILENAME,
 *   301 Noti list from data/api/notices.json (a JSON array of {seq,title,content}),
 *   401 LineInfo: a plain two-leg line from START_POINT to END_POINT (no routing engine).
 * HTTP GET of any path (also proxy-style absolute URIs): the file under data/, or 404.
 *
 * start() binds both on ephemeral ports and points the app at them: system property
 * cdg.api.url (read by NetworkContext.CONNECT_IP) and the JVM's http.proxyHost/http.proxyPort
 * (the content URLs). A later start() in the same JVM binds the same ports again, since
 * CONNECT_IP is read once.
 */
public final class ContentServer {

    public static final String API_URL_PROPERTY = "cdg.api.url";
    private static final String KEYSTORE_PASSWORD = "changeit";

    // kept in the JVM's system properties, so that every copy of this class (one per Robolectric
    // sandbox class loader) sees the same running servers
    private static final String API_SERVER = "cdg.stub.api.server";
    private static final String FILE_SERVER = "cdg.stub.file.server";

    private ContentServer() {
    }

    public static File dir() {
        return new File(System.getProperty("cdg.stub.dir", "stubs"));
    }

    /** The served folder: system property cdg.stub.data, default stubs/data (read per request). */
    public static File dataDir() {
        return new File(System.getProperty("cdg.stub.data", new File(dir(), "data").getPath()));
    }

    public static synchronized void start() throws Exception {
        if (System.getProperties().get(API_SERVER) != null) return;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        int apiPort = 0, filePort = 0;
        String url = System.getProperty(API_URL_PROPERTY);
        if (url != null && "127.0.0.1".equals(System.getProperty("http.proxyHost"))) {
            apiPort = URI.create(url).getPort();
            filePort = Integer.parseInt(System.getProperty("http.proxyPort"));
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir(), "server.p12"))) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer a = HttpsServer.create(new InetSocketAddress(lo, apiPort), 0);
        a.setHttpsConfigurator(new HttpsConfigurator(ssl));
        a.createContext("/InnerApi.do", ContentServer::handleApi);
        HttpServer f;
        try {
            f = HttpServer.create(new InetSocketAddress(lo, filePort), 0);
        } catch (IOException e) {
            a.stop(0);
            throw e;
        }
        f.createContext("/", ContentServer::handleFile);
        a.start();
        f.start();
        System.getProperties().put(API_SERVER, a);
        System.getProperties().put(FILE_SERVER, f);

        System.setProperty(API_URL_PROPERTY, "https://127.0.0.1:" + a.getAddress().getPort() + "/InnerApi.do");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(f.getAddress().getPort()));
    }

    public static synchronized void stop() {
        Object a = System.getProperties().remove(API_SERVER);
        Object f = System.getProperties().remove(FILE_SERVER);
        if (a != null) ((HttpServer) a).stop(0);
        if (f != null) ((HttpServer) f).stop(0);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("API   " + System.getProperty(API_URL_PROPERTY));
        System.out.println("FILES http proxy 127.0.0.1:" + System.getProperty("http.proxyPort") + " serving " + dataDir().getAbsolutePath());
    }

    // ---- HTTPS /InnerApi.do ----

    private static void handleApi(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            String msg = form.getOrDefault("MSG_TYPE", "");
            File dbDir = new File(dataDir(), "api/db");
            switch (msg) {
                case "101": {
                    StringBuilder list = new StringBuilder();
                    File[] dbs = dbDir.listFiles((d, n) -> n.matches("[A-Z]{4}.*\\d{6}\\.db"));
                    if (dbs == null) dbs = new File[0];
                    Arrays.sort(dbs);
                    for (File db : dbs) {
                        String n = db.getName();
                        String v = n.substring(n.length() - 9, n.length() - 3);
                        if (list.length() > 0) list.append(',');
                        list.append("{\"dbType\":\"").append(n, 0, 4).append("\",\"dbName\":\"").append(n)
                            .append("\",\"dbVersion\":\"").append(v, 0, 2).append('.').append(v, 2, 4).append('.').append(v, 4, 6)
                            .append("\",\"dbFileSize\":\"").append(db.length()).append("\"}");
                    }
                    json(ex, msg, "{\"dbInfo\":[" + list + "]}");
                    break;
                }
                case "201": {
                    String name = form.getOrDefault("DB_FILENAME", "");
                    File db = new File(dbDir, name);
                    if (name.isEmpty() || name.contains("/") || !db.isFile()) send(ex, 404, "text/plain", new byte[0]);
                    else send(ex, 200, "application/octet-stream", Files.readAllBytes(db.toPath()));
                    break;
                }
                case "301": {
                    File noti = new File(dataDir(), "api/notices.json");
                    String arr = noti.isFile() ? new String(Files.readAllBytes(noti.toPath()), StandardCharsets.UTF_8).trim() : "[]";
                    json(ex, msg, "{\"Noti\":" + arr + "}");
                    break;
                }
                case "401": {
                    String[] s = form.getOrDefault("START_POINT", "").split(",");
                    String[] e = form.getOrDefault("END_POINT", "").split(",");
                    if (s.length != 2 || e.length != 2) {
                        json(ex, msg, "{\"LineInfo\":[]}", "1");
                        break;
                    }
                    double sLon = Double.parseDouble(s[0]), sLat = Double.parseDouble(s[1]);
                    double eLon = Double.parseDouble(e[0]), eLat = Double.parseDouble(e[1]);
                    // lat,lon pairs: start, the corner at the start's latitude, end
                    String lines = sLat + "," + sLon + "," + sLat + "," + eLon + "," + eLat + "," + eLon;
                    json(ex, msg, "{\"LineInfo\":[{\"lines\":\"" + lines + "\"}]}");
                    break;
                }
                default:
                    json(ex, msg, "{}", "1");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange ex, String msg, String body) throws IOException {
        json(ex, msg, body, "0");
    }

    private static void json(HttpExchange ex, String msg, String body, String code) throws IOException {
        String text = "{\"header\":{\"msgType\":\"" + msg.replaceAll("[^0-9]", "") + "\",\"resultCode\":\"" + code + "\"},\"body\":" + body + "}";
        send(ex, 200, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            // fixed fields come first; a repeated key keeps the first value, as the code's own note says
            form.putIfAbsent(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                             URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    // ---- HTTP content files ----

    private static void handleFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File root = dataDir().getCanonicalFile();
        File f = new File(root, path == null ? "" : path).getCanonicalFile();
        boolean ok = f.isFile() && f.getPath().startsWith(root.getPath() + File.separator)
                && ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()));
        if (!ok) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
