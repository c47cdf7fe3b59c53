// Plain stand-in for Fabric loader's client launcher (Knot), not the real loader: reads the fabric.mod.json
// of each jar in the game dir's mods/ (and of the jars nested in it under "jars"), checks the "depends" ids,
// makes the mods known to the FabricLoader stand-in, calls their "client" entrypoints from one class loader,
// then starts the game stand-in. A failing entrypoint writes a crash report, as the game does.
package net.fabricmc.loader.impl.launch.knot;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;

public final class KnotClient {
    private KnotClient() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = Main.options(args);
        Path gameDir = Path.of(options.getOrDefault("gameDir", "."));
        List<URL> urls = new ArrayList<>();
        List<Map<String, Object>> mods = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> s = Files.list(modsDir)) {
                for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) add(jar, urls, mods);
            }
        }
        // Minecraft, Java and the Fabric loader always count as present in this stub, whatever is
        // installed; the real Fabric loader adds them as built-in mods with their actual versions
        // and checks dependencies on them like any other mod.
        Set<String> known = new HashSet<>(Set.of("minecraft", "java", "fabricloader"));
        for (Map<String, Object> mod : mods) {
            known.add((String) mod.get("id"));
            for (Object id : list(mod.get("provides"))) known.add((String) id);
            FabricLoader.addMod((String) mod.get("id"), String.valueOf(mod.get("version")));
        }
        List<String> missing = new ArrayList<>();
        for (Map<String, Object> mod : mods) {
            // This stub checks only that each dependency id is present, and uses the version range
            // only in the message, so a mod whose range excludes the installed version still
            // loads; the real Fabric loader also rejects a dependency whose range is not met.
            map(mod.get("depends")).forEach((dep, range) -> {
                if (!known.contains(dep)) missing.add("\t - Mod '" + mod.getOrDefault("name", mod.get("id")) + "' (" + mod.get("id") + ") "
                        + mod.get("version") + " requires " + ("*".equals(range) ? "any version" : "version " + range) + " of " + dep + ", which is missing!");
            });
        }
        System.out.println("[fabric] Loading " + mods.size() + " mods: " + String.join(", ",
                mods.stream().map(m -> m.get("id") + " " + m.get("version")).toList()));
        if (!missing.isEmpty()) {
            System.out.println("[fabric] Incompatible mods found!\nSome of your mods are incompatible with the game or each other!\nMore details:\n"
                    + String.join("\n", missing));
            System.exit(1);
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), KnotClient.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        for (Map<String, Object> mod : mods) {
            // This stub runs only the "client" entrypoints; the real Fabric loader runs every
            // mod's "main" entrypoints before the "client" ones, so a mod that initialises only in
            // "main" is never called here.
            for (Object entry : list(map(mod.get("entrypoints")).get("client"))) {
                String name = entry instanceof Map<?, ?> m ? (String) m.get("value") : (String) entry;
                try {
                    ((ClientModInitializer) Class.forName(name, true, loader).getDeclaredConstructor().newInstance()).onInitializeClient();
                } catch (Throwable t) {
                    crash(gameDir, options.get("version"), new RuntimeException("Could not execute entrypoint stage 'client' due to errors, provided by '"
                            + mod.get("id") + "'!", t));
                }
            }
        }
        Main.main(args);
    }

    /** Reads a mod jar's fabric.mod.json (none: a plain library) and its nested jars. */
    private static void add(Path jar, List<URL> urls, List<Map<String, Object>> mods) throws Exception {
        urls.add(jar.toUri().toURL());
        try (JarFile jf = new JarFile(jar.toFile())) {
            var entry = jf.getEntry("fabric.mod.json");
            if (entry == null) return;
            Map<String, Object> mod;
            try (InputStream in = jf.getInputStream(entry)) {
                mod = map(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            mods.add(mod);
            for (Object nested : list(mod.get("jars"))) {
                Path copy = Files.createTempFile("knot-nested-", ".jar");
                copy.toFile().deleteOnExit();
                try (InputStream in = jf.getInputStream(jf.getEntry((String) map(nested).get("file")))) {
                    Files.write(copy, in.readAllBytes());
                }
                add(copy, urls, mods);
            }
        }
    }

    /** As the game does on a crash: a report in crash-reports/, printed too, then exit -1. */
    private static void crash(Path gameDir, String version, Throwable t) throws Exception {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        String report = "---- Minecraft Crash Report ----\n// Stand-in crash report.\n\nTime: " + LocalDateTime.now()
                + "\nDescription: Initializing game\n\n" + trace + "\n-- System Details --\nDetails:\n\tMinecraft Version: " + version
                + "\n\tJava Version: " + System.getProperty("java.version") + "\n";
        Path file = gameDir.resolve("crash-reports").resolve("crash-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + "-client.txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, report);
        System.out.println(report + "#@!@# Game crashed! Crash report saved to: #@!@# " + file.toAbsolutePath());
        System.exit(-1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map<?, ?> ? (Map<String, Object>) o : Map.of();
    }

    private static List<?> list(Object o) {
        return o instanceof List<?> l ? l : List.of();
    }

    /** A small JSON reader: objects to Map, arrays to List, strings, numbers (Double), booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            return new Json(s).value();
        }

        private Object value() {
            ws();
            char c = s.charAt(i++);
            switch (c) {
                case '{': {
                    Map<String, Object> m = new LinkedHashMap<>();
                    ws();
                    if (s.charAt(i) == '}') { i++; return m; }
                    do {
                        ws();
                        i++;
                        String k = string();
                        ws();
                        i++;
                        m.put(k, value());
                        ws();
                    } while (s.charAt(i++) == ',');
                    return m;
                }
                case '[': {
                    List<Object> l = new ArrayList<>();
                    ws();
                    if (s.charAt(i) == ']') { i++; return l; }
                    do {
                        l.add(value());
                        ws();
                    } while (s.charAt(i++) == ',');
                    return l;
                }
                case '"':
                    return string();
                case 't': i += 3; return true;
                case 'f': i += 4; return false;
                case 'n': i += 3; return null;
                default: {
                    int start = i - 1;
                    while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
                    return Double.parseDouble(s.substring(start, i));
                }
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
