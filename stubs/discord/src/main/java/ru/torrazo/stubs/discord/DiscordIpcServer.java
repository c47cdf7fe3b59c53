// Plain stand-in for the Discord client's IPC socket, not Discord: listens on the unix socket discord-ipc-0 in
// $XDG_RUNTIME_DIR (else java.io.tmpdir), where the launcher's DiscordIpc looks on Linux, or in the directory given
// as the first argument. Frames are [op:int32 LE][length:int32 LE][UTF-8 JSON]: a handshake (op 0) is answered
// with READY, each frame (op 1) is printed and answered, a ping (op 3) with a pong, a close (op 2) ends the connection.
package ru.torrazo.stubs.discord;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiscordIpcServer {
    private static final Pattern NONCE = Pattern.compile("\"nonce\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern CMD = Pattern.compile("\"cmd\"\\s*:\\s*\"([^\"]*)\"");

    private DiscordIpcServer() {
    }

    public static void main(String[] args) throws Exception {
        String root = args.length > 0 ? args[0] : System.getenv().getOrDefault("XDG_RUNTIME_DIR", System.getProperty("java.io.tmpdir"));
        Path socket = Path.of(root).resolve("discord-ipc-0");
        Files.deleteIfExists(socket);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            socket.toFile().deleteOnExit();
            System.out.println("[discord] listening on " + socket);
            while (true) {
                SocketChannel ch = server.accept();
                Thread.ofVirtual().start(() -> serve(ch));
            }
        }
    }

    private static void serve(SocketChannel ch) {
        try (ch) {
            while (true) {
                ByteBuffer head = read(ch, 8);
                int op = head.getInt();
                String json = StandardCharsets.UTF_8.decode(read(ch, head.getInt())).toString();
                System.out.println("[discord] op " + op + " " + json);
                switch (op) {
                    // Discord checks the client id sent in the handshake and rejects a bad one;
                    // this server answers any handshake with the same READY and user.
                    case 0 -> write(ch, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,"
                            + "\"user\":{\"id\":\"1\",\"username\":\"stand-in\",\"discriminator\":\"0\"}},\"nonce\":null}");
                    // Discord answers each command with its own data, or with an error; here every
                    // command gets null data and only its cmd and nonce echoed back.
                    case 1 -> write(ch, 1, "{\"cmd\":\"" + group(CMD, json) + "\",\"evt\":null,\"data\":null,\"nonce\":\"" + group(NONCE, json) + "\"}");
                    case 3 -> write(ch, 4, json);
                    case 2 -> { return; }
                    default -> { }
                }
            }
        } catch (EOFException e) {
            System.out.println("[discord] client left");
        } catch (IOException e) {
            System.out.println("[discord] connection ended: " + e.getMessage());
        }
    }

    private static String group(Pattern p, String json) {
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static ByteBuffer read(SocketChannel ch, int n) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) if (ch.read(b) < 0) throw new EOFException();
        return b.flip();
    }

    private static void write(SocketChannel ch, int op, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(op).putInt(body.length).put(body).flip();
        while (b.hasRemaining()) ch.write(b);
    }
}
