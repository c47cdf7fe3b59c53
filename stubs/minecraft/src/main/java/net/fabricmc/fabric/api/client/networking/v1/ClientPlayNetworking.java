// Plain stand-in for Fabric API's ClientPlayNetworking, not the real one: the "server" is a set of
// channels it can receive, sends are encoded, printed and recorded, incoming payloads are decoded.
package net.fabricmc.fabric.api.client.networking.v1;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    /** Stand-in only: every payload sent, in order. */
    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Set<class_2960> serverChannels = Set.of();

    private ClientPlayNetworking() {
    }

    public record Sent(class_2960 channel, byte[] body) {
    }

    /** Stand-in only: the channels the server registered (its minecraft:register). */
    public static void setServerChannels(Collection<class_2960> channels) {
        serverChannels = Set.copyOf(channels);
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return serverChannels.contains(type.comp_2242());
    }

    /**
     * Sends without a join and without checking canSend, while Fabric API throws when not in game.
     */
    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        var codec = (class_9139<class_9129, class_8710>) PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered for C2S");
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        byte[] body = new byte[buf.readableBytes()];
        buf.method_52979(body);
        SENT.add(new Sent(id, body));
        System.out.println("[client] sent " + id + " " + new String(body, StandardCharsets.UTF_8));
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    /** Stand-in only: the server sent {@code body} on {@code channel}; decodes it and hands it to the receiver. */
    @SuppressWarnings("unchecked")
    public static boolean deliver(class_2960 channel, byte[] body) {
        var codec = (class_9139<class_9129, class_8710>) PayloadTypeRegistry.playS2C().codec(channel);
        var handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
        if (codec == null || handler == null) return false;
        handler.receive(codec.decode(new class_9129(body)), new Context() { });
        return true;
    }

    /** Stand-in only: forgets registries, receivers, listeners, server channels and sends. */
    public static void reset() {
        PayloadTypeRegistry.reset();
        RECEIVERS.clear();
        SENT.clear();
        serverChannels = Set.of();
        ClientPlayConnectionEvents.JOIN.clear();
        ClientPlayConnectionEvents.DISCONNECT.clear();
        C2SPlayChannelEvents.REGISTER.clear();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Empty here, while Fabric API's Context gives the client, the player and a response sender.
     */
    public interface Context {
    }
}
