// Plain stand-in for Minecraft's ServerInfo (class_642), not the real one.
package net.minecraft;

public class class_642 {
    /** Server address as typed, e.g. "mc.alterarpg.ru:25565". */
    public String field_3761;

    public class_642(String address) {
        this.field_3761 = address;
    }
}
