// Stand-in for Velocity's API.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class PlayerChooseInitialServerEvent {
    private final Player player;
    private RegisteredServer initial;

    public PlayerChooseInitialServerEvent(Player player, RegisteredServer initial) { this.player = player; this.initial = initial; }
    public Player getPlayer() { return player; }
    /**
     * Plain, possibly null; Velocity returns an Optional.
     */
    public RegisteredServer getInitialServer() { return initial; }
    public void setInitialServer(RegisteredServer server) { this.initial = server; }
}
