// Stand-in for Velocity's API and a player of the stand-in proxy; what he is sent is printed. His
// client's netty channel has handlers named minecraft-decoder and minecraft-encoder; what comes out
// of its pipeline goes to the proxy as a plug-in message.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import io.netty.buffer.ByteBuf;
import io.netty.channel.*;
import io.netty.channel.embedded.EmbeddedChannel;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.text.Component;

public final class Player implements CommandSource {
    private final ProxyServer proxy;
    private final String name;
    private final InetSocketAddress address;
    private final UUID id;
    final EmbeddedChannel channel = new EmbeddedChannel();
    RegisteredServer server;

    Player(ProxyServer proxy, String name, String ip) {
        this.proxy = proxy;
        this.name = name;
        this.address = new InetSocketAddress(ip, 25565);
        // Always the offline-mode UUID of the name here; Velocity in online mode gives the
        // account's UUID.
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        channel.pipeline().addLast("minecraft-decoder", new ChannelInboundHandlerAdapter())
                .addLast("minecraft-encoder", new ChannelOutboundHandlerAdapter())
                .addLast(new ChannelInboundHandlerAdapter() {
                    @Override public void channelRead(ChannelHandlerContext ctx, Object msg) {
                        proxy.pluginMessage(Player.this, (PluginMessagePacket) msg);
                    }
                });
    }

    public UUID getUniqueId() { return id; }
    public String getUsername() { return name; }
    public InetSocketAddress getRemoteAddress() { return address; }
    public Optional<RegisteredServer> getCurrentServer() { return Optional.ofNullable(server); }
    @Override public boolean hasPermission(String permission) { return proxy.has(name, permission); }
    @Override public void sendMessage(Component message) { ProxyServer.print(name, message); }
    public ConnectionRequest createConnectionRequest(RegisteredServer target) { return new ConnectionRequest(this, target); }

    public void disconnect(Component reason) {
        ProxyServer.print(name + " (disconnected)", reason);
        proxy.leave(this);
    }

    /** The connection, as the proxy's inside reaches it. */
    public Player getConnection() { return this; }
    public Channel getChannel() { return channel; }

    public record ConnectionRequest(Player player, RegisteredServer target) {
        /**
         * Connects at once, in the caller's thread, before returning; Velocity's fireAndForget
         * starts the connection and returns without waiting.
         */
        public void fireAndForget() { player.proxy.connect(player, target); }
    }

    /** A plug-in message from the client, as the channel reads it. */
    public record PluginMessagePacket(String getChannel, ByteBuf content) {}
}
