// Stand-in for Velocity's API.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/**
 * Lacks Velocity's previous-server accessor.
 */
public record ServerConnectedEvent(Player getPlayer, RegisteredServer getServer) {}
