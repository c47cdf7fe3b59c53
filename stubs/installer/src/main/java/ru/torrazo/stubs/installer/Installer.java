// Plain stand-in for the loader installers the launcher downloads and runs, not the real ones: Forge's and
// NeoForge's `--installClient <dir>` and Quilt's `install client <mc> [<loader>] --install-dir=<dir>`. It writes
// the version profile versions/<id>/<id>.json the resolvers read. As in the real Forge/NeoForge installers, the
// served jar carries install_profile.json ("profile", "version" = the profile id, "minecraft") and may carry
// the version.json to write as it is.
package ru.torrazo.stubs.installer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Installer {
    /** Quilt's installer asks Quilt's meta for the latest loader; the stand-in takes the launcher's own fallback. */
    private static final String QUILT_LOADER = "0.29.2";

    private Installer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("--installClient")) {
            forge(Path.of(args[1]));
        } else if (args.length >= 3 && args[0].equals("install") && args[1].equals("client")) {
            quilt(args);
        } else {
            System.out.println("usage: --installClient <dir> | install client <mc> [<loader>] --install-dir=<dir>");
            System.exit(2);
        }
    }

    private static void forge(Path dir) throws Exception {
        String profile = resource("/install_profile.json");
        if (profile == null) {
            System.out.println("[installer] no install_profile.json in this installer");
            System.exit(1);
        }
        String id = field(profile, "version");
        String mc = field(profile, "minecraft");
        String target = "forge".equalsIgnoreCase(field(profile, "profile")) ? "forgeclient" : "neoforgeclient";
        String json = resource("/version.json");
        if (json == null) {
            json = "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                    + "\"mainClass\":\"cpw.mods.bootstraplauncher.BootstrapLauncher\",\"libraries\":[],"
                    + "\"arguments\":{\"game\":[\"--launchTarget\",\"" + target + "\",\"--fml.mcVersion\",\"" + mc + "\"],\"jvm\":[]}}";
        }
        // Only the profile JSON is written; the real Forge and NeoForge installers also download
        // libraries and run their install processors.
        write(dir, id, json);
    }

    private static void quilt(String[] args) throws Exception {
        String mc = args[2];
        String loader = args.length > 3 && !args[3].startsWith("--") ? args[3] : QUILT_LOADER;
        Path dir = Path.of(".");
        for (String a : args) if (a.startsWith("--install-dir=")) dir = Path.of(a.substring("--install-dir=".length()));
        String id = "quilt-loader-" + loader + "-" + mc;
        write(dir, id, "{\"id\":\"" + id + "\",\"inheritsFrom\":\"" + mc + "\",\"type\":\"release\","
                + "\"mainClass\":\"org.quiltmc.loader.impl.launch.knot.KnotClient\",\"libraries\":[],\"arguments\":{\"game\":[]}}");
        // The loader library: Quilt's Knot stand-in lives in the client jar stand-in, so this jar holds nothing it needs.
        Path jar = dir.resolve("libraries/org/quiltmc/quilt-loader/" + loader + "/quilt-loader-" + loader + ".jar");
        Files.createDirectories(jar.getParent());
        Files.copy(Path.of(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI()), jar, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("[installer] wrote " + dir.relativize(jar));
    }

    private static void write(Path dir, String id, String json) throws Exception {
        Path file = dir.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        System.out.println("[installer] wrote versions/" + id + "/" + id + ".json");
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = Installer.class.getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }
}
