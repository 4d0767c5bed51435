// Stand-in for Velocity's API and a backend of the stand-in proxy: what it is sent is printed; a
// refusing backend takes no player and answers no ping.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public record RegisteredServer(String getName, boolean refuses, Collection<Player> getPlayersConnected) {
    /** The server is its own info. */
    public RegisteredServer getServerInfo() { return this; }

    public boolean sendPluginMessage(MinecraftChannelIdentifier channel, byte[] data) {
        System.out.println("[" + getName + "] " + channel.getId() + " " + new String(data, StandardCharsets.UTF_8));
        return true;
    }

    public CompletableFuture<ServerPing> ping() {
        // A refusing backend's future never completes here; Velocity's fails when the backend
        // can't be reached.
        return refuses ? new CompletableFuture<>() : CompletableFuture.completedFuture(new ServerPing(null, null));
    }
}
