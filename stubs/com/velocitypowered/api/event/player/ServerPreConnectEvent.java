// Stand-in for Velocity's API.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;

public final class ServerPreConnectEvent {
    private final Player player;
    private ServerResult result;

    /**
     * Keeps no original target, so Velocity's getOriginalServer has no counterpart here.
     */
    public ServerPreConnectEvent(Player player, RegisteredServer target) { this.player = player; this.result = ServerResult.allowed(target); }
    public Player getPlayer() { return player; }
    public ServerResult getResult() { return result; }
    public void setResult(ServerResult result) { this.result = result; }

    /** Denied when it has no server. */
    public record ServerResult(RegisteredServer server) {
        public static ServerResult allowed(RegisteredServer server) { return new ServerResult(server); }
        public static ServerResult denied() { return new ServerResult(null); }
        public Optional<RegisteredServer> getServer() { return Optional.ofNullable(server); }
    }
}
