// Stand-in for Velocity's API.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

/**
 * Carries no message bytes, unlike Velocity's event, which gives them through getData().
 */
public final class PluginMessageEvent {
    private final Object source;
    private final MinecraftChannelIdentifier identifier;
    private ForwardResult result = new ForwardResult(false);

    public PluginMessageEvent(Object source, MinecraftChannelIdentifier identifier) { this.source = source; this.identifier = identifier; }
    public Object getSource() { return source; }
    public MinecraftChannelIdentifier getIdentifier() { return identifier; }
    public ForwardResult getResult() { return result; }
    public void setResult(ForwardResult result) { this.result = result; }

    public record ForwardResult(boolean isHandled) {
        public static ForwardResult handled() { return new ForwardResult(true); }
    }
}
