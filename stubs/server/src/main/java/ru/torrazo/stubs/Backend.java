package ru.torrazo.stubs;

import ru.torrazo.stubs.StandIn.Req;
import ru.torrazo.stubs.StandIn.Res;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Altera backend (backend.example): the game's sign-in service and launcher API,
 * and api.reports.example where shared support reports are read. Answers come from
 * /standin/backend.json and /standin/modpack.json and from what is sent: tokens, 2FA sessions,
 * device cookies, join tickets, skins and reports live in memory for the run.
 */
final class Backend implements StandIn.Host {
    static final String[] HOSTS = {"backend.example", "api.reports.example"};
    static final String BASE = "https://backend.example";
    static final long ACCESS_TTL = 15 * 60_000L;
    static final long REFRESH_TTL = Long.getLong("stub.refreshTtlSeconds", 30L * 24 * 3600) * 1000;
    static final int SKIN_LIMIT = 10;

    record Token(String username, long expiresAt) { }
    record Skin(long id, String name, String variant, String texHash, long createdAt, byte[] png) { }
    record SkinRequest(String username, Long skinId, AtomicLong polls) { }
    record Report(String username, long expiresAt, String body) { }

    private final StandIn root;
    private final Map<String, Object> data = StandIn.data("backend.json");
    private final String modpack = StandIn.resourceText("modpack.json").trim();
    private final byte[] jwtKey = StandIn.randomHex(32).getBytes(StandardCharsets.UTF_8);
    private final Map<String, Token> refresh = new ConcurrentHashMap<>();
    private final Map<String, Token> loginSessions = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, Token> tickets = new ConcurrentHashMap<>();
    private final Map<String, List<Skin>> skins = new ConcurrentHashMap<>();
    private final Map<String, Long> activeSkin = new ConcurrentHashMap<>();
    private final Map<Long, SkinRequest> skinRequests = new ConcurrentHashMap<>();
    private final Map<String, Report> reports = new ConcurrentHashMap<>();
    /** Telemetry, errors, SSO events, violations: kept so a run can be inspected. */
    final List<String> events = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(100);

    Backend(StandIn root) {
        this.root = root;
        for (Object u : Json.arr(data.get("users"))) {
            String name = Json.str(Json.obj(u).get("username"));
            byte[] png = skinPng(name);
            skins.put(key(name), new CopyOnWriteArrayList<>(List.of(
                new Skin(ids.incrementAndGet(), "Стандартный", "CLASSIC", StandIn.hash("SHA-256", png), 1_700_000_000_000L, png))));
            activeSkin.put(key(name), skins.get(key(name)).get(0).id);
        }
    }

    @Override
    public Res handle(Req r) throws Exception {
        String m = r.method(), p = r.path();
        if (r.host().equals("api.reports.example")) return readReport(p);
        Matcher g;
        switch (m + " " + p) {
            case "POST /api/auth/login-v2": return login(r);
            case "POST /api/auth/verify-login-code": return verifyCode(r);
            case "POST /api/auth/refresh": return refresh(r);
            case "POST /api/auth/logout": {
                String t = r.cookie("altera_refresh");
                if (t != null) refresh.remove(t);
                return Res.json(Json.of("success", true)).header("Set-Cookie", "altera_refresh=; Path=/; Max-Age=0");
            }
            case "POST /api/launcher/join-ticket": return joinTicket(r);
            case "POST /api/game/redeem-ticket": {
                // For the game stand-in: a ticket is good once, before it expires.
                Token t = tickets.remove(Json.str(r.json().get("ticket")));
                if (t == null || t.expiresAt < now()) return Res.json(403, Json.of("success", false, "error", "invalid ticket"));
                return Res.json(Json.of("success", true, "username", t.username));
            }
            case "GET /api/pulse": {
                Map<String, Object> s = Json.obj(data.get("server"));
                long online = refresh.values().stream().filter(t -> t.expiresAt > now()).map(Token::username).distinct().count();
                return Res.json(Json.of("success", true, "pulse", Json.of("online", s.get("online"),
                    "players", Json.num(s.get("basePlayers"), 0) + online, "maxPlayers", s.get("maxPlayers"), "event", s.get("event"))));
            }
            case "GET /api/clans": return Res.json(Json.of("data", clans()));
            case "GET /api/koth": return Res.json(Json.of("success", true, "points", koth(ZonedDateTime.now(ZONE))));
            case "GET /api/launcher/season": return Res.json(data.get("season"));
            case "GET /api/launcher/news": return Res.json(Json.of("success", true, "news", data.get("news")));
            case "GET /api/launcher/modpack/signed":
                return Res.json(Json.of("modpack", modpack, "signature", root.sign(StandIn.utf8(modpack)), "alg", "ed25519"));
            case "GET /api/launcher/version": return Res.json(root.site.updateInfo());
            case "GET /api/dashboard": return dashboard(r);
            case "GET /api/launcher/profile": {
                Map<String, Object> u = user(auth(r));
                if (u == null) return unauthorized();
                Map<String, Object> d = player(u);
                return Res.json(Json.of("success", true, "player", d, "achievementCount", achievements(u)));
            }
            case "POST /api/launcher/ping", "POST /api/launcher/error", "POST /api/launcher/sso", "POST /api/installer/stats":
                events.add(p + " " + r.text());
                return Res.json(Json.of("success", true));
            case "POST /api/launcher/violations": {
                String who = auth(r);
                if (who == null) return unauthorized();
                Map<String, Object> body = r.json();
                events.add(p + " " + who + " " + Json.arr(body.get("signals")).size());
                return Res.json(202, Json.of("success", true, "accepted", Json.arr(body.get("signals")).size()));
            }
            case "POST /api/launcher/support/reports": {
                String who = auth(r);
                if (who == null) return unauthorized();
                if (r.body().length > 512 * 1024) return Res.json(413, Json.of("success", false, "error", "too large"));
                r.json();
                String id = StandIn.randomHex(24);
                long exp = now() + 24 * 3_600_000L;
                reports.put(id, new Report(who, exp, r.text()));
                return Res.json(201, Json.of("success", true, "id", id, "expiresAt", exp));
            }
            case "GET /attribution-claim", "POST /api/launcher/attr/claim": {
                Map<String, Object> a = Json.obj(data.get("attribution"));
                return Res.json(Json.of("success", true, "label", a.get("label"), "fallback", a.get("fallback")));
            }
            default:
        }
        if ((g = match("GET /api/skin/([A-Za-z0-9_]{3,16})", m, p)) != null) {
            String nick = g.group(1);
            if (user(nick) == null) return Res.json(404, Json.of("success", false));
            return Res.json(Json.of("success", true, "headUrl", BASE + "/api/skin/render/" + nick + "/head.png",
                "bustUrl", BASE + "/api/skin/render/" + nick + "/bust.png"));
        }
        if ((g = match("GET /api/skin/render/([A-Za-z0-9_]{3,16})/(head|bust)\\.png", m, p)) != null) {
            byte[] png = activePng(g.group(1));
            return png == null ? Res.notFound() : Res.bytes(render(png, g.group(2).equals("bust")), "image/png");
        }
        if ((g = match("GET /api/launcher/profile/([A-Za-z0-9_]{3,16})", m, p)) != null) {
            Map<String, Object> u = user(g.group(1));
            if (u == null) return Res.json(Json.of("found", false));
            String nick = Json.str(u.get("username"));
            return Res.json(Json.of("found", true, "profile", Json.of("uuid", u.get("uuid"), "username", nick,
                "skinHeadUrl", BASE + "/api/skin/render/" + nick + "/head.png", "skinBustUrl", BASE + "/api/skin/render/" + nick + "/bust.png",
                "balance", u.get("balance"), "totalPlayTimeMs", (long) (((Number) u.get("playtimeHours")).doubleValue() * 3_600_000L),
                "attributes", u.get("attributes"))));
        }
        if ((g = match("DELETE /api/launcher/support/reports/([a-f0-9]{48})", m, p)) != null) {
            String who = auth(r);
            if (who == null) return unauthorized();
            Report rep = reports.get(g.group(1));
            if (rep == null) return Res.json(404, Json.of("success", false));
            if (!rep.username.equalsIgnoreCase(who)) return Res.json(403, Json.of("success", false));
            reports.remove(g.group(1));
            return Res.json(Json.of("success", true));
        }
        if (p.startsWith("/api/launcher/skins")) return skins(r, p.substring("/api/launcher/skins".length()));
        return null;
    }

    // ── sign-in ─────────────────────────────────────────────────────────────────────────────

    private Res login(Req r) {
        Map<String, Object> body = r.json();
        Map<String, Object> u = user(Json.str(body.get("username")));
        if (u == null || !Json.str(u.get("password")).equals(Json.str(body.get("password"))))
            return Res.json(401, Json.of("success", false, "error", "Неверный ник или пароль"));
        String nick = Json.str(u.get("username"));
        String device = r.cookie("altera_device");
        if (u.get("code") != null && (device == null || !nick.equals(devices.get(device)))) {
            String session = StandIn.randomHex(16);
            loginSessions.put(session, new Token(nick, now() + 10 * 60_000L));
            String email = Json.str(u.get("email"));
            return Res.json(Json.of("success", false, "requires2fa", true, "sessionToken", session,
                "maskedEmail", email.charAt(0) + "***" + email.substring(email.indexOf('@'))));
        }
        return signedIn(u);
    }

    private Res verifyCode(Req r) {
        Map<String, Object> body = r.json();
        String session = Json.str(body.get("sessionToken"));
        Token t = session == null ? null : loginSessions.get(session);
        if (t == null || t.expiresAt < now())
            return Res.json(401, Json.of("success", false, "error", "Сессия входа истекла — войдите заново"));
        Map<String, Object> u = user(t.username);
        if (!Json.str(u.get("code")).equals(Json.str(body.get("code"))))
            return Res.json(401, Json.of("success", false, "error", "Неверный код"));
        loginSessions.remove(session);
        String device = StandIn.randomHex(24);
        devices.put(device, t.username);
        return signedIn(u).header("Set-Cookie", "altera_device=" + device + "; Path=/; HttpOnly; Max-Age=31536000");
    }

    private Res refresh(Req r) {
        String old = r.cookie("altera_refresh");
        Token t = old == null ? null : refresh.remove(old);
        if (t == null || t.expiresAt < now()) return Res.json(401, Json.of("success", false, "error", "refresh token expired"));
        return signedIn(user(t.username));
    }

    /** A user and fresh access/refresh cookies. */
    private Res signedIn(Map<String, Object> u) {
        String nick = Json.str(u.get("username"));
        String rt = StandIn.randomHex(32);
        refresh.put(rt, new Token(nick, now() + REFRESH_TTL));
        return Res.json(Json.of("success", true, "user", Json.of("uuid", u.get("uuid"), "username", nick,
                "balance", u.get("balance"), "contributedTaxes", u.get("contributedTaxes"), "faction_id", u.get("factionId"),
                "skinHeadUrl", BASE + "/api/skin/render/" + nick + "/head.png", "skinBustUrl", BASE + "/api/skin/render/" + nick + "/bust.png")))
            .header("Set-Cookie", "altera_access=" + jwt(u) + "; Path=/; HttpOnly; Max-Age=" + ACCESS_TTL / 1000)
            .header("Set-Cookie", "altera_refresh=" + rt + "; Path=/api/auth; HttpOnly; Max-Age=" + REFRESH_TTL / 1000);
    }

    private Res joinTicket(Req r) {
        String who = auth(r);
        if (who == null) return Res.json(401, Json.of("success", false, "error", "unauthorized"));
        String ticket = StandIn.randomHex(20);
        tickets.put(ticket, new Token(who, now() + 60_000L));
        return Res.json(Json.of("success", true, "ticket", ticket, "expiresIn", 60));
    }

    /** An HS256 JWT naming the account (the launcher reads its `username` claim). */
    private String jwt(Map<String, Object> u) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String head = b.encodeToString(StandIn.utf8("{\"alg\":\"HS256\",\"typ\":\"JWT\"}"));
        String body = b.encodeToString(StandIn.utf8(Json.write(Json.of("sub", u.get("uuid"), "username", u.get("username"),
            "iat", now() / 1000, "exp", (now() + ACCESS_TTL) / 1000))));
        return head + "." + body + "." + b.encodeToString(hmac(head + "." + body));
    }

    /** The account a valid, unexpired Bearer token names; null otherwise. */
    private String auth(Req r) {
        String t = r.bearer();
        if (t == null) return null;
        String[] parts = t.split("\\.");
        if (parts.length != 3) return null;
        String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(parts[0] + "." + parts[1]));
        if (!java.security.MessageDigest.isEqual(StandIn.utf8(sig), StandIn.utf8(parts[2]))) return null;
        Map<String, Object> claims = Json.obj(Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)));
        if (Json.num(claims.get("exp"), 0) * 1000 < now()) return null;
        return Json.str(claims.get("username"));
    }

    private byte[] hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
            return mac.doFinal(StandIn.utf8(s));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Res unauthorized() { return Res.json(401, Json.of("success", false, "error", "UNAUTHORIZED")); }

    // ── player and world ────────────────────────────────────────────────────────────────────

    private Map<String, Object> user(String nick) {
        if (nick == null) return null;
        for (Object o : Json.arr(data.get("users"))) {
            Map<String, Object> u = Json.obj(o);
            if (Json.str(u.get("username")).equalsIgnoreCase(nick)) return u;
        }
        return null;
    }

    private static Map<String, Object> player(Map<String, Object> u) {
        return Json.of("username", u.get("username"), "balance", u.get("balance"), "playtimeHours", u.get("playtimeHours"),
            "alteraPoints", u.get("alteraPoints"), "premiumUntil", u.get("premiumUntil"), "collectionCount", u.get("collectionCount"));
    }

    private static int achievements(Map<String, Object> u) {
        return Json.obj(u.get("achievements")).values().stream().mapToInt(v -> Json.arr(v).size()).sum();
    }

    private Res dashboard(Req r) {
        Map<String, Object> u = user(auth(r));
        if (u == null) return unauthorized();
        return Res.json(Json.of("success", true, "player", player(u), "achievements", u.get("achievements")));
    }

    private Map<String, Object> clans() {
        Map<String, Object> c = Json.obj(data.get("clans"));
        Map<String, Object> ladder = Json.obj(c.get("ladder"));
        // The ladder runs in cycles of `days` days from `start`.
        long cycle = Json.num(ladder.get("days"), 28);
        long days = cycle - Math.floorMod(ChronoUnit.DAYS.between(LocalDate.parse(Json.str(ladder.get("start"))), LocalDate.now(ZONE)), cycle);
        List<Object> sorted = new ArrayList<>(Json.arr(c.get("clans")));
        sorted.sort((a, b) -> Long.compare(Json.num(Json.obj(b).get("points"), 0), Json.num(Json.obj(a).get("points"), 0)));
        return Json.of("success", true, "ladder", Json.of("cycle", ladder.get("cycle"), "daysLeft", Math.max(0, days)), "clans", sorted);
    }

    static final ZoneId ZONE = ZoneId.of("Europe/Moscow");
    private static final List<String> DAYS = List.of("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье");

    /** KOTH points with their next slot worked out from [now]: live while a slot runs. */
    List<Object> koth(ZonedDateTime now) {
        List<Object> out = new ArrayList<>();
        for (Object o : Json.arr(data.get("koth"))) {
            Map<String, Object> point = new LinkedHashMap<>(Json.obj(o));
            long dur = Json.num(point.get("durationMin"), 60);
            Map<String, Object> best = null;
            ZonedDateTime bestStart = null;
            for (Object s : Json.arr(point.get("slots"))) {
                Map<String, Object> slot = Json.obj(s);
                DayOfWeek day = DayOfWeek.of(DAYS.indexOf(Json.str(slot.get("dayName"))) + 1);
                ZonedDateTime start = now.with(LocalTime.parse(Json.str(slot.get("time"))))
                    .plusDays((day.getValue() - now.getDayOfWeek().getValue() + 7) % 7);
                if (start.plusMinutes(dur).isBefore(now)) start = start.plusWeeks(1);
                else if (start.minusWeeks(1).plusMinutes(dur).isAfter(now)) start = start.minusWeeks(1);
                if (bestStart == null || start.isBefore(bestStart)) { bestStart = start; best = slot; }
            }
            if (best != null) {
                boolean live = !bestStart.isAfter(now);
                point.put("next", Json.of("slot", best, "inMinutes", live ? 0 : Duration.between(now, bestStart).toMinutes(), "live", live));
            }
            out.add(point);
        }
        return out;
    }

    // ── skins ───────────────────────────────────────────────────────────────────────────────

    private static String key(String nick) { return nick.toLowerCase(); }

    private Res skins(Req r, String sub) throws Exception {
        String who = auth(r);
        if (who == null) return unauthorized();
        List<Skin> list = skins.computeIfAbsent(key(who), k -> new CopyOnWriteArrayList<>());
        String m = r.method();
        Matcher g;
        if (m.equals("GET") && (sub.isEmpty() || sub.equals("/"))) {
            List<Object> out = new ArrayList<>();
            for (Skin s : list) out.add(skinJson(s));
            return Res.json(Json.of("skins", out, "activeId", activeSkin.get(key(who)), "limit", SKIN_LIMIT));
        }
        if (m.equals("POST") && (sub.isEmpty() || sub.equals("/"))) return upload(r, who, list);
        if (m.equals("POST") && sub.equals("/reset")) return skinRequest(who, null);
        if ((g = match("GET /(\\d+)/png", m, sub)) != null) {
            Skin s = find(list, g.group(1));
            return s == null ? Res.json(404, Json.of("error", "NOT_FOUND")) : Res.bytes(s.png, "image/png");
        }
        if ((g = match("POST /(\\d+)/apply", m, sub)) != null) {
            Skin s = find(list, g.group(1));
            return s == null ? Res.json(404, Json.of("error", "NOT_FOUND")) : skinRequest(who, s.id);
        }
        if ((g = match("GET /requests/(\\d+)", m, sub)) != null) {
            SkinRequest q = skinRequests.get(Long.parseLong(g.group(1)));
            if (q == null || !q.username.equalsIgnoreCase(who)) return Res.json(404, Json.of("error", "NOT_FOUND"));
            // The first poll finds the request still queued; from the second on it is done.
            if (q.polls.incrementAndGet() < 2) return Res.json(Json.of("status", "PENDING", "finished", false));
            if (q.skinId == null) activeSkin.remove(key(who)); else activeSkin.put(key(who), q.skinId);
            return Res.json(Json.of("status", "DONE", "finished", true));
        }
        if ((g = match("DELETE /(\\d+)", m, sub)) != null) {
            Skin s = find(list, g.group(1));
            if (s == null) return Res.json(404, Json.of("error", "NOT_FOUND"));
            if (Long.valueOf(s.id).equals(activeSkin.get(key(who)))) return Res.json(409, Json.of("error", "ACTIVE", "id", s.id));
            list.remove(s);
            return Res.json(Json.of("success", true));
        }
        return Res.json(404, Json.of("error", "NOT_FOUND"));
    }

    private Res skinRequest(String who, Long skinId) {
        long id = ids.incrementAndGet();
        skinRequests.put(id, new SkinRequest(who, skinId, new AtomicLong()));
        return Res.json(202, Json.of("requestId", id));
    }

    private static Skin find(List<Skin> list, String id) {
        return list.stream().filter(s -> s.id == Long.parseLong(id)).findFirst().orElse(null);
    }

    private static Map<String, Object> skinJson(Skin s) {
        return Json.of("id", s.id, "name", s.name, "variant", s.variant, "texHash", s.texHash, "createdAt", s.createdAt);
    }

    private Res upload(Req r, String who, List<Skin> list) throws Exception {
        Map<String, byte[]> parts = multipart(r);
        byte[] png = parts.get("file");
        String variant = parts.containsKey("variant") ? new String(parts.get("variant"), StandardCharsets.UTF_8) : "CLASSIC";
        String name = parts.containsKey("name") ? new String(parts.get("name"), StandardCharsets.UTF_8).trim() : "";
        if (png == null || !(variant.equals("CLASSIC") || variant.equals("SLIM")) || name.length() > 32)
            return Res.json(400, Json.of("error", "BAD_REQUEST"));
        if (png.length > 32 * 1024) return Res.json(413, Json.of("error", "TOO_LARGE"));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        if (img == null) return Res.json(400, Json.of("error", "NOT_PNG"));
        if (img.getWidth() != 64 || (img.getHeight() != 64 && img.getHeight() != 32)) return Res.json(400, Json.of("error", "BAD_DIMENSIONS"));
        boolean empty = true;
        for (int y = 0; y < img.getHeight() && empty; y++) for (int x = 0; x < 64; x++) if ((img.getRGB(x, y) >>> 24) != 0) { empty = false; break; }
        if (empty) return Res.json(400, Json.of("error", "EMPTY_SKIN"));
        String texHash = StandIn.hash("SHA-256", png);
        for (Skin s : list) if (s.texHash.equals(texHash)) return Res.json(409, Json.of("error", "DUPLICATE", "id", s.id));
        if (list.size() >= SKIN_LIMIT) return Res.json(409, Json.of("error", "LIBRARY_FULL", "limit", SKIN_LIMIT));
        Skin s = new Skin(ids.incrementAndGet(), name.isEmpty() ? "Скин " + (list.size() + 1) : name, variant, texHash, now(), png);
        list.add(s);
        // The skin's fields at the top level and again under "skin": both readings of the reply hold.
        Map<String, Object> out = skinJson(s);
        out.put("skin", skinJson(s));
        return Res.json(201, out);
    }

    /** Parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = String.valueOf(r.header("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return parts;
        String body = new String(r.body(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            Matcher n = Pattern.compile("(?<![A-Za-z])name=\"?([^\";\r\n]+)\"?").matcher(part.substring(0, sep));
            if (!n.find()) continue;
            String content = part.substring(sep + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(n.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private byte[] activePng(String nick) {
        List<Skin> list = skins.get(key(nick));
        if (list == null) return null;
        Long active = activeSkin.get(key(nick));
        return list.stream().filter(s -> active != null && s.id == active).map(Skin::png).findFirst().orElse(skinPng(nick));
    }

    /** A 64×64 skin coloured from the name: skin-tone head with eyes, shirt, trousers. */
    static byte[] skinPng(String name) {
        int shirt = StandIn.colour(name, 1), pants = StandIn.colour(name, 2), hair = StandIn.colour(name, 3);
        return StandIn.png(64, 64, (x, y) -> {
            if (y < 16 && x < 32) {
                if (y >= 8 && y < 10) return hair;
                if (y == 12 && (x == 10 || x == 13)) return 0xFF2040A0;
                return y < 8 && x >= 8 && x < 16 ? hair : 0xFFE0B090;
            }
            if (y >= 16 && y < 32 && x >= 16 && x < 40) return shirt;
            if (y >= 16 && y < 32 && x >= 40 && x < 56) return 0xFFE0B090;
            if (y >= 16 && y < 32 && x < 16) return pants;
            if (y >= 48 && x >= 16 && x < 48) return x < 32 ? pants : 0xFFE0B090;
            return 0;
        });
    }

    /** The front of the head (or head, body and arms for a bust), scaled up. */
    private static byte[] render(byte[] skin, boolean bust) throws Exception {
        BufferedImage s = ImageIO.read(new ByteArrayInputStream(skin));
        int scale = 8;
        BufferedImage out = new BufferedImage((bust ? 16 : 8) * scale, (bust ? 20 : 8) * scale, BufferedImage.TYPE_INT_ARGB);
        int ox = bust ? 4 : 0;
        for (int y = 0; y < out.getHeight(); y++)
            for (int x = 0; x < out.getWidth(); x++) {
                int px = x / scale, py = y / scale, c = 0;
                if (py < 8 && px >= ox && px < ox + 8) c = s.getRGB(8 + px - ox, 8 + py);
                else if (bust && py >= 8 && px >= 4 && px < 12) c = s.getRGB(20 + px - 4, 20 + py - 8);
                else if (bust && py >= 8 && (px < 4 || px >= 12)) c = s.getRGB(44 + px % 4, 20 + py - 8);
                out.setRGB(x, y, c);
            }
        return StandIn.png(out);
    }

    // ── reports ─────────────────────────────────────────────────────────────────────────────

    private Res readReport(String p) {
        Matcher g = Pattern.compile("/api/launcher/support/reports/([a-f0-9]{48})").matcher(p);
        Report rep = g.matches() ? reports.get(g.group(1)) : null;
        if (rep == null || rep.expiresAt < now()) return Res.json(404, Json.of("success", false, "error", "not found"));
        return new Res(200, StandIn.utf8(rep.body), "application/json", new ArrayList<>());
    }

    private static Matcher match(String pattern, String method, String path) {
        Matcher g = Pattern.compile(pattern).matcher(method + " " + path);
        return g.matches() ? g : null;
    }

    private static long now() { return System.currentTimeMillis(); }
}
