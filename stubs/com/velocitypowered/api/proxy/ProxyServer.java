// Stand-in for Velocity's API and the stand-in proxy: it starts the plug-in and plays the proxy's
// part for the lines typed into it (README). It is its own command manager, configuration, channel
// registrar, plug-in manager and scheduler.
package com.velocitypowered.api.proxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.command.*;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.command.CommandExecuteEvent.CommandResult;
import com.velocitypowered.api.event.connection.*;
import com.velocitypowered.api.event.player.*;
import com.velocitypowered.api.event.proxy.*;
import com.velocitypowered.api.plugin.*;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.*;
import io.netty.buffer.Unpooled;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProxyServer {
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> perms = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final ScheduledExecutorService tasks = Executors.newScheduledThreadPool(1);
    private final CommandSource console = new CommandSource() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { print("console", message); }
    };
    private final PluginContainer container;
    private final Object plugin;

    /** Backends in the order they are tried, the first the initial one; "name!" refuses players. */
    public ProxyServer(Path dir, String... backends) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        for (String b : backends) {
            String name = b.replace("!", "");
            servers.put(name, new RegisteredServer(name, b.endsWith("!"), ConcurrentHashMap.newKeySet()));
        }
        JsonObject d = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/velocity-plugin.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        PluginDescription desc = new PluginDescription(d.get("id").getAsString(),
                Optional.of(d.get("name").getAsString()), Optional.of(d.get("version").getAsString()));
        container = () -> desc;
        Files.createDirectories(dir);
        plugin = Class.forName(d.get("main").getAsString()).getConstructor(ProxyServer.class, Logger.class, Path.class)
                .newInstance(this, LoggerFactory.getLogger(desc.getId()), dir);
        fire(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = new ProxyServer(Path.of("run"), args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l = in.readLine(); ; l = in.readLine()) {
            try {
                if (!proxy.line(l == null ? "stop" : l)) System.exit(0);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** One line typed into the proxy; false after stop. */
    public boolean line(String line) {
        String[] w = line.split(" ", 3);
        Player p = w.length > 1 ? players.get(w[1]) : null;
        switch (w[0]) {
            case "join" -> join(new Player(this, w[1], w.length > 2 ? w[2] : "127.0.0.1"));
            case "go" -> connect(p, servers.get(w[2]));
            case "brand" -> fire(new PlayerClientBrandEvent(p, w[2]));
            case "chat" -> fire(new PlayerChatEvent(p, w[2]));
            case "cmd" -> executeAsync(p, w[2]);
            case "plugin" -> {
                String[] m = w[2].split(" ", 2);
                p.channel.writeInbound(new Player.PluginMessagePacket(m[0], Unpooled.copiedBuffer(m[1], StandardCharsets.UTF_8)));
            }
            case "perm" -> perms.computeIfAbsent(w[1], k -> ConcurrentHashMap.newKeySet()).add(w[2]);
            case "tab" -> System.out.println(commands.get(w[1]).suggest(invocation(console, line.substring(4))));
            case "ping" -> print("ping " + players.size() + "/500", fire(new ProxyPingEvent(new ServerPing(
                    Component.text("A proxy"), new ServerPing.Players(500)))).getPing().getDescription());
            case "quit" -> leave(p);
            case "stop" -> {
                fire(new ProxyShutdownEvent());
                tasks.shutdownNow();
                return false;
            }
            default -> executeAsync(console, line);
        }
        return true;
    }

    private <E> E fire(E event) {
        for (Method m : plugin.getClass().getMethods()) {
            if (!m.isAnnotationPresent(Subscribe.class) || m.getParameterTypes()[0] != event.getClass()) continue;
            try {
                m.invoke(plugin, event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        return event;
    }

    static void print(String to, Component message) {
        System.out.println("-> " + to + ": " + GsonComponentSerializer.gson().serialize(message));
    }

    boolean has(String name, String permission) { return perms.getOrDefault(name, Set.of()).contains(permission); }

    private void join(Player p) {
        PreLoginEvent.PreLoginComponentResult pre = fire(new PreLoginEvent(p)).getResult();
        ResultedEvent.ComponentResult login = pre == null ? fire(new LoginEvent(p)).getResult() : null;
        if (pre != null || login != null) {
            p.disconnect(pre != null ? pre.reason() : login.reason());
            return;
        }
        players.put(p.getUsername(), p);
        fire(new PostLoginEvent(p));
        p.channel.runPendingTasks();
        connect(p, fire(new PlayerChooseInitialServerEvent(p, servers.values().iterator().next())).getInitialServer());
    }

    void connect(Player p, RegisteredServer target) {
        RegisteredServer s = fire(new ServerPreConnectEvent(p, target)).getResult().getServer().orElse(null);
        if (s == null) return;
        String name = s.getServerInfo().getName();
        if (s.refuses()) {
            Component kick = fire(new KickedFromServerEvent(p, s, true,
                    Component.text(name + " refuses this client"))).getResult().message();
            if (p.server == null) p.disconnect(kick);
            else p.sendMessage(kick);
            return;
        }
        if (p.server != null) p.server.getPlayersConnected().remove(p);
        p.server = s;
        s.getPlayersConnected().add(p);
        System.out.println(p.getUsername() + " is on " + name);
        fire(new ServerConnectedEvent(p, s));
    }

    void leave(Player p) {
        if (players.remove(p.getUsername()) == null) return;
        if (p.server != null) p.server.getPlayersConnected().remove(p);
        p.channel.close();
        System.out.println(p.getUsername() + " left");
        fire(new DisconnectEvent(p));
    }

    void pluginMessage(Player p, Player.PluginMessagePacket m) {
        String text = m.content().toString(StandardCharsets.UTF_8);
        m.content().release();
        boolean handled = fire(new PluginMessageEvent(p, MinecraftChannelIdentifier.from(m.getChannel())))
                .getResult().isHandled();
        System.out.println((handled ? "proxy handled " : backend(p)) + m.getChannel() + " " + text);
    }

    private static String backend(Player p) {
        return "[" + (p.server == null ? "?" : p.server.getServerInfo().getName()) + "] ";
    }

    private static SimpleCommand.Invocation invocation(CommandSource source, String line) {
        String[] a = line.split(" ", -1);
        return new SimpleCommand.Invocation(source, Arrays.copyOfRange(a, 1, a.length));
    }

    // ---- the proxy's API ----
    public ProxyServer getCommandManager() { return this; }
    public ProxyServer getConfiguration() { return this; }
    public ProxyServer getChannelRegistrar() { return this; }
    public ProxyServer getPluginManager() { return this; }
    public ProxyServer getScheduler() { return this; }
    public CommandSource getConsoleCommandSource() { return console; }
    /**
     * Fixed at 500 here; Velocity reads it from its configuration.
     */
    public int getShowMaxPlayers() { return 500; }
    public Collection<PluginContainer> getPlugins() { return List.of(container); }
    /**
     * Empty body: every channel reaches PluginMessageEvent here, while Velocity fires that event
     * only for registered channels.
     */
    public void register(MinecraftChannelIdentifier... channels) {}
    public Collection<Player> getAllPlayers() { return players.values(); }
    public int getPlayerCount() { return players.size(); }
    public Optional<Player> getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst();
    }
    public Collection<RegisteredServer> getAllServers() { return servers.values(); }
    /**
     * The name must match exactly here; Velocity's lookup ignores case.
     */
    public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name)); }
    public void sendMessage(Component message) { print("everyone", message); }

    /** A command runs unless the event denies it or forwards it to the player's backend. */
    public void executeAsync(CommandSource source, String line) {
        CommandResult r = fire(new CommandExecuteEvent(source, line)).getResult();
        if (r == CommandResult.FORWARD) System.out.println(backend((Player) source) + "/" + line);
        if (r != CommandResult.ALLOWED) return;
        SimpleCommand c = commands.get(line.split(" ")[0]);
        SimpleCommand.Invocation inv = invocation(source, line);
        if (c != null && c.hasPermission(inv)) c.execute(inv);
        else source.sendMessage(Component.text("Unknown command or no permission: /" + line));
    }

    public Meta metaBuilder(String alias) { return new Meta(new ArrayList<>()).aliases(alias); }
    public void register(Meta meta, SimpleCommand command) { for (String a : meta.aliases) commands.put(a, command); }

    public record Meta(List<String> aliases) {
        public Meta aliases(String... names) { aliases.addAll(List.of(names)); return this; }
        public Meta plugin(Object plugin) { return this; }
        public Meta build() { return this; }
    }

    /**
     * The plugin argument is ignored, and schedule returns nothing; Velocity's schedule returns a
     * ScheduledTask that can cancel it.
     */
    public Task buildTask(Object plugin, Runnable task) { return new Task(task); }

    public final class Task {
        private final Runnable task;
        private long delay, repeat;
        Task(Runnable task) { this.task = task; }
        public Task delay(long time, TimeUnit unit) { delay = unit.toMillis(time); return this; }
        public Task repeat(long time, TimeUnit unit) { repeat = unit.toMillis(time); return this; }
        public void schedule() {
            if (repeat > 0) tasks.scheduleAtFixedRate(task, delay, repeat, TimeUnit.MILLISECONDS);
            else tasks.schedule(task, delay, TimeUnit.MILLISECONDS);
        }
    }
}
