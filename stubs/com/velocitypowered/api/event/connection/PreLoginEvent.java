// Stand-in for Velocity's API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;
import net.kyori.adventure.text.Component;

public final class PreLoginEvent {
    private final Player connection;
    /**
     * Starts as null, read as allowed; Velocity's event starts with an allowed result.
     */
    private PreLoginComponentResult result;

    public PreLoginEvent(Player connection) { this.connection = connection; }
    public Player getConnection() { return connection; }
    public String getUsername() { return connection.getUsername(); }
    public PreLoginComponentResult getResult() { return result; }
    public void setResult(PreLoginComponentResult result) { this.result = result; }

    public record PreLoginComponentResult(Component reason) {
        public static PreLoginComponentResult denied(Component reason) { return new PreLoginComponentResult(reason); }
    }
}
