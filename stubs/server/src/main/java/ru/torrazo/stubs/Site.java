package ru.torrazo.stubs;

import ru.torrazo.stubs.StandIn.Req;
import ru.torrazo.stubs.StandIn.Res;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the feed site (www.feed-site.example: the launcher feed and its images) and the
 * launcher's update artifacts (downloads.backend.example: a Linux AppImage for the newer version
 * and a Windows delta channel). The update manifest itself is served by the backend
 * (/api/launcher/version); it and the delta manifest are signed with the stand-in's Ed25519 key.
 */
final class Site implements StandIn.Host {
    static final String[] HOSTS = {"www.feed-site.example", "downloads.backend.example"};
    static final String VERSION = System.getProperty("stub.update.version", "3.1.0");
    private static final String DL = "https://downloads.backend.example/launcher/" + VERSION;

    private final StandIn root;
    private final String feed = StandIn.resourceText("feed.json");
    private final Map<String, Object> updateInfo;

    Site(StandIn root) {
        this.root = root;
        // Linux artifact: a shell script padded past the launcher's 1 MB sanity floor.
        StringBuilder app = new StringBuilder("#!/bin/sh\necho \"Altera Launcher " + VERSION + " (stand-in)\"\nexit 0\n");
        while (app.length() < 1_100_000) app.append("# stand-in padding ----------------------------------------------------\n");
        byte[] appImage = StandIn.utf8(app.toString());
        String appUrl = DL + "/Altera-Launcher-" + VERSION + "-x86_64.AppImage";
        put(appUrl, appImage);
        String sha = StandIn.hash("SHA-256", appImage);

        // Delta channel (Windows only in the launcher): a signed manifest and its files.
        List<Object> entries = new ArrayList<>();
        Map<String, byte[]> deltaFiles = new LinkedHashMap<>();
        deltaFiles.put("app/altera-launcher.jar", StandIn.zip(Map.of("altera-version.txt", StandIn.utf8(VERSION))));
        deltaFiles.put("app/lib/core-" + VERSION + ".jar", StandIn.zip(Map.of("core.txt", StandIn.utf8("core " + VERSION))));
        for (Map.Entry<String, byte[]> f : deltaFiles.entrySet()) {
            put(DL + "/delta/files/" + f.getKey(), f.getValue());
            entries.add(Json.of("path", f.getKey(), "sha256", StandIn.hash("SHA-256", f.getValue()), "size", (long) f.getValue().length));
        }
        byte[] manifest = StandIn.utf8(Json.write(Json.of("version", VERSION, "os", "windows", "files", entries)));
        put(DL + "/delta/manifest.json", manifest);
        put(DL + "/delta/manifest.json.sig", StandIn.utf8(root.sign(manifest)));

        // manifestSig covers version, minVersion and the windows/macos/linux sha256s, one a line.
        String canonical = String.join("\n", VERSION, "", "", "", sha);
        updateInfo = Json.of("version", VERSION, "changelog",
            "• Новый экран кланов\n• Быстрее запуск игры\n• Исправлены ошибки входа",
            "platforms", Json.of("linux", Json.of("url", appUrl, "sha256", sha, "signature", root.sign(appImage))),
            "manifestSig", root.sign(StandIn.utf8(canonical)), "rollout", 100,
            "delta", Json.of("windows", Json.of("files", DL + "/delta/files", "manifest", DL + "/delta/manifest.json")));
    }

    private void put(String url, byte[] bytes) { root.files.put(url.substring("https://".length()), bytes); }

    Map<String, Object> updateInfo() { return updateInfo; }

    @Override
    public Res handle(Req r) {
        if (!r.host().equals("www.feed-site.example") || !r.method().equals("GET")) return null;
        if (r.path().equals("/api/launcher/feed/") || r.path().equals("/api/launcher/feed")) {
            Map<String, Object> f = Json.obj(Json.parse(feed));
            f.put("generatedAt", Instant.now().toString());
            return Res.json(f);
        }
        if (r.path().startsWith("/img/") && r.path().endsWith(".png")) {
            String name = r.path();
            int a = StandIn.colour(name, 1), b = StandIn.colour(name, 2);
            return Res.bytes(StandIn.png(96, 96, (x, y) -> ((x / 12 + y / 12) % 2 == 0) ? a : b), "image/png");
        }
        return null;
    }
}
