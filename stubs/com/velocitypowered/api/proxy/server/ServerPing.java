// Stand-in for Velocity's API.
package com.velocitypowered.api.proxy.server;

import java.util.Optional;
import net.kyori.adventure.text.Component;

public final class ServerPing {
    private Component description;
    private final Players players;

    public ServerPing(Component description, Players players) { this.description = description; this.players = players; }
    public Component getDescription() { return description; }
    public Optional<Players> getPlayers() { return Optional.ofNullable(players); }
    /**
     * Returns a mutable copy, not Velocity's separate Builder type.
     */
    public ServerPing asBuilder() { return new ServerPing(description, players); }
    public ServerPing description(Component description) { this.description = description; return this; }
    public ServerPing build() { return this; }

    public record Players(int getMax) {}
}
