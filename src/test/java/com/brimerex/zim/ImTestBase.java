/*
 * Shared setup for the integration tests: the first test class to run copies conf/ into
 * target/test-home with ports 6060 and 6560 replaced by 16060 and 16560, starts the Redkale
 * application in a child JVM on the test class path, waits for its start line in the log, then
 * opens a MariaDB connection and its own bus and Redis clients on localhost. These statics are
 * shared by later test classes in the same JVM, and before each test a new appinfo row with a
 * random appid and secret s1 gives that test its own platform. Helpers post beans to /im_account,
 * run SQL and drive /im_chat through a WebSocket client.
 */
package com.brimerex.zim;

import com.brimerex.base.RedissionCacheSourcex;
import com.brimerex.base.util.Kv;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.tccn.zhub.ZHubClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.redkale.convert.json.JsonConvert;
import org.redkale.convert.json.JsonObject;
import org.redkale.util.AnyValue;
import org.redkale.util.Utility;

/**
 * Starts the service once, from a copy of conf/ on other ports, against MariaDB and Redis; each test gets its own platform.
 */
abstract class ImTestBase {

    static final int PORT = 16060;
    static final HttpClient http = HttpClient.newHttpClient();
    static Process app;
    static Connection db;
    static ZHubClient zhub;
    static RedissionCacheSourcex redis;

    protected String appid;

    @BeforeAll
    static void startApp() throws Exception {
        // The statics outlive a test class, so only the first BeforeAll starts the service.
        if (app != null) return;
        Path home = Path.of("target/test-home").toAbsolutePath();
        Files.createDirectories(home.resolve("conf"));
        try (var files = Files.list(Path.of("conf"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Only the quoted values "6060" and "6560" are replaced, and each file is read and
                // written as UTF-8 text.
                Files.writeString(home.resolve("conf").resolve(f.getFileName()), Files.readString(f).replace("\"6060\"", "\"" + PORT + "\"").replace("\"6560\"", "\"16560\""));
            }
        }
        // Under Surefire the test class path is in surefire.test.class.path; otherwise the JVM's
        // own class path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        app = new ProcessBuilder("java", "-DAPP_HOME=" + home, "-cp", cp, "org.redkale.boot.Application")
                .redirectErrorStream(true).redirectOutput(home.resolve("app.log").toFile()).start();
        // The hook stops the child when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(app::destroy));
        // Polls every 500 ms, about 60 s in all (121 tries), and fails early if the child has
        // exited.
        for (int i = 0; !Files.readString(home.resolve("app.log")).contains("Redkale started"); i++) {
            if (i > 120 || !app.isAlive()) throw new IllegalStateException("service did not start, see " + home.resolve("app.log"));
            Thread.sleep(500);
        }
        db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/z_im", "root", "");
        // Both clients read the same config shape the services get: properties.address.
        AnyValue conf = AnyValue.create().addValue("properties", AnyValue.create().addValue("address", "redis://127.0.0.1:6379"));
        zhub = new ZHubClient();
        zhub.init(conf);
        redis = new RedissionCacheSourcex();
        redis.init(conf);
    }

    @BeforeEach
    void platform() throws Exception {
        // "t" plus 12 uuid characters keeps appids apart, so rows left by earlier tests do not
        // change the counts.
        appid = "t" + Utility.uuid().substring(0, 12);
        sql("INSERT INTO appinfo (appid, appname, appsecret, status) VALUES (?, ?, ?, 10)", appid, "test", "s1");
    }

    static Object sql(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            // execute gives false for updates, whose count is returned; for a query only the first
            // column of the first row comes back, or null when there is no row.
            if (!ps.execute()) return ps.getUpdateCount();
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    static JsonObject post(String path, Object bean) throws Exception {
        // The bean travels as JSON in a URL-encoded form field named bean.
        String body = "bean=" + URLEncoder.encode(JsonConvert.root().convertTo(bean), StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + "/im_account/" + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JsonObject.convertFrom(http.send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    Kv account(String guserid) {
        return Kv.of("appid", appid).set("appsecret", "s1").set("guserid", guserid);
    }

    String token(String guserid) throws Exception {
        // Also renews the token when the user already exists.
        return post("register", account(guserid)).getJsonObject("result").getString("token");
    }

    int userid(String guserid) throws Exception {
        // A missing user gives null, and unboxing it throws NullPointerException.
        return (Integer) sql("SELECT userid FROM imuser WHERE appid = ? AND guserid = ?", appid, guserid);
    }

    static Kv channel(String token, String value) {
        return Kv.of("imtoken", token).set("channeltype", "room").set("channelvalue", value);
    }

    // a WebSocket client of /im_chat that keeps what it receives
    static class Client implements WebSocket.Listener {
        final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
        /**
         * Partial frames pile up until last is true; only then is the text parsed as one JSON
         * message.
         */
        final StringBuilder text = new StringBuilder();
        WebSocket ws;

        static Client connect(String token) throws Exception {
            Client c = new Client();
            c.ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + PORT + "/im_chat?imtoken=" + token), c).join();
            Thread.sleep(1000); // connected, subscribed and pulled
            return c;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                received.add(JsonObject.convertFrom(text.toString()));
                text.setLength(0);
            }
            // The default onOpen requests one message; without asking again here nothing after the
            // first would arrive.
            ws.request(1);
            return null;
        }

        void send(String name, String content, Kv extmap) {
            // The envelope is {name: {bean: {content}, extmap}}, with extmap carrying the mck and
            // the receiver.
            ws.sendText(JsonConvert.root().convertTo(Kv.of(name, Kv.of("bean", Kv.of("content", content)).set("extmap", extmap))), true).join();
        }

        JsonObject next() throws InterruptedException {
            // Gives null after 5 s without a message, so the assertion fails instead of hanging.
            return received.poll(5, TimeUnit.SECONDS);
        }

        JsonObject none() throws InterruptedException {
            // The shorter wait serves checks that nothing more arrives.
            return received.poll(1, TimeUnit.SECONDS);
        }

        void close() throws Exception {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
            // Gives the service time to handle the close, e.g. to clear the online bit.
            Thread.sleep(500);
        }
    }
}
