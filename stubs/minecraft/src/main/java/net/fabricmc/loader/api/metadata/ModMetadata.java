// Plain stand-in for Fabric loader's ModMetadata, not the real one.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    Version getVersion();
}
