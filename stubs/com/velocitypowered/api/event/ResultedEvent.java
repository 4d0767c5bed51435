// Stand-in for Velocity's API.
package com.velocitypowered.api.event;

import net.kyori.adventure.text.Component;

public interface ResultedEvent {
    /**
     * Carries no allowed flag.
     */
    record ComponentResult(Component reason) {
        public static ComponentResult denied(Component reason) { return new ComponentResult(reason); }
    }
}
