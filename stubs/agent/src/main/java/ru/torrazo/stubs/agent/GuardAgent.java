// Plain stand-in for the anticheat agent (/agent/mcrt.jar), not the real one. Started with
// -javaagent:<jar>=port=<n>,tokenFile=<path>, it connects to the launcher's loopback IPC server, signs in with
// the token (auth.hello) and speaks its JSON lines: game.heartbeat every 5 s, and game.class_scan of the loaded
// classes against a few known cheat packages 5 s after start and then every minute. What it hears is printed.
package ru.torrazo.stubs.agent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class GuardAgent {
    private static final List<String> CHEATS = List.of("meteordevelopment.", "net.wurstclient.", "baritone.", "net.ccbluex.");

    private GuardAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        Map<String, String> o = new HashMap<>();
        for (String kv : String.valueOf(args).split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) o.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        Thread t = new Thread(() -> run(o, inst), "guard-agent");
        t.setDaemon(true);
        t.start();
    }

    private static void run(Map<String, String> o, Instrumentation inst) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(o.get("port")))) {
            String token = Files.readString(Path.of(o.get("tokenFile"))).trim();
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out.println("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"auth.hello\",\"params\":{\"token\":\"" + token + "\"}}");
            System.out.println("[agent] auth.hello -> " + in.readLine());
            System.out.println("[agent] game.heartbeat every 5 s");
            for (int n = 0; ; n++) {
                out.println("{\"jsonrpc\":\"2.0\",\"method\":\"game.heartbeat\",\"params\":{}}");
                if (n % 12 == 1) {
                    String found = Arrays.stream(inst.getAllLoadedClasses()).map(Class::getName)
                            .filter(c -> CHEATS.stream().anyMatch(c::startsWith)).distinct().limit(64).collect(Collectors.joining(","));
                    out.println("{\"jsonrpc\":\"2.0\",\"id\":" + (n + 2) + ",\"method\":\"game.class_scan\",\"params\":{\"foundClasses\":\"" + found + "\"}}");
                    System.out.println("[agent] game.class_scan [" + found + "] -> " + in.readLine());
                }
                Thread.sleep(5000);
            }
        } catch (Exception e) {
            System.out.println("[agent] IPC unavailable: " + e);
        }
    }
}
