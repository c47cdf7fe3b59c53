// Plain stand-in for Fabric API's PacketSender, not the real one.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
