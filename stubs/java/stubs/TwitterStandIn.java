// Stand-in (stubs/): Twitter's web service for twitter4j; see the class comment.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for Twitter's web service (api.twitter.com) as twitter4j 4.0.7 calls it, on 127.0.0.1
 * on an ephemeral port:
 *   POST /oauth/request_token   a request token for the one application it knows,
 *   GET  /oauth/authorize       the authorisation page for a request token: the user counts as
 *                               signed in and approving, so it shows the PIN at once, as
 *                               &lt;div id="oauth_pin"&gt;...&lt;code&gt;PIN&lt;/code&gt;&lt;/div&gt;,
 *   POST /oauth/access_token    the access token for a request token and its PIN (oauth_verifier),
 *   POST /1.1/statuses/update.json, /1.1/statuses/update_with_media.json (multipart, "media[]"):
 *                               a status of at most 140 characters from an access token holder.
 * Every call must carry a valid OAuth 1.0a HMAC-SHA1 signature of the known consumer key/secret
 * (and the token's secret); otherwise 401.
 *
 * start() points twitter4j at itself through twitter4j's own configuration, the twitter4j.*
 * system properties (URLs, consumer key and secret, and no HTTP proxy). Posts received are kept
 * in posts() and also written to dir() as twitter_N.txt (text, UTF-8) and twitter_N.jpg (media).
 */
public final class TwitterStandIn {

    /** One status received: its text and the media bytes (null without media). */
    public static final class Post {
        public final String text;
        public final byte[] media;

        Post(String text, byte[] media) {
            this.text = text;
            this.media = media;
        }
    }

    private static TwitterStandIn running;

    private final HttpServer server;
    /**
     * Only the consumer key and secret made here are accepted, and they are new on each start. The
     * real service accepts the keys of any registered application.
     */
    private final String consumerKey = token();
    private final String consumerSecret = token();
    private final Map<String, String> requestTokens = new HashMap<String, String>();
    private final Map<String, String> pins = new HashMap<String, String>();
    /**
     * Access tokens live only in memory, so they are lost on stop() or when the JVM ends.
     * Twitter's access tokens stay valid until the user revokes them.
     */
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

    private TwitterStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                reply(ex, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
    }

    /** Starts the stand-in (once; a second call returns the running one) and configures twitter4j. */
    public static synchronized TwitterStandIn start() throws IOException {
        if (running != null) return running;
        running = new TwitterStandIn();
        String base = "http://127.0.0.1:" + running.server.getAddress().getPort() + "/";
        System.setProperty("twitter4j.oauth.consumerKey", running.consumerKey);
        System.setProperty("twitter4j.oauth.consumerSecret", running.consumerSecret);
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        // handle() has no branch for oauth/authenticate, so a request there ends in the 401 reply,
        // since it carries no known token. The real service serves a sign-in page at that address.
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.uploadBaseURL", base + "1.1/");
        // other stand-ins may set the JVM's http.proxyHost; twitter4j would use it even for 127.0.0.1
        System.setProperty("twitter4j.http.proxyHost", "");
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running = null;
    }

    public static File dir() {
        return new File(System.getProperty("stubs.sns.dir", System.getProperty("java.io.tmpdir") + "/sns-stand-in"));
    }

    public List<Post> posts() {
        return posts;
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (path.equals("/oauth/authorize")) {
            String pin = pins.get(query.get("oauth_token"));
            if (pin == null) {
                reply(ex, 404, "text/html", "<html><body>Unknown request token</body></html>");
                return;
            }
            reply(ex, 200, "text/html", "<html><body><p>You have authorised the application.</p>"
                    + "<div id=\"oauth_pin\"><p>Enter this PIN in the application:</p><code>" + pin + "</code></div>"
                    + "</body></html>");
            return;
        }
        Map<String, String> oauth = oauthHeader(ex.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> params = new HashMap<String, String>(query);
        if (type.startsWith("application/x-www-form-urlencoded"))
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        String token = oauth.get("oauth_token");
        String tokenSecret = "";
        if (path.equals("/oauth/access_token")) tokenSecret = requestTokens.get(token);
        else if (!path.equals("/oauth/request_token")) tokenSecret = accessTokens.get(token);
        // oauth_timestamp and oauth_nonce go into the signature but are never checked, so a
        // repeated request passes. Twitter rejects a request whose timestamp is far from its own
        // clock.
        if (tokenSecret == null || !consumerKey.equals(oauth.get("oauth_consumer_key"))
                || !signature(ex.getRequestMethod(), path, params, oauth, tokenSecret).equals(oauth.get("oauth_signature"))) {
            reply(ex, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
            return;
        }
        if (path.equals("/oauth/request_token")) {
            String t = token(), s = token();
            requestTokens.put(t, s);
            pins.put(t, String.valueOf(1000000 + new SecureRandom().nextInt(9000000)));
            reply(ex, 200, "text/plain", "oauth_token=" + t + "&oauth_token_secret=" + s + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/access_token")) {
            String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
            if (!pins.get(token).equals(verifier)) {
                reply(ex, 401, "text/plain", "Invalid oauth_verifier parameter");
                return;
            }
            requestTokens.remove(token);
            pins.remove(token);
            String t = "1-" + token(), s = token();
            accessTokens.put(t, s);
            // Every access token is issued to the same user, id 1 with screen name standin. On
            // Twitter, each access token belongs to the account that signed in.
            reply(ex, 200, "text/plain", "oauth_token=" + t + "&oauth_token_secret=" + s + "&user_id=1&screen_name=standin");
        } else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
            byte[] media = null;
            if (type.startsWith("multipart/form-data")) {
                Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
                params.put("status", new String(parts.get("status"), StandardCharsets.UTF_8));
                media = parts.get("media[]");
            }
            String text = params.get("status");
            // Each code point counts as one character here. Twitter counts every link at a fixed
            // length, whatever its real length.
            if (text == null || text.codePointCount(0, text.length()) > 140) {
                reply(ex, 403, "application/json", "{\"errors\":[{\"code\":186,\"message\":\"Status is over 140 characters.\"}]}");
                return;
            }
            // A status with the same text as an earlier one is accepted and recorded again.
            // Twitter refuses a status identical to a recent one from the same account.
            record(text, media);
            // The status id is the number of posts received in this run, so it starts again at 1
            // after each restart. Twitter's ids are unique across the whole service.
            reply(ex, 200, "application/json", "{\"id\":" + posts.size() + ",\"id_str\":\"" + posts.size()
                    + "\",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                    + "\",\"user\":{\"id\":1,\"screen_name\":\"standin\",\"name\":\"standin\"}}");
        } else {
            reply(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
        }
    }

    private void record(String text, byte[] media) throws IOException {
        posts.add(new Post(text, media));
        File dir = dir();
        dir.mkdirs();
        String name = "twitter_" + System.currentTimeMillis() + "_" + posts.size();
        Files.write(new File(dir, name + ".txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (media != null) Files.write(new File(dir, name + ".jpg").toPath(), media);
    }

    /** OAuth 1.0a HMAC-SHA1 signature over method, URL and all parameters but oauth_signature. */
    private String signature(String method, String path, Map<String, String> params, Map<String, String> oauth, String tokenSecret) throws Exception {
        TreeMap<String, String> all = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : params.entrySet()) all.put(enc(e.getKey()), enc(e.getValue()));
        for (Map.Entry<String, String> e : oauth.entrySet())
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) all.put(enc(e.getKey()), enc(e.getValue()));
        StringBuilder norm = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) norm.append(norm.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        String base = method + "&" + enc("http://127.0.0.1:" + server.getAddress().getPort() + path) + "&" + enc(norm.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
    }

    private static Map<String, String> oauthHeader(String header) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (header == null || !header.startsWith("OAuth ")) return map;
        for (String pair : header.substring(6).split(",")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2) map.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
        }
        return map;
    }

    private static Map<String, String> form(String s) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    /** The named parts of a multipart/form-data body (bytes kept as they are). */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String sep = "--" + boundary;
        for (String part : all.split(java.util.regex.Pattern.quote(sep))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String data = part.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            parts.put(key, data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String token() {
        byte[] b = new byte[18];
        new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
