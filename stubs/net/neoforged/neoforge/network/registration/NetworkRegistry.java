// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * The registered payload types and an in-process loopback between the one client and the server:
 * sending encodes the payload into a {@link FriendlyByteBuf} with its codec, decodes it again and
 * calls the handler with a context for the player. Payloads for a player other than the connected
 * client's are encoded and decoded too, then only kept in the log. Every send is logged for tests.
 */
public final class NetworkRegistry {
    /** Which way a payload type may travel. */
    public enum Flow {
        TO_SERVER,
        TO_CLIENT
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Flow flow, String version) {
    }

    /**
     * One payload sent: its way, the server-side player it concerns (null when no client was connected),
     * the decoded copy, and whether a handler ran.
     */
    public record Sent(Flow flow, ServerPlayer player, CustomPacketPayload payload, boolean delivered) {
    }

    private static final Map<Identifier, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
    private static final List<Sent> LOG = new ArrayList<>();
    private static ServerPlayer clientConnection;
    private static Supplier<? extends Player> clientPlayer;

    private NetworkRegistry() {}

    static void register(Registration<?> registration) {
        Identifier id = registration.type().id();
        if (REGISTRATIONS.containsKey(id)) {
            throw new IllegalStateException("Payload " + id + " is already registered");
        }
        REGISTRATIONS.put(id, registration);
    }

    public static Collection<Registration<?>> registrations() {
        return Collections.unmodifiableCollection(REGISTRATIONS.values());
    }

    public static Registration<?> get(Identifier id) {
        return REGISTRATIONS.get(id);
    }

    /**
     * Connects the one client: {@code serverSide} is its player on the server (found again by UUID,
     * so a respawned player object still counts), {@code clientSide} gives the client's own player.
     */
    public static void connectClient(ServerPlayer serverSide, Supplier<? extends Player> clientSide) {
        clientConnection = serverSide;
        clientPlayer = clientSide;
    }

    public static void disconnectClient() {
        clientConnection = null;
        clientPlayer = null;
    }

    /** Everything sent so far, oldest first. */
    public static List<Sent> sent() {
        return Collections.unmodifiableList(LOG);
    }

    public static void clearLog() {
        LOG.clear();
    }

    /** Forgets the registrations, the client and the log (for a fresh start in the same JVM). */
    public static void reset() {
        REGISTRATIONS.clear();
        LOG.clear();
        disconnectClient();
    }

    /**
     * From the client to the server; the handler's player is the client's server-side player. With no
     * client connected (a client-only test) the payload is only encoded, decoded and logged.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        Registration<?> reg = registration(payload, Flow.TO_SERVER);
        if (clientConnection == null) {
            LOG.add(new Sent(Flow.TO_SERVER, null, roundTrip(reg, payload), false));
            return;
        }
        ServerPlayer sender = currentServerPlayer();
        CustomPacketPayload copy = roundTrip(reg, payload);
        LOG.add(new Sent(Flow.TO_SERVER, sender, copy, true));
        handle(reg, copy, sender);
    }

    /** From the server to one player; handled on the client when that player is the connected one. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> reg = registration(payload, Flow.TO_CLIENT);
        boolean connected = clientConnection != null && clientPlayer != null
                && player.getUUID().equals(clientConnection.getUUID());
        CustomPacketPayload copy = roundTrip(reg, payload);
        LOG.add(new Sent(Flow.TO_CLIENT, player, copy, connected));
        if (connected) handle(reg, copy, clientPlayer.get());
    }

    private static ServerPlayer currentServerPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer now = server.getPlayerList().getPlayer(clientConnection.getUUID());
            if (now != null) return now;
        }
        return clientConnection;
    }

    private static Registration<?> registration(CustomPacketPayload payload, Flow flow) {
        Identifier id = payload.type().id();
        Registration<?> reg = REGISTRATIONS.get(id);
        if (reg == null) {
            throw new IllegalStateException("Payload " + id + " is not registered");
        }
        if (reg.flow() != flow) {
            throw new IllegalStateException("Payload " + id + " may not be sent " + (flow == Flow.TO_SERVER ? "to the server" : "to the client"));
        }
        return reg;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Registration<T> reg, CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        reg.codec().encode(buf, (T) payload);
        T copy = reg.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + reg.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Registration<T> reg, CustomPacketPayload copy, Player player) {
        reg.handler().handle((T) copy, new Context(player));
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            // Already on the game thread: run now, so an exception reaches the sender.
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
