// Plain stand-in for Fabric loader's Version, not the real one.
package net.fabricmc.loader.api.metadata;

public interface Version {
    String getFriendlyString();
}
