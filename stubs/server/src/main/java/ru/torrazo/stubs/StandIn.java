package ru.torrazo.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.IntBinaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for every outside server the launcher talks to, on loopback, in the `altera.mirror`
 * layout: the launcher's request for https://HOST/PATH arrives here as /HOST/PATH.
 * Hosts: the Altera backend (backend.example, api.reports.example), the feed site and update
 * artifacts ({@link Site}), Modrinth ({@link Modrinth}), Mojang and the Fabric/Quilt/Forge/NeoForge
 * meta and mavens ({@link GameMeta}). Start: {@code java -jar stand-in-server.jar [PORT]}.
 */
public final class StandIn implements AutoCloseable {

    /** One request, as the mirror forwards it. */
    record Req(String method, String host, String path, Map<String, String> query, Headers headers, byte[] body) {
        String header(String name) { return headers.getFirst(name); }
        String text() { return new String(body, StandardCharsets.UTF_8); }
        Map<String, Object> json() { return Json.obj(Json.parse(text())); }
        String cookie(String name) {
            for (String line : headers.getOrDefault("Cookie", List.of()))
                for (String c : line.split(";")) {
                    String t = c.trim();
                    if (t.startsWith(name + "=")) return t.substring(name.length() + 1);
                }
            return null;
        }
        String bearer() {
            String a = header("Authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null;
        }
    }

    /** One answer. */
    record Res(int status, byte[] body, String type, List<String[]> headers) {
        static Res json(int status, Object body) {
            return new Res(status, Json.write(body).getBytes(StandardCharsets.UTF_8), "application/json", new ArrayList<>());
        }
        static Res json(Object body) { return json(200, body); }
        static Res bytes(byte[] body, String type) { return new Res(200, body, type, new ArrayList<>()); }
        static Res text(int status, String body) {
            return new Res(status, body.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8", new ArrayList<>());
        }
        static Res notFound() { return json(404, Json.of("error", "not_found", "description", "no such resource")); }
        Res header(String name, String value) { headers.add(new String[]{name, value}); return this; }
    }

    interface Host { Res handle(Req r) throws Exception; }

    /** Files served as they are ("host/path" → bytes), with .sha1/.sha256/.sha512/.md5 next to each. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Host> hosts = new LinkedHashMap<>();
    private final HttpServer server;
    private final PrivateKey signingKey;
    final Backend backend;
    final Modrinth modrinth;
    final GameMeta game;
    final Site site;

    private StandIn(int port) throws Exception {
        // Listens over plain HTTP on loopback, not over the HTTPS that the real hosts use.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        byte[] der = Base64.getDecoder().decode(resourceText("signing.key").trim());
        signingKey = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(der));
        game = new GameMeta(this);
        modrinth = new Modrinth(this);
        backend = new Backend(this);
        site = new Site(this);
        for (String h : GameMeta.HOSTS) hosts.put(h, game);
        for (String h : Modrinth.HOSTS) hosts.put(h, modrinth);
        for (String h : Backend.HOSTS) hosts.put(h, backend);
        for (String h : Site.HOSTS) hosts.put(h, site);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the stand-ins on [port] (0 = a free loopback port). */
    public static StandIn start(int port) {
        try {
            return new StandIn(port);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** The value for -Daltera.mirror. */
    public String url() { return "http://127.0.0.1:" + port(); }

    @Override
    public void close() { server.stop(0); }

    public static void main(String[] args) {
        StandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in servers listening on port " + s.port());
        System.out.println("Start the launcher with -Daltera.mirror=" + s.url());
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        String raw = ex.getRequestURI().getPath();
        try (ex) {
            String rest = raw.startsWith("/") ? raw.substring(1) : raw;
            int slash = rest.indexOf('/');
            String host = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "/" : rest.substring(slash);
            Req req = new Req(ex.getRequestMethod(), host, path,
                query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), ex.getRequestBody().readAllBytes());
            try {
                res = file(req);
                Host h = hosts.get(host);
                if (res == null && h != null) res = h.handle(req);
                if (res == null) res = Res.notFound();
            } catch (Exception e) {
                e.printStackTrace();
                res = Res.json(500, Json.of("error", "SERVER_ERROR", "message", String.valueOf(e.getMessage())));
            }
            System.out.println("[stand-in] " + req.method + " " + host + req.path + " -> " + res.status);
            for (String[] h : res.headers) ex.getResponseHeaders().add(h[0], h[1]);
            if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
            boolean empty = res.body.length == 0 || req.method.equals("HEAD") || res.status == 204;
            ex.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
            if (!empty) ex.getResponseBody().write(res.body);
        }
    }

    private Res file(Req r) {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return null;
        String key = r.host + r.path;
        byte[] b = files.get(key);
        if (b != null) return Res.bytes(b, key.endsWith(".json") ? "application/json" : key.endsWith(".png") ? "image/png" : "application/octet-stream");
        for (String alg : new String[]{"sha1", "sha256", "sha512", "md5"}) {
            if (!key.endsWith("." + alg)) continue;
            byte[] f = files.get(key.substring(0, key.length() - alg.length() - 1));
            // A digest is answered for any stored file on any host, computed on request, whether
            // or not the real host publishes such a checksum file.
            if (f != null) return Res.text(200, hash(alg.equals("sha1") ? "SHA-1" : alg.equals("md5") ? "MD5" : "SHA-" + alg.substring(3), f));
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8);
            q.put(k, eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ── shared helpers ──────────────────────────────────────────────────────────────────────

    static String resourceText(String name) {
        try (InputStream in = StandIn.class.getResourceAsStream("/standin/" + name)) {
            if (in == null) throw new IllegalStateException("missing resource /standin/" + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Map<String, Object> data(String name) { return Json.obj(Json.parse(resourceText(name))); }

    static String hash(String alg, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(alg).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new java.security.SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Base64 Ed25519 signature by the stand-in's key (its public half is update-signing.pub). */
    String sign(byte[] data) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initSign(signingKey);
            s.update(data);
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A zip/jar with the given entries (name → bytes), fixed timestamps so hashes are stable. */
    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                ze.setTime(315532800000L);
                z.putNextEntry(ze);
                z.write(e.getValue());
                z.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** [jar] with [extra] entries added (replacing same-named ones). */
    static byte[] addTo(byte[] jar, Map<String, byte[]> extra) {
        Map<String, byte[]> all = new LinkedHashMap<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) if (!e.isDirectory()) all.put(e.getName(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        all.putAll(extra);
        return zip(all);
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /** A w×h PNG whose pixel (x, y) is paint(x, y) as ARGB. */
    static byte[] png(int w, int h, IntBinaryOperator paint) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, paint.applyAsInt(x, y));
        return png(img);
    }

    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A colour from a name, for generated icons and skins. */
    static int colour(String seed, int salt) {
        int h = (seed.hashCode() * 31 + salt) * 0x9E3779B1;
        return 0xFF000000 | (0x40 + ((h >>> 16) & 0x7F)) << 16 | (0x40 + ((h >>> 8) & 0x7F)) << 8 | (0x40 + (h & 0x7F));
    }

    /**
     * A game stand-in jar: the system property stub.game.NAME names
     * it, else the built jar under stubs/ is used; null when neither is there.
     */
    static byte[] gameJar(String name, String... defaults) {
        String prop = System.getProperty("stub.game." + name);
        List<Path> candidates = new ArrayList<>();
        if (prop != null) candidates.add(Path.of(prop));
        Path root = Path.of(System.getProperty("user.dir")).toAbsolutePath();
        while (root != null && !Files.isDirectory(root.resolve("stubs"))) root = root.getParent();
        if (root != null) for (String d : defaults) candidates.add(root.resolve(d));
        for (Path p : candidates) {
            try {
                if (Files.isRegularFile(p)) return Files.readAllBytes(p);
            } catch (IOException ignored) { }
        }
        System.out.println("[stand-in] no game jar for '" + name + "' (set -Dstub.game." + name + "=PATH)");
        return null;
    }
}
