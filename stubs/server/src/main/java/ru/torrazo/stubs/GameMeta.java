package ru.torrazo.stubs;

import ru.torrazo.stubs.StandIn.Req;
import ru.torrazo.stubs.StandIn.Res;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Mojang's version meta, libraries, assets and client jar (piston-meta, launchermeta,
 * piston-data, libraries.minecraft.net, resources.download.minecraft.net) and for the loaders'
 * meta and mavens: Fabric (meta.fabricmc.net, maven.fabricmc.net), Quilt (meta.quiltmc.org,
 * maven.quiltmc.org), Forge (files/maven.minecraftforge.net) and NeoForge (maven.neoforged.net).
 * The client jar, loader jars and installer are the game stand-in's (see StandIn.gameJar); the
 * LWJGL libraries, natives, intermediary and assets are tiny stand-ins built here.
 */
final class GameMeta implements StandIn.Host {
    static final String[] HOSTS = {"piston-meta.mojang.com", "launchermeta.mojang.com", "piston-data.mojang.com",
        "libraries.minecraft.net", "resources.download.minecraft.net", "meta.fabricmc.net", "maven.fabricmc.net",
        "meta.quiltmc.org", "maven.quiltmc.org", "files.minecraftforge.net", "maven.minecraftforge.net", "maven.neoforged.net"};
    /** id, type, release time; the first release is "latest". */
    static final String[][] VERSIONS = {
        {"25w46a", "snapshot", "2025-11-12T10:00:00+00:00"},
        {"1.21.11", "release", "2025-12-09T10:00:00+00:00"},
        {"1.21.1", "release", "2024-08-08T10:00:00+00:00"},
        {"1.20.1", "release", "2023-06-12T10:00:00+00:00"}};
    static final String FABRIC_LOADER = "0.16.10", QUILT_LOADER = "0.29.2";
    static final String[] FORGE = {"1.21.11-latest", "61.0.2", "1.21.11-recommended", "61.0.2", "1.21.1-latest", "52.1.0", "1.20.1-recommended", "47.4.0"};
    static final String[] NEOFORGE = {"47.1.106", "21.1.200", "21.11.10-beta", "21.11.12"};
    static final String FABRIC_MAIN = "net.fabricmc.loader.impl.launch.knot.KnotClient";

    private final StandIn root;
    private final String manifest;
    private final Map<String, Object> versionJsons = new LinkedHashMap<>();

    GameMeta(StandIn root) {
        this.root = root;
        String[] game = {"stubs/minecraft/target/minecraft-stub.jar", "stubs/minecraft/target/minecraft-stub-3.0.0.jar"};
        byte[] client = orPlaceholder(StandIn.gameJar("client", game), "client");
        byte[] loader = orPlaceholder(StandIn.gameJar("loader", game), "loader");
        byte[] quilt = StandIn.gameJar("quilt-loader");
        byte[] installer = orPlaceholder(StandIn.gameJar("installer", "stubs/installer/target/installer-stub.jar"), "installer");

        String clientSha = StandIn.hash("SHA-1", client);
        put("https://piston-data.mojang.com/v1/objects/" + clientSha + "/client.jar", client);

        // Assets: a few objects and their index.
        Map<String, Object> objects = new LinkedHashMap<>();
        Map<String, byte[]> assets = new LinkedHashMap<>();
        assets.put("minecraft/lang/ru_ru.json", StandIn.utf8("{\"menu.singleplayer\":\"Одиночная игра\"}"));
        assets.put("icons/icon_16x16.png", StandIn.png(16, 16, (x, y) -> 0xFF6A1B9A));
        assets.put("minecraft/sounds/ambient/cave/cave1.ogg", StandIn.utf8("OggS stand-in"));
        long total = 0;
        for (Map.Entry<String, byte[]> a : assets.entrySet()) {
            String h = StandIn.hash("SHA-1", a.getValue());
            put("https://resources.download.minecraft.net/" + h.substring(0, 2) + "/" + h, a.getValue());
            objects.put(a.getKey(), Json.of("hash", h, "size", (long) a.getValue().length));
            total += a.getValue().length;
        }
        byte[] index = StandIn.utf8(Json.write(Json.of("objects", objects)));
        String indexSha = StandIn.hash("SHA-1", index);
        String indexUrl = "https://piston-meta.mojang.com/v1/packages/" + indexSha + "/29.json";
        put(indexUrl, index);

        // LWJGL and its natives (one jar per platform, with a library file inside).
        List<Object> libs = new ArrayList<>();
        libs.add(library("org.lwjgl:lwjgl:3.3.3", StandIn.zip(Map.of("org/lwjgl/Version.txt", StandIn.utf8("3.3.3 stand-in"))), null));
        for (String[] n : new String[][]{{"linux", "liblwjgl.so", "linux"}, {"linux-arm64", "liblwjgl.so", "linux"},
            {"windows", "lwjgl.dll", "windows"}, {"windows-x86", "lwjgl32.dll", "windows"}, {"windows-arm64", "lwjgl.dll", "windows"},
            {"macos", "liblwjgl.dylib", "osx"}, {"macos-arm64", "liblwjgl.dylib", "osx"}}) {
            byte[] jar = StandIn.zip(Map.of(n[0].replace('-', '/') + "/org/lwjgl/" + n[1], StandIn.utf8("stand-in native " + n[0])));
            libs.add(library("org.lwjgl:lwjgl:3.3.3:natives-" + n[0], jar, n[2]));
        }
        // The game's own libraries its mods use (Gson, SLF4J and a binding), as the game stand-in's build copies them.
        for (String coord : new String[]{"com.google.code.gson:gson:2.10.1", "org.slf4j:slf4j-api:2.0.17", "org.slf4j:slf4j-simple:2.0.17"}) {
            String[] c = coord.split(":");
            byte[] jar = StandIn.gameJar(c[1], "stubs/minecraft/target/libs/" + c[1] + "-" + c[2] + ".jar");
            if (jar != null) libs.add(library(coord, jar, null));
        }

        List<Object> entries = new ArrayList<>();
        String latestRelease = null, latestSnapshot = null;
        for (String[] v : VERSIONS) {
            // Every version gets the same client jar, libraries and asset index 29, unlike
            // Mojang's meta, where each version has its own client, library list and index.
            Map<String, Object> json = Json.of(
                "arguments", Json.of("game", List.of("--username", "${auth_player_name}", "--version", "${version_name}",
                        "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}", "--assetIndex", "${assets_index_name}",
                        "--uuid", "${auth_uuid}", "--accessToken", "${auth_access_token}", "--userType", "${user_type}",
                        "--versionType", "${version_type}"),
                    "jvm", List.of("-Djava.library.path=${natives_directory}", "-cp", "${classpath}")),
                "assetIndex", Json.of("id", "29", "sha1", indexSha, "size", (long) index.length, "totalSize", total, "url", indexUrl),
                "assets", "29", "complianceLevel", 1L,
                "downloads", Json.of("client", Json.of("sha1", clientSha, "size", (long) client.length,
                    "url", "https://piston-data.mojang.com/v1/objects/" + clientSha + "/client.jar")),
                "id", v[0], "javaVersion", Json.of("component", "java-runtime-delta", "majorVersion", 21L),
                "libraries", libs, "mainClass", "net.minecraft.client.main.Main", "minimumLauncherVersion", 21L,
                "releaseTime", v[2], "time", v[2], "type", v[1]);
            byte[] bytes = StandIn.utf8(Json.write(json));
            String sha = StandIn.hash("SHA-1", bytes);
            String url = "https://piston-meta.mojang.com/v1/packages/" + sha + "/" + v[0] + ".json";
            put(url, bytes);
            versionJsons.put(v[0], json);
            entries.add(Json.of("id", v[0], "type", v[1], "url", url, "time", v[2], "releaseTime", v[2], "sha1", sha, "complianceLevel", 1L));
            if (v[1].equals("release") && latestRelease == null) latestRelease = v[0];
            if (v[1].equals("snapshot") && latestSnapshot == null) latestSnapshot = v[0];
        }
        manifest = Json.write(Json.of("latest", Json.of("release", latestRelease, "snapshot", latestSnapshot), "versions", entries));

        // Loader jars, intermediary, installers.
        put("https://maven.fabricmc.net/net/fabricmc/fabric-loader/" + FABRIC_LOADER + "/fabric-loader-" + FABRIC_LOADER + ".jar", loader);
        put("https://maven.fabricmc.net/net/fabricmc/fabric-loader/maven-metadata.xml", StandIn.utf8(metadata("net.fabricmc", "fabric-loader", FABRIC_LOADER)));
        put("https://maven.quiltmc.org/repository/release/org/quiltmc/quilt-loader/" + QUILT_LOADER + "/quilt-loader-" + QUILT_LOADER + ".jar",
            quilt != null ? quilt : loader);
        // Each intermediary jar holds only the tiny v2 header with no class mappings, unlike the
        // real intermediary, which maps the game's classes.
        for (String[] v : VERSIONS)
            put("https://maven.fabricmc.net/net/fabricmc/intermediary/" + v[0] + "/intermediary-" + v[0] + ".jar",
                StandIn.zip(Map.of("mappings/mappings.tiny", StandIn.utf8("tiny\t2\t0\tofficial\tintermediary\n"))));
        put("https://maven.quiltmc.org/repository/release/org/quiltmc/quilt-installer/latest/quilt-installer-latest.jar", installer);
        // Forge/NeoForge installers carry install_profile.json (Forge also its version.json, which the
        // launcher reads straight from the jar), as the real ones do.
        for (int i = 0; i < FORGE.length; i += 2) {
            String mc = FORGE[i].substring(0, FORGE[i].indexOf('-')), coord = mc + "-" + FORGE[i + 1], id = mc + "-forge-" + FORGE[i + 1];
            Map<String, byte[]> extra = new LinkedHashMap<>();
            extra.put("install_profile.json", StandIn.utf8(Json.write(Json.of("profile", "forge", "version", id, "minecraft", mc))));
            // This version.json lists no libraries, unlike a real Forge installer's, which lists
            // the libraries Forge needs to run.
            extra.put("version.json", StandIn.utf8(Json.write(Json.of("id", id, "inheritsFrom", mc, "type", "release",
                "mainClass", "cpw.mods.bootstraplauncher.BootstrapLauncher", "libraries", List.of(),
                "arguments", Json.of("game", List.of("--launchTarget", "forgeclient", "--fml.mcVersion", mc), "jvm", List.of())))));
            put("https://maven.minecraftforge.net/net/minecraftforge/forge/" + coord + "/forge-" + coord + "-installer.jar", StandIn.addTo(installer, extra));
        }
        for (String v : NEOFORGE) {
            String mc = v.startsWith("47.") ? "1.20.1" : "1." + v.split("\\.")[0] + "." + v.split("\\.")[1];
            byte[] jar = StandIn.addTo(installer, Map.of("install_profile.json",
                StandIn.utf8(Json.write(Json.of("profile", "NeoForge", "version", "neoforge-" + v, "minecraft", mc)))));
            put("https://maven.neoforged.net/releases/net/neoforged/neoforge/" + v + "/neoforge-" + v + "-installer.jar", jar);
        }
        put("https://maven.neoforged.net/releases/net/neoforged/neoforge/maven-metadata.xml",
            StandIn.utf8(metadata("net.neoforged", "neoforge", NEOFORGE)));
        Map<String, Object> promos = new LinkedHashMap<>();
        for (int i = 0; i < FORGE.length; i += 2) promos.put(FORGE[i], FORGE[i + 1]);
        put("https://files.minecraftforge.net/maven/net/minecraftforge/forge/promotions_slim.json",
            StandIn.utf8(Json.write(Json.of("homepage", "https://files.minecraftforge.net/", "promos", promos))));
    }

    private void put(String url, byte[] bytes) { root.files.put(url.substring("https://".length()), bytes); }

    private static byte[] orPlaceholder(byte[] jar, String name) {
        return jar != null ? jar : StandIn.zip(Map.of("META-INF/MANIFEST.MF", StandIn.utf8("Manifest-Version: 1.0\r\nX-Stand-In: " + name + " (no game jar built)\r\n\r\n")));
    }

    /** A Mojang-style library entry, its jar served from libraries.minecraft.net. */
    private Map<String, Object> library(String coord, byte[] jar, String os) {
        String[] c = coord.split(":");
        String file = c[1] + "-" + c[2] + (c.length > 3 ? "-" + c[3] : "") + ".jar";
        String path = c[0].replace('.', '/') + "/" + c[1] + "/" + c[2] + "/" + file;
        String url = "https://libraries.minecraft.net/" + path;
        put(url, jar);
        Map<String, Object> lib = Json.of("downloads", Json.of("artifact", Json.of("path", path,
            "sha1", StandIn.hash("SHA-1", jar), "size", (long) jar.length, "url", url)), "name", coord);
        if (os != null) lib.put("rules", List.of(Json.of("action", "allow", "os", Json.of("name", os))));
        return lib;
    }

    private static String metadata(String group, String artifact, String... versions) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n  <groupId>" + group
            + "</groupId>\n  <artifactId>" + artifact + "</artifactId>\n  <versioning>\n    <latest>" + versions[versions.length - 1]
            + "</latest>\n    <release>" + versions[versions.length - 1] + "</release>\n    <versions>\n");
        for (String v : versions) b.append("      <version>").append(v).append("</version>\n");
        return b.append("    </versions>\n  </versioning>\n</metadata>\n").toString();
    }

    @Override
    public Res handle(Req r) {
        if (!r.method().equals("GET")) return null;
        String h = r.host(), p = r.path();
        Matcher g;
        if ((h.equals("piston-meta.mojang.com") || h.equals("launchermeta.mojang.com"))
            && (p.equals("/mc/game/version_manifest_v2.json") || p.equals("/mc/game/version_manifest.json")))
            return Res.bytes(StandIn.utf8(manifest), "application/json");
        if (h.equals("meta.fabricmc.net") || h.equals("meta.quiltmc.org")) {
            boolean fabric = h.equals("meta.fabricmc.net");
            String api = fabric ? "/v2" : "/v3", lv = fabric ? FABRIC_LOADER : QUILT_LOADER;
            String group = fabric ? "net.fabricmc:fabric-loader:" : "org.quiltmc:quilt-loader:";
            Map<String, Object> loader = Json.of("separator", ".", "build", 1L, "maven", group + lv, "version", lv, "stable", true);
            if (p.equals(api + "/versions/game")) {
                List<Object> out = new ArrayList<>();
                for (String[] v : VERSIONS) out.add(Json.of("version", v[0], "stable", v[1].equals("release")));
                return Res.json(out);
            }
            // Only one loader build is listed, and it is marked stable, unlike the real meta,
            // which lists every published loader build.
            if (p.equals(api + "/versions/loader")) return Res.json(List.of(loader));
            if ((g = Pattern.compile(Pattern.quote(api) + "/versions/loader/([^/]+)(?:/([^/]+)(/profile/json)?)?").matcher(p)).matches()) {
                String mc = g.group(1);
                if (!versionJsons.containsKey(mc)) return Res.json(400, Json.of("error", "unknown game version " + mc));
                if (g.group(2) != null && !g.group(2).equals(lv)) return Res.json(400, Json.of("error", "unknown loader " + g.group(2)));
                String main = fabric ? FABRIC_MAIN : "org.quiltmc.loader.impl.launch.knot.KnotClient";
                Map<String, Object> entry = Json.of("loader", loader, "intermediary", Json.of("maven", "net.fabricmc:intermediary:" + mc,
                    "version", mc, "stable", true), "launcherMeta", Json.of("version", 2L, "mainClass", Json.of("client", main)));
                if (g.group(2) == null) return Res.json(List.of(entry));
                if (g.group(3) == null) return Res.json(entry);
                String time = Json.str(Json.obj(versionJsons.get(mc)).get("releaseTime"));
                return Res.json(Json.of("id", (fabric ? "fabric-loader-" : "quilt-loader-") + lv + "-" + mc, "inheritsFrom", mc,
                    "releaseTime", time, "time", time, "type", "release", "mainClass", main,
                    "arguments", Json.of("game", List.of(), "jvm", List.of("-DFabricMcEmu= net.minecraft.client.main.Main ")),
                    "libraries", List.of(Json.of("name", "net.fabricmc:intermediary:" + mc, "url", "https://maven.fabricmc.net/"),
                        Json.of("name", group + lv, "url", fabric ? "https://maven.fabricmc.net/" : "https://maven.quiltmc.org/repository/release/"))));
            }
        }
        return null;
    }
}
