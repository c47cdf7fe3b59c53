// Plain stand-in for the Minecraft client's main class (net.minecraft.client.main.Main), not the real game:
// prints what it was given, plays a join on --quickPlayMultiplayer through the Fabric API stand-in (the
// server's channels, JOIN, a WELCOME), and runs until the process is stopped or its stdin closes.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;

public final class Main {
    private Main() {
    }

    /** The {@code --name value} pairs of the command line (a flag without a value maps to ""). */
    public static Map<String, String> options(String[] args) {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) continue;
            boolean valued = i + 1 < args.length && !args[i + 1].startsWith("--");
            o.put(args[i].substring(2), valued ? args[++i] : "");
        }
        return o;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = options(args);
        System.out.println("[game] Minecraft " + o.get("version") + " (stand-in): user " + o.get("username")
                + " (" + o.get("uuid") + "), game dir " + o.get("gameDir"));
        String server = o.get("quickPlayMultiplayer");
        String world = o.get("quickPlaySingleplayer");
        System.out.println("[game] quick play: " + (server != null ? "server " + server : world != null ? "world " + world : "none"));
        class_310 client = new class_310(server == null ? null : new class_642(server));
        if (server != null) {
            // The server's side of a join: it registers its channels, the play connection is ready, it welcomes.
            class_2960 hello = class_2960.method_60655("altera", "hello");
            // The channels are set directly and C2SPlayChannelEvents.REGISTER never fires, while
            // Fabric API fires it when the server's channel registration arrives.
            ClientPlayNetworking.setServerChannels(List.of(class_2960.method_60655("altera", "auth"), hello));
            System.out.println("[game] joined " + server + ", server channels altera:auth, altera:hello");
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(), new PacketSender() { }, client);
            String welcome = "{\"v\":1,\"features\":[],\"msg\":\"Welcome to " + server + "\"}";
            boolean taken = ClientPlayNetworking.deliver(hello, welcome.getBytes(StandardCharsets.UTF_8));
            System.out.println("[game] server sent altera:hello " + welcome + (taken ? "" : " (no receiver)"));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (server != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), client);
            System.out.println("[game] Stopping!");
        }));
        // Runs until stopped (SIGTERM: exit 143) or until the launcher's pipe to stdin closes (the launcher ended, or
        // Process.destroy closed it along with the SIGTERM): then it exits as a stopped game does.
        while (System.in.read() != -1) {
        }
        System.exit(143);
    }
}
