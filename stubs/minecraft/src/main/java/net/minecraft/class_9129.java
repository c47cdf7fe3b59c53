// Plain stand-in for Minecraft's RegistryByteBuf (class_9129), not the real one.
package net.minecraft;

public class class_9129 extends class_2540 {
    public class_9129() {
    }

    public class_9129(byte[] bytes) {
        super(bytes);
    }
}
