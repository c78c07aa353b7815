// Stand-in for the servers the app talks to, which cannot be had here: one small HTTP server on
// this machine (127.0.0.1) answering as
//  - the unified backend:      POST <unifiedBase>unified.php, and its content at <unifiedBase>content/...
//  - the location-sharing API: POST <sharingUri> (the same unified.php endpoint),
//  - the GitLab issues API:    <gitLabBase>projects/<id>/issues[/<iid>] and /uploads,
//  - the cps positioning API:  POST <cpsBase>login,getWifiData.jsonu,
// serving the sample guides from the data folder (stubs/server/data, or -Dstandin.data=<dir>).
// Start it with StandInServer.start() (tests, the start command) or its main method.
package com.dratetro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer implements AutoCloseable {

    private final HttpServer server;
    private final ExecutorService executor;
    private final GuideStore store;
    private final UnifiedBackend backend;
    private final GitLabApi gitLab;
    private final CpsApi cps;

    private StandInServer(int port, File dataDir, long longPollMillis) throws IOException {
        store = new GuideStore(dataDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend = new UnifiedBackend(store, base() + "api/content/", longPollMillis);
        gitLab = new GitLabApi(Json.list(store.config.get("gitlabTokens")), gitLabBase());
        cps = new CpsApi(store, backend);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts on an ephemeral port with the data folder of -Dstandin.data (default stubs/server/data). */
    public static StandInServer start() throws IOException {
        return start(Integer.getInteger("standin.port", 0));
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, new File(System.getProperty("standin.data", "stubs/server/data")),
                1000L * Integer.getInteger("standin.longPollSeconds", 25));
    }

    public static StandInServer start(int port, File dataDir, long longPollMillis) throws IOException {
        return new StandInServer(port, dataDir, longPollMillis);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Base URL of the unified backend, for Configuration's API URI (Retrofit posts to unified.php below it). */
    public String unifiedBase() {
        return base() + "api/";
    }

    /** Full endpoint of the location-sharing API (ClientConfiguration.apiUri). */
    public String sharingUri() {
        return unifiedBase() + "unified.php";
    }

    /** Base of the GitLab API v4, in place of https://git.example/api/v4/. */
    public String gitLabBase() {
        return base() + "gitlab/api/v4/";
    }

    /** Base of the cps positioning API, in place of https://api.lumora.example/v1/. */
    public String cpsBase() {
        return base() + "cps/v1/";
    }

    /** The API key, user and password that the sample data accepts, and the GitLab token. */
    public String apiKey() {
        return (String) Json.list(store.config.get("apiKeys")).get(0);
    }

    public String apiUser() {
        return Json.object(store.config.get("apiUsers")).keySet().iterator().next();
    }

    public String apiPassword() {
        return (String) Json.object(store.config.get("apiUsers")).get(apiUser());
    }

    public String gitLabToken() {
        return (String) Json.list(store.config.get("gitlabTokens")).get(0);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        UnifiedBackend.Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            byte[] body = in.readAllBytes();
            if (path.equals("/api/unified.php") && method.equals("POST")) {
                reply = backend.handle(new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/content/") && (method.equals("GET") || method.equals("HEAD"))) {
                reply = content(path.substring("/api/content/".length()));
            } else if (path.startsWith("/gitlab/api/v4/")) {
                reply = gitLab.handle(method, path.substring("/gitlab/api/v4".length()), exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN"), exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.startsWith("/cps/v1/") && method.equals("POST")) {
                reply = cps.handle(path.substring("/cps/v1/".length()).replaceAll("\\.jsonu?$", ""), new String(body, StandardCharsets.UTF_8));
            } else {
                reply = UnifiedBackend.Reply.json(404, UnifiedBackend.error(404, "No such endpoint: " + method + " " + path));
            }
        } catch (RuntimeException e) {
            reply = UnifiedBackend.Reply.json(500, UnifiedBackend.error(500, String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(reply.body);
        }
    }

    private UnifiedBackend.Reply content(String path) {
        File root = new File(store.dataDir, "content");
        File file = new File(root, path);
        try {
            if (path.contains("..") || !file.isFile()) throw new IOException("missing");
            String name = file.getName();
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".wav") ? "audio/wav"
                    : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
            return new UnifiedBackend.Reply(200, type, java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return UnifiedBackend.Reply.json(404, UnifiedBackend.error(404, "No content " + path));
        }
    }

    /** Runs the servers until the process ends: java ... StandInServer [port]. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 0));
        for (Map.Entry<String, String> line : Map.of("unified", server.unifiedBase(), "sharing", server.sharingUri(),
                "gitlab", server.gitLabBase(), "cps", server.cpsBase()).entrySet()) {
            System.out.println(line.getKey() + " " + line.getValue());
        }
        Thread.currentThread().join();
    }
}
