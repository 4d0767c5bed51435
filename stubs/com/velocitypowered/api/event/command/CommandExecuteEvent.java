// Stand-in for Velocity's API.
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;

public final class CommandExecuteEvent {
    private final CommandSource source;
    private final String command;
    private CommandResult result = CommandResult.ALLOWED;

    public CommandExecuteEvent(CommandSource source, String command) { this.source = source; this.command = command; }
    public CommandSource getCommandSource() { return source; }
    public String getCommand() { return command; }
    public CommandResult getResult() { return result; }
    public void setResult(CommandResult result) { this.result = result; }

    /**
     * Three fixed results here; Velocity's CommandResult can also carry a rewritten command.
     */
    public enum CommandResult {
        ALLOWED, DENIED, FORWARD;
        public static CommandResult denied() { return DENIED; }
        public static CommandResult forwardToServer() { return FORWARD; }
    }
}
