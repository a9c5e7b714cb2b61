/*
 * Stand-in for the vendor's servers and the sign-in service's token endpoint that the app reaches:
 * - http://stat.vendor.example/api      form op=firmware.check (CubesManager.FIRMWARE_URL)
 * - https://stat.feedback.example/api/  form op=feedback.add (FeedbackPage.FEEDBACK_URL)
 * - http://api-host.example/api         JSON ops firmwares.getLatest, syslog.add, bbcradio.getList
 *                                        (HttpManager.post, RadioDetailAdvancedPage)
 * - http://<any of these>/firmware/<version>.bin   the firmware images the answers point to
 * - https://api.amazon.com/auth/O2/token   form grant_type=authorization_code (AlexaLoginFragment)
 * The host names reach this machine through the JVM's hosts file (stubs/hosts); the servers bind
 * 127.0.0.1 on the default ports 80 and 443. The TLS key is made with keytool on first start, in
 * the file javax.net.ssl.trustStore names, which the app's JVM then trusts.
 * Everything received is kept in the public lists below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServers {

    public static final String ADDRESS = "127.0.0.1";
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    public static final String FIRMWARE_HOST = "stat.vendor.example";
    public static final String TOKEN_HOST = "api.amazon.com";
    public static final String FEEDBACK_HOST = "stat.feedback.example";

    /** Form fields of each firmware.check request. */
    public final List<Map<String, String>> firmwareChecks = new CopyOnWriteArrayList<>();
    /** Each firmwares.getLatest request. */
    public final List<JSONObject> betaChecks = new CopyOnWriteArrayList<>();
    /** Form fields of each feedback.add request. */
    public final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<>();
    /** Form fields of each token request, and the answers given to the accepted ones. */
    public final List<Map<String, String>> tokenRequests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> issuedTokens = new CopyOnWriteArrayList<>();

    /** The radio catalogue: objects with title, url, id, lang ("en"/"cn"), area, featured. */
    public final List<JSONObject> radios = new CopyOnWriteArrayList<>();

    private final List<Firmware> firmwares = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer httpServer;
    private HttpsServer httpsServer;
    private ExecutorService executor;

    private static class Firmware {
        final String version;
        final boolean beta;
        final String notes;
        final byte[] image;

        Firmware(String version, boolean beta, String notes) {
            this.version = version;
            this.beta = beta;
            this.notes = notes;
            // The image the url serves; md5 answers are computed from these bytes.
            StringBuilder sb = new StringBuilder();
            while (sb.length() < 4096) {
                sb.append("stand-in cube firmware ").append(version).append(beta ? " beta" : "").append('\n');
            }
            this.image = sb.toString().getBytes(StandardCharsets.UTF_8);
        }

        String url() {
            return "http://" + FIRMWARE_HOST + "/firmware/" + version + ".bin";
        }

        String md5() {
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(image)) {
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public VendorServers() {
        addFirmware("1.2.3", false, "Better Wi-Fi reconnection.\nFixes alarm volume.");
        addFirmware("1.3.0", true, "Beta: faster start-up.\nNew EQ presets.");
        addRadio(1, "Radio One", "en", "", true);
        addRadio(2, "Radio Two", "en", "", true);
        addRadio(3, "World Service", "en", "", true);
        addRadio(4, "Radio Four Extra", "en", "", false);
        addRadio(5, "北京新闻广播", "cn", "北京", true);
        addRadio(6, "上海音乐广播", "cn", "上海", true);
        addRadio(7, "中国之声", "cn", "", false);
    }

    /**
     * Adds a firmware release; the newest stable one is what firmware.check offers, the newest
     * beta one what firmwares.getLatest offers. Notes starting with an "IMPORTANT" line mark an
     * important release.
     */
    public void addFirmware(String version, boolean beta, String releaseNotes) {
        firmwares.add(new Firmware(version, beta, releaseNotes));
    }

    private void addRadio(int id, String title, String lang, String area, boolean featured) {
        try {
            JSONObject radio = new JSONObject();
            radio.put("id", id);
            radio.put("title", title);
            radio.put("url", "http://radio-stream.example/live/" + id);
            radio.put("lang", lang);
            radio.put("area", area);
            radio.put("featured", featured);
            radios.add(radio);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void start() throws Exception {
        executor = Executors.newCachedThreadPool();

        httpServer = HttpServer.create(new InetSocketAddress(ADDRESS, HTTP_PORT), 0);
        httpServer.createContext("/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        httpServer.createContext("/firmware/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFirmwareImage(exchange);
            }
        });
        httpServer.setExecutor(executor);

        httpsServer = HttpsServer.create(new InetSocketAddress(ADDRESS, HTTPS_PORT), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        httpsServer.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        httpsServer.createContext("/auth/O2/token", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleToken(exchange);
            }
        });
        httpsServer.setExecutor(executor);

        httpServer.start();
        httpsServer.start();
    }

    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * The TLS key for api.amazon.com and stat.feedback.example, kept in the key store file the
     * JVM's trust store property names (made with keytool when missing), so the app trusts the
     * certificate it is served.
     */
    private static SSLContext tlsContext() throws Exception {
        File file = new File(System.getProperty("javax.net.ssl.trustStore", "target/standin/vendor-tls.p12"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        if (!file.exists()) {
            if (file.getAbsoluteFile().getParentFile() != null) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            Process p = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", TOKEN_HOST, "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + TOKEN_HOST,
                    "-ext", "SAN=dns:" + TOKEN_HOST + ",dns:" + FEEDBACK_HOST,
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(password))
                    .inheritIO().start();
            if (p.waitFor() != 0 || !file.exists()) {
                throw new IOException("keytool could not make " + file);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // The first TLS provider: under Robolectric that is Conscrypt, whose EC parameters the JDK's
        // own TLS engine cannot start with.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{}");
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if ((type != null && type.contains("json")) || body.trim().startsWith("{")) {
                handleJsonOp(exchange, new JSONObject(body));
            } else {
                handleFormOp(exchange, parseForm(body));
            }
        } catch (JSONException e) {
            reply(exchange, 400, "{}");
        }
    }

    private void handleFormOp(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String op = form.get("op");
        if ("firmware.check".equals(op)) {
            firmwareChecks.add(form);
            Firmware latest = latest("1".equals(form.get("include_beta")));
            JSONObject answer = new JSONObject();
            String version = form.get("version");
            if (latest != null && version != null && compareVersions(latest.version, version) > 0) {
                answer.put("release_notes", latest.notes);
                answer.put("url", latest.url());
                answer.put("md5", latest.md5());
            }
            reply(exchange, 200, answer.toString());
        } else if ("feedback.add".equals(op) && form.get("content") != null) {
            feedbacks.add(form);
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 400, "{}");
        }
    }

    private void handleJsonOp(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String op = request.optString("op");
        if ("firmwares.getLatest".equals(op)) {
            betaChecks.add(request);
            Firmware latest = latest("beta".equals(request.optString("type")));
            JSONObject answer = new JSONObject();
            if (latest != null) {
                answer.put("releaseNote", latest.notes);
                answer.put("url", latest.url());
                answer.put("md5", latest.md5());
                answer.put("version", latest.version);
            }
            reply(exchange, 200, answer.toString());
        } else if ("syslog.add".equals(op)) {
            reply(exchange, 200, "{}");
        } else if ("bbcradio.getList".equals(op)) {
            JSONArray array = new JSONArray();
            for (JSONObject radio : radios) {
                array.put(radio);
            }
            JSONObject answer = new JSONObject();
            answer.put("radios", array);
            reply(exchange, 200, answer.toString());
        } else {
            reply(exchange, 400, "{}");
        }
    }

    private void handleFirmwareImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/firmware/".length());
        for (Firmware fw : firmwares) {
            if (name.equals(fw.version + ".bin")) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, fw.image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(fw.image);
                }
                return;
            }
        }
        reply(exchange, 404, "{}");
    }

    private void handleToken(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{}");
                return;
            }
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            tokenRequests.add(form);
            JSONObject answer = new JSONObject();
            if (!"authorization_code".equals(form.get("grant_type"))) {
                answer.put("error", "unsupported_grant_type");
                reply(exchange, 400, answer.toString());
                return;
            }
            // Only presence is checked here: any non-empty code, redirect URI, client id and
            // verifier get fresh tokens in this stub, unlike an OAuth 2 token endpoint such as the
            // real one, which refuses a code it did not issue or one already used, answering with
            // the error invalid_grant.
            for (String key : new String[] {"code", "redirect_uri", "client_id", "code_verifier"}) {
                String value = form.get(key);
                if (value == null || value.isEmpty()) {
                    answer.put("error", "invalid_request");
                    answer.put("error_description", "missing " + key);
                    reply(exchange, 400, answer.toString());
                    return;
                }
            }
            answer.put("access_token", "Atza|" + randomToken());
            answer.put("expires_in", 3600);
            answer.put("refresh_token", "Atzr|" + randomToken());
            answer.put("token_type", "bearer");
            issuedTokens.add(answer);
            reply(exchange, 200, answer.toString());
        } catch (JSONException e) {
            reply(exchange, 500, "{}");
        }
    }

    private Firmware latest(boolean beta) {
        Firmware latest = null;
        for (Firmware fw : firmwares) {
            if (fw.beta == beta && (latest == null || compareVersions(fw.version, latest.version) > 0)) {
                latest = fw;
            }
        }
        return latest;
    }

    /** Compares dotted versions number by number: "1.10.0" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\D+");
        String[] pb = b.split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long nb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    private String randomToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the servers until the process ends. */
    public static void main(String[] args) throws Exception {
        final VendorServers servers = new VendorServers();
        servers.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                servers.stop();
            }
        }));
        System.out.println("Vendor servers on " + ADDRESS + ":" + HTTP_PORT + " (http) and :" + HTTPS_PORT + " (https)");
        Thread.currentThread().join();
    }
}
