// Plain stand-in for Fabric loader's FabricLoader, not the real one: knows only the mods added to it.
package net.fabricmc.loader.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Version;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: makes a loaded mod known. */
    public static void addMod(String id, String version) {
        Version v = () -> version;
        ModMetadata metadata = () -> v;
        INSTANCE.mods.put(id, () -> metadata);
    }

    /**
     * Empty for minecraft, java and fabricloader unless added, while Fabric loader always knows
     * those.
     */
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
