// Plain stand-in for Quilt loader's client launcher (Knot), not the real loader: Quilt loads Fabric mods,
// so it does what the Fabric Knot stand-in does.
package org.quiltmc.loader.impl.launch.knot;

public final class KnotClient {
    private KnotClient() {
    }

    /**
     * Only fabric.mod.json is read, so a mod with just a quilt.mod.json is not found here, though
     * Quilt loader loads it.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("[quilt] Quilt loader (stand-in)");
        net.fabricmc.loader.impl.launch.knot.KnotClient.main(args);
    }
}
