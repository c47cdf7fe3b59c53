// Plain stand-in for Minecraft's MinecraftClient (class_310), not the real one.
package net.minecraft;

public class class_310 {
    private final class_642 server;

    public class_310(class_642 server) {
        this.server = server;
    }

    /** Current server entry; null in singleplayer. */
    public class_642 method_1558() {
        return server;
    }

    /** The stand-in has no render thread: runs the task inline. */
    public void execute(Runnable task) {
        task.run();
    }
}
