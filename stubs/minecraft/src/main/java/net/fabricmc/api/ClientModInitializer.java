// Plain stand-in for Fabric loader's ClientModInitializer, not the real one.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
