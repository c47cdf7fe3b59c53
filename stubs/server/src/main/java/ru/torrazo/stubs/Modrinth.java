/*
 * Answers Modrinth API requests from an in-memory catalogue read from modrinth.json. The
 * constructor builds each version's file and stores it in the shared file map under its CDN URL.
 * It also indexes each version by id and by its sha1 and sha512, so that handle serves projects,
 * versions, hash lookups and search from these maps.
 */
package ru.torrazo.stubs;

import ru.torrazo.stubs.StandIn.Req;
import ru.torrazo.stubs.StandIn.Res;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for Modrinth (api.modrinth.com/v2 and cdn.modrinth.com): a small working catalogue over
 * /standin/modrinth.json. Each version's file is built at start (a mod jar with a fabric.mod.json, a
 * shader or resource pack zip), so the sha1/sha512 it reports are those of the bytes it serves.
 */
final class Modrinth implements StandIn.Host {
    static final String[] HOSTS = {"api.modrinth.com", "cdn.modrinth.com"};

    /** project id → project JSON (without versions); version id → version JSON; hash → version id. */
    private final Map<String, Map<String, Object>> projects = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> versions = new LinkedHashMap<>();
    private final Map<String, String> byHash = new LinkedHashMap<>();

    Modrinth(StandIn root) {
        for (Object o : Json.arr(StandIn.data("modrinth.json").get("projects"))) {
            Map<String, Object> p = new LinkedHashMap<>(Json.obj(o));
            String pid = Json.str(p.get("id")), slug = Json.str(p.get("slug")), type = Json.str(p.get("project_type"));
            List<Object> vids = new ArrayList<>(), games = new ArrayList<>(), loaders = new ArrayList<>();
            String updated = null;
            for (Object vo : Json.arr(p.remove("versions"))) {
                Map<String, Object> v = Json.obj(vo);
                String number = Json.str(v.get("version_number"));
                String vid = id(pid + "/" + number);
                String ext = type.equals("mod") ? ".jar" : ".zip";
                String file = slug + "-" + number.replaceAll("[^A-Za-z0-9.+_-]", "_") + ext;
                byte[] bytes = build(p, v, number);
                String url = "https://cdn.modrinth.com/data/" + pid + "/versions/" + vid + "/" + file;
                root.files.put(url.substring(8), bytes);
                List<Object> deps = new ArrayList<>();
                // Dependencies keep only project_id and dependency_type; version_id and file_name
                // are always null here, whereas Modrinth can name a specific version or file.
                for (Object d : Json.arr(v.get("dependencies")))
                    deps.add(Json.of("version_id", null, "project_id", Json.obj(d).get("project_id"), "file_name", null,
                        "dependency_type", Json.obj(d).get("dependency_type")));
                String sha1 = StandIn.hash("SHA-1", bytes), sha512 = StandIn.hash("SHA-512", bytes);
                // Every version gets the same fixed author_id, featured flag, empty changelog,
                // listed status and 1000 downloads, and exactly one primary file, unlike Modrinth,
                // where these come from each upload.
                Map<String, Object> out = Json.of("id", vid, "project_id", pid, "author_id", "stand-in", "featured", false,
                    "name", Json.str(p.get("title")) + " " + number, "version_number", number, "changelog", "",
                    "dependencies", deps, "game_versions", v.get("game_versions"), "version_type",
                    v.getOrDefault("version_type", "release"), "loaders", v.get("loaders"), "status", "listed",
                    "date_published", v.get("date"), "downloads", 1000L,
                    "files", List.of(Json.of("hashes", Json.of("sha512", sha512, "sha1", sha1), "url", url,
                        "filename", file, "primary", true, "size", (long) bytes.length, "file_type", null)));
                versions.put(vid, out);
                byHash.put(sha1, vid);
                byHash.put(sha512, vid);
                vids.add(vid);
                for (Object g : Json.arr(v.get("game_versions"))) if (!games.contains(g)) games.add(g);
                for (Object l : Json.arr(v.get("loaders"))) if (!loaders.contains(l)) loaders.add(l);
                String date = Json.str(v.get("date"));
                if (updated == null || date.compareTo(updated) > 0) updated = date;
            }
            p.remove("nest");
            String icon = "https://cdn.modrinth.com/data/" + pid + "/icon.png";
            int a = StandIn.colour(slug, 1), b = StandIn.colour(slug, 2);
            root.files.put(icon.substring(8), StandIn.png(64, 64, (x, y) -> (x - 32) * (x - 32) + (y - 32) * (y - 32) < 600 ? a : b));
            // client_side, server_side, team, license and follower count are the same for every
            // project here, and published equals updated (the newest version date), while Modrinth
            // keeps each project's own values and its creation date.
            p.putAll(Json.of("team", "stand-in", "body", p.get("description"), "loaders", loaders, "game_versions", games,
                "versions", vids, "icon_url", icon, "client_side", "required", "server_side", "optional",
                "license", Json.of("id", "MIT", "name", "MIT License"), "published", updated, "updated", updated, "followers", 100L));
            projects.put(pid, p);
        }
    }

    /** An 8-character Modrinth-looking id from a seed. */
    private static String id(String seed) {
        return Base64.getUrlEncoder().encodeToString(StandIn.hash("SHA-1", StandIn.utf8(seed)).getBytes())
            .replaceAll("[-_=]", "x").substring(3, 11);
    }

    /** The file a version stands for: a mod jar with fabric.mod.json, or a shader/resource pack. */
    private static byte[] build(Map<String, Object> p, Map<String, Object> v, String number) {
        String slug = Json.str(p.get("slug")), type = Json.str(p.get("project_type"));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        switch (type) {
            case "mod" -> {
                Map<String, Object> depends = Json.of("fabricloader", ">=0.15.0", "minecraft", Json.arr(v.get("game_versions")));
                Map<String, Object> mod = Json.of("schemaVersion", 1L, "id", slug, "version", number,
                    "name", p.get("title"), "description", p.get("description"), "authors", List.of(p.get("author")),
                    "environment", "*", "depends", depends);
                // Fabric Language Kotlin carries the Kotlin stdlib as a nested jar, as the real one does.
                byte[] nested = "kotlin-stdlib".equals(p.get("nest")) ? kotlinStdlib() : null;
                if (nested != null) {
                    entries.put("META-INF/jars/kotlin-stdlib.jar", nested);
                    mod.put("jars", List.of(Json.of("file", "META-INF/jars/kotlin-stdlib.jar")));
                }
                entries.put("fabric.mod.json", StandIn.utf8(Json.write(mod)));
                entries.put("META-INF/MANIFEST.MF", StandIn.utf8("Manifest-Version: 1.0\r\nImplementation-Title: " + slug + "\r\n\r\n"));
            }
            case "shader" -> {
                entries.put("shaders/shaders.properties", StandIn.utf8("# " + p.get("title") + " " + number + " (stand-in)\n"));
                entries.put("shaders/composite.fsh", StandIn.utf8("#version 150\nvoid main() { }\n"));
            }
            default -> entries.put("pack.mcmeta", StandIn.utf8(Json.write(Json.of("pack", Json.of("pack_format", 46L,
                "description", p.get("title") + " " + number)))));
        }
        return StandIn.zip(entries);
    }

    private static byte[] stdlib;

    /** kotlin-stdlib: -Dstub.kotlin.stdlib, else the one on the classpath, else the newest in ~/.m2. */
    private static synchronized byte[] kotlinStdlib() {
        if (stdlib != null) return stdlib;
        List<Path> candidates = new ArrayList<>();
        if (System.getProperty("stub.kotlin.stdlib") != null) candidates.add(Path.of(System.getProperty("stub.kotlin.stdlib")));
        URL unit = Modrinth.class.getClassLoader().getResource("kotlin/Unit.class");
        if (unit != null && unit.getProtocol().equals("jar"))
            candidates.add(Path.of(URI.create(unit.getPath().substring(0, unit.getPath().indexOf("!/")))));
        Path m2 = Path.of(System.getProperty("user.home"), ".m2/repository/org/jetbrains/kotlin/kotlin-stdlib");
        try (Stream<Path> dirs = Files.isDirectory(m2) ? Files.list(m2) : Stream.empty()) {
            dirs.sorted(Comparator.reverseOrder()).forEach(d -> candidates.add(d.resolve("kotlin-stdlib-" + d.getFileName() + ".jar")));
        } catch (IOException ignored) { }
        for (Path c : candidates) {
            try {
                if (Files.isRegularFile(c)) return stdlib = Files.readAllBytes(c);
            } catch (IOException ignored) { }
        }
        System.out.println("[stand-in] no kotlin-stdlib jar to nest in fabric-language-kotlin (set -Dstub.kotlin.stdlib=PATH)");
        return null;
    }

    @Override
    public Res handle(Req r) {
        if (!r.host().equals("api.modrinth.com")) return null;
        String m = r.method(), p = r.path();
        Matcher g;
        if (m.equals("GET") && p.equals("/v2/search")) return search(r);
        if (m.equals("GET") && p.equals("/v2/projects")) {
            List<Object> out = new ArrayList<>();
            for (Object id : Json.arr(Json.parse(r.query().getOrDefault("ids", "[]")))) {
                Map<String, Object> pr = project(Json.str(id));
                if (pr != null) out.add(pr);
            }
            return Res.json(out);
        }
        if (m.equals("GET") && p.equals("/v2/versions")) {
            List<Object> out = new ArrayList<>();
            for (Object id : Json.arr(Json.parse(r.query().getOrDefault("ids", "[]"))))
                if (versions.containsKey(Json.str(id))) out.add(versions.get(Json.str(id)));
            return Res.json(out);
        }
        if ((g = Pattern.compile("/v2/project/([^/]+)(/version)?").matcher(p)).matches() && m.equals("GET")) {
            Map<String, Object> pr = project(g.group(1));
            if (pr == null) return Res.notFound();
            if (g.group(2) == null) return Res.json(pr);
            List<String> games = filter(r.query().get("game_versions")), loaders = filter(r.query().get("loaders"));
            return Res.json(projectVersions(Json.str(pr.get("id")), loaders, games));
        }
        if ((g = Pattern.compile("/v2/version/([^/]+)").matcher(p)).matches() && m.equals("GET")) {
            Map<String, Object> v = versions.get(g.group(1));
            return v == null ? Res.notFound() : Res.json(v);
        }
        // The hash matches sha1 or sha512 alike without reading Modrinth's algorithm query
        // parameter, and the /update form answers any HTTP method here, whereas Modrinth's update
        // endpoint is a POST.
        if ((g = Pattern.compile("/v2/version_file/([0-9a-f]+)(/update)?").matcher(p)).matches()) {
            Map<String, Object> v = versions.get(byHash.get(g.group(1)));
            if (v != null && g.group(2) != null) {
                Map<String, Object> body = r.body().length == 0 ? Map.of() : r.json();
                v = latest(v, strings(body.get("loaders")), strings(body.get("game_versions")));
            }
            return v == null ? Res.notFound() : Res.json(v);
        }
        if (m.equals("POST") && (p.equals("/v2/version_files") || p.equals("/v2/version_files/update"))) {
            Map<String, Object> body = r.json();
            Map<String, Object> out = new LinkedHashMap<>();
            for (Object h : Json.arr(body.get("hashes"))) {
                Map<String, Object> v = versions.get(byHash.get(Json.str(h).toLowerCase(Locale.ROOT)));
                if (v != null && p.endsWith("/update")) v = latest(v, strings(body.get("loaders")), strings(body.get("game_versions")));
                if (v != null) out.put(Json.str(h), v);
            }
            return Res.json(out);
        }
        return Res.notFound();
    }

    private Map<String, Object> project(String idOrSlug) {
        for (Map<String, Object> pr : projects.values())
            if (pr.get("id").equals(idOrSlug) || pr.get("slug").equals(idOrSlug)) return pr;
        return null;
    }

    /** A project's versions matching the filters (empty filter = any), newest first. */
    private List<Object> projectVersions(String pid, List<String> loaders, List<String> games) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : versions.values())
            if (v.get("project_id").equals(pid) && any(v.get("loaders"), loaders) && any(v.get("game_versions"), games)) out.add(v);
        out.sort(Comparator.comparing((Map<String, Object> v) -> Json.str(v.get("date_published"))).reversed());
        return new ArrayList<>(out);
    }

    private Map<String, Object> latest(Map<String, Object> v, List<String> loaders, List<String> games) {
        List<Object> all = projectVersions(Json.str(v.get("project_id")), loaders, games);
        return all.isEmpty() ? null : Json.obj(all.get(0));
    }

    private static boolean any(Object have, List<String> want) {
        if (want.isEmpty()) return true;
        for (Object h : Json.arr(have)) if (want.contains(Json.str(h))) return true;
        return false;
    }

    private static List<String> filter(String param) { return param == null ? List.of() : strings(Json.parse(param)); }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object x : Json.arr(o)) out.add(Json.str(x));
        return out;
    }

    /** Search: every query word in title/slug/description; facets AND across groups, OR within. */
    private Res search(Req r) {
        String query = r.query().getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        List<Object> groups = Json.arr(Json.parse(r.query().getOrDefault("facets", "[]")));
        int offset = Integer.parseInt(r.query().getOrDefault("offset", "0"));
        int limit = Math.min(100, Integer.parseInt(r.query().getOrDefault("limit", "10")));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> pr : projects.values()) {
            String text = (pr.get("title") + " " + pr.get("slug") + " " + pr.get("description")).toLowerCase(Locale.ROOT);
            boolean ok = query.isEmpty() || java.util.Arrays.stream(query.split("\\s+")).allMatch(text::contains);
            for (Object group : groups) {
                boolean one = false;
                for (Object f : Json.arr(group)) one |= facet(pr, Json.str(f));
                ok &= one;
            }
            if (ok) hits.add(hit(pr, query));
        }
        String index = r.query().getOrDefault("index", "relevance");
        // Both newest and updated sort by date_modified here, while Modrinth sorts newest by
        // creation date. Relevance is only approximated: titles containing the whole query come
        // first, then results are ordered by downloads.
        Comparator<Map<String, Object>> order = index.equals("newest") || index.equals("updated")
            ? Comparator.comparing((Map<String, Object> h) -> Json.str(h.get("date_modified"))).reversed()
            : Comparator.comparingLong((Map<String, Object> h) -> Json.num(h.get("downloads"), 0)).reversed();
        if (index.equals("relevance") && !query.isEmpty())
            order = Comparator.comparing((Map<String, Object> h) -> !Json.str(h.get("title")).toLowerCase(Locale.ROOT).contains(query)).thenComparing(order);
        hits.sort(order);
        List<Object> page = new ArrayList<>(hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size())));
        return Res.json(Json.of("hits", page, "offset", (long) offset, "limit", (long) limit, "total_hits", (long) hits.size()));
    }

    private static boolean facet(Map<String, Object> pr, String f) {
        int colon = f.indexOf(':');
        String key = f.substring(0, colon), value = f.substring(colon + 1);
        // Facet keys outside this switch, such as license, match nothing here, though Modrinth's
        // search accepts more facet types.
        return switch (key) {
            case "project_type" -> value.equals(pr.get("project_type"));
            case "versions" -> Json.arr(pr.get("game_versions")).contains(value);
            case "categories" -> Json.arr(pr.get("categories")).contains(value) || Json.arr(pr.get("loaders")).contains(value);
            case "project_id" -> value.equals(pr.get("id"));
            case "client_side", "server_side" -> value.equals(pr.get(key));
            default -> false;
        };
    }

    private Map<String, Object> hit(Map<String, Object> pr, String query) {
        List<Object> categories = new ArrayList<>(Json.arr(pr.get("categories")));
        for (Object l : Json.arr(pr.get("loaders"))) if (!categories.contains(l)) categories.add(l);
        List<Object> vids = Json.arr(pr.get("versions"));
        // license is always MIT and gallery always empty in these hits, not the project's own
        // values.
        return Json.of("project_id", pr.get("id"), "project_type", pr.get("project_type"), "slug", pr.get("slug"),
            "author", pr.get("author"), "title", pr.get("title"), "description", pr.get("description"),
            "categories", categories, "display_categories", pr.get("categories"), "versions", pr.get("game_versions"),
            "downloads", pr.get("downloads"), "follows", pr.get("followers"), "icon_url", pr.get("icon_url"),
            "date_created", pr.get("published"), "date_modified", pr.get("updated"),
            "latest_version", vids.isEmpty() ? null : vids.get(0), "license", "MIT",
            "client_side", pr.get("client_side"), "server_side", pr.get("server_side"), "gallery", List.of());
    }
}
