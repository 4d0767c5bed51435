// Stand-in for Velocity's API.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import net.kyori.adventure.text.Component;

public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private final boolean duringConnect;
    private Notify result;

    public KickedFromServerEvent(Player player, RegisteredServer server, boolean duringConnect, Component reason) {
        this.player = player;
        this.server = server;
        this.duringConnect = duringConnect;
        // Always starts as Notify; Velocity's result types also offer disconnecting or redirecting
        // the player.
        this.result = Notify.create(reason);
    }
    public Player getPlayer() { return player; }
    public RegisteredServer getServer() { return server; }
    public boolean kickedDuringServerConnect() { return duringConnect; }
    public Notify getResult() { return result; }
    public void setResult(Notify result) { this.result = result; }

    /** Tells the player, who stays where he is. */
    public record Notify(Component message) {
        public static Notify create(Component message) { return new Notify(message); }
    }
}
