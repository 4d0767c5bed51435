// Stand-in for Velocity's API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent.ComponentResult;
import com.velocitypowered.api.proxy.Player;

public final class LoginEvent {
    private final Player player;
    /**
     * Starts as null, which the stub proxy reads as allowed; Velocity's LoginEvent starts with an
     * allowed result and never holds null.
     */
    private ComponentResult result;

    public LoginEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
    public ComponentResult getResult() { return result; }
    public void setResult(ComponentResult result) { this.result = result; }
}
