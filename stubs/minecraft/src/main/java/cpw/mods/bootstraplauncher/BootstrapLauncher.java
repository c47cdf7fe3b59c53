// Plain stand-in for Forge's and NeoForge's BootstrapLauncher, not the real one: it loads no mods (Forge
// mods are not Fabric mods), names the jars in mods/ and starts the game stand-in.
package cpw.mods.bootstraplauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.main.Main;

public final class BootstrapLauncher {
    private BootstrapLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Path mods = Path.of(Main.options(args).getOrDefault("gameDir", ".")).resolve("mods");
        List<String> jars = List.of();
        if (Files.isDirectory(mods)) {
            try (Stream<Path> s = Files.list(mods)) {
                jars = s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".jar")).sorted().toList();
            }
        }
        System.out.println("[forge] " + Main.options(args).getOrDefault("launchTarget", "forgeclient") + " (stand-in), mods not loaded: " + jars);
        Main.main(args);
    }
}
