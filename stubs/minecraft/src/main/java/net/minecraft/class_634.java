// Plain stand-in for Minecraft's ClientPlayNetworkHandler (class_634), not the real one.
package net.minecraft;

public class class_634 {
}
