/*
 * Connects a Velocity proxy to CruxServerCore, Network and NetHub. It implements both Platform
 * interfaces, so those cores can list players and servers, send messages and kicks, and schedule
 * work through the proxy. The event handlers pass login, ping, connect, chat and quit events on to
 * net, hub and core. A non-null String returned by them is treated as a denial or notice and shown
 * as section-coded text. A mod-server flow reads the "mod" section of network.json, tells a player
 * who is kicked while switching which loader and version a server needs, and keeps the player's
 * answer for ten minutes to pick their next initial server. hub only exists after onInit, so
 * handlers that can fire earlier check it for null.
 */
package crux.server.velocity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.PlayerClientBrandEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerPing;

import crux.server.CruxServerCore;
import crux.server.core.L;
import crux.server.core.NetHub;
import crux.server.core.NetQueue;
import crux.server.core.Network;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

public final class CruxVelocity implements CruxServerCore.Platform, NetHub.Platform {
    /**
     * Used both to register the plugin-message channel and to send notices to backends;
     * player-sent messages on it are swallowed in onMessage.
     */
    private static final MinecraftChannelIdentifier CHANNEL =
            MinecraftChannelIdentifier.from("crux:main");

    private final ProxyServer proxy;
    private final Logger logger;
    private final CruxServerCore core;
    private final Network net;
    private final Path dir;
    /**
     * Assigned in onInit after core and net are loaded; event handlers test for null before using
     * it.
     */
    private NetHub hub;

    @Inject
    public CruxVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path dir) {
        this.proxy = proxy;
        this.logger = logger;
        this.dir = dir;
        // Both cores share the plugin data directory; their load() calls happen later, in onInit.
        this.core = new CruxServerCore(this, dir.resolve("crux.properties"), true);
        this.net = new Network(this, dir);
    }

    @Override public void console(String command) {
        // Runs asynchronously as the console source; the returned future is not awaited, so
        // failures are not reported back to the caller.
        proxy.getCommandManager().executeAsync(proxy.getConsoleCommandSource(), command);
    }
    @Override public String kind() { return "velocity"; }
    @Override public int maxPlayers() { return proxy.getConfiguration().getShowMaxPlayers(); }

    private static Component legacy(String s) {
        // Every string from core, net and L passes through here, so it may carry section-sign
        // colour codes.
        return LegacyComponentSerializer.legacySection().deserialize(s);
    }

    // ---- proxy platform ----
    @Override public List<Network.Proxy.Online> online() {
        List<Network.Proxy.Online> l = new ArrayList<>();
        for (Player p : proxy.getAllPlayers()) {
            // A player who is still between servers is reported with "?" as the server name.
            l.add(new Network.Proxy.Online(p.getUniqueId(), p.getUsername(),
                    p.getCurrentServer().map(c -> c.getServerInfo().getName()).orElse("?")));
        }
        return l;
    }
    @Override public void kick(UUID id, String reason) {
        proxy.getPlayer(id).ifPresent(p -> p.disconnect(legacy(reason)));
    }
    @Override public boolean send(UUID id, String server) {
        Optional<RegisteredServer> s = proxy.getServer(server);
        Optional<Player> p = proxy.getPlayer(id);
        // Returns false for an unknown player or server name; true only means the request was
        // fired, not that the switch succeeded.
        if (s.isEmpty() || p.isEmpty()) return false;
        p.get().createConnectionRequest(s.get()).fireAndForget();
        return true;
    }
    @Override public Map<String, Integer> servers() {
        // LinkedHashMap keeps the proxy's server order; each value is the player count on that
        // backend.
        Map<String, Integer> m = new LinkedHashMap<>();
        for (RegisteredServer s : proxy.getAllServers()) {
            m.put(s.getServerInfo().getName(), s.getPlayersConnected().size());
        }
        return m;
    }
    @Override public void broadcast(String message) { proxy.sendMessage(legacy(message)); }
    @Override public void message(UUID id, String message) {
        proxy.getPlayer(id).ifPresent(p -> p.sendMessage(legacy(message)));
    }
    @Override public boolean isCrux(UUID id) {
        // Crux status is looked up by username in core, not by UUID; offline players give false.
        return proxy.getPlayer(id).map(p -> core.isCruxPlayer(p.getUsername())).orElse(false);
    }
    @Override public boolean raw(UUID id, String json) {
        Optional<Player> p = proxy.getPlayer(id);
        // Offline players give false; malformed JSON makes the Gson serializer throw a
        // RuntimeException, which is also turned into false.
        if (p.isEmpty()) return false;
        try {
            p.get().sendMessage(GsonComponentSerializer
                    .gson().deserialize(json));
            return true;
        } catch (RuntimeException e) { return false; }
    }
    @Override public boolean has(UUID id, String node) {
        return proxy.getPlayer(id).map(p -> p.hasPermission(node)).orElse(false);
    }
    @Override public boolean hasPlugin(String name) {
        for (PluginContainer c : proxy.getPluginManager().getPlugins()) {
            PluginDescription d = c.getDescription();
            // A plugin matches when either its id or its optional display name satisfies
            // Network.pluginMatch.
            if (Network.pluginMatch(d.getId(), name)
                    || d.getName().map(n -> Network.pluginMatch(n, name)).orElse(false)) return true;
        }
        return false;
    }
    @Override public void ping(String server, Consumer<Boolean> done) {
        Optional<RegisteredServer> s = proxy.getServer(server);
        if (s.isEmpty()) { done.accept(false); return; }
        // done gets true only if the ping answers within 5 seconds without error; an unknown
        // server name answers false at once, and otherwise the callback runs on whichever thread
        // completes the future.
        s.get().ping().orTimeout(5, TimeUnit.SECONDS).whenComplete((p, e) -> done.accept(e == null));
    }
    @Override public List<String> plugins() {
        List<String> l = new ArrayList<>();
        for (PluginContainer c : proxy.getPluginManager().getPlugins()) {
            PluginDescription d = c.getDescription();
            // The display name is preferred over the id, with the version appended after a space
            // when present, e.g. name Foo and version 2 give "Foo 2".
            l.add(d.getName().orElse(d.getId()) + d.getVersion().map(v -> " " + v).orElse(""));
        }
        return l;
    }

    // ---- proxy events ----
    @Subscribe
    public void onPreLogin(PreLoginEvent e) {
        InetSocketAddress addr = e.getConnection().getRemoteAddress();
        // The address may be unresolved, in which case null is passed as the IP; a null result
        // from preLogin lets the login continue.
        String deny = net.preLogin(e.getUsername(),
                addr != null && addr.getAddress() != null ? addr.getAddress().getHostAddress() : null);
        if (deny != null) e.setResult(PreLoginEvent.PreLoginComponentResult.denied(legacy(deny)));
    }

    @Subscribe
    public void onPing(ProxyPingEvent e) {
        ServerPing ping = e.getPing();
        // The max player count comes from the existing ping, or 0 when it has no players section;
        // a null motd leaves the ping untouched.
        String m = net.motd(proxy.getPlayerCount(),
                ping.getPlayers().map(ServerPing.Players::getMax).orElse(0));
        if (m != null) e.setPing(ping.asBuilder().description(legacy(m)).build());
    }

    @Subscribe
    public void onLogin(LoginEvent e) {
        // Holders of crux.maintenance.bypass are flagged so net can let them past maintenance
        // denials.
        String deny = net.login(e.getPlayer().getUniqueId(),
                e.getPlayer().hasPermission("crux.maintenance.bypass"));
        if (deny != null) e.setResult(ResultedEvent.ComponentResult.denied(legacy(deny)));
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent e) {
        // las respuestas netmod del jugador pasan por netmodAnswer
        StreamPackVelocity.watch(e.getPlayer(), this::netmodAnswer);
        // The netmod watcher is attached before net and hub learn of the join, so answers are
        // routed from the start of the session.
        InetSocketAddress addr = e.getPlayer().getRemoteAddress();
        net.joined(e.getPlayer().getUniqueId(), e.getPlayer().getUsername(),
                addr != null && addr.getAddress() != null ? addr.getAddress().getHostAddress() : null);
        if (hub != null) hub.joined(e.getPlayer().getUniqueId(), e.getPlayer().getUsername());
    }

    @Subscribe
    public void onConnected(ServerConnectedEvent e) {
        // Called on every completed backend connection, including the first one after login.
        if (hub != null) hub.switched(e.getPlayer().getUniqueId(), e.getPlayer().getUsername(),
                e.getServer().getServerInfo().getName());
    }

    @Subscribe
    public void onChat(PlayerChatEvent e) {
        // The server name is null when the player is not yet on a backend.
        if (hub != null) hub.chat(e.getPlayer().getUsername(),
                e.getPlayer().getCurrentServer().map(c -> c.getServerInfo().getName()).orElse(null),
                e.getMessage());
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent e) {
        // The API registration is withdrawn before the hub is stopped.
        net.registerApi(false);
        if (hub != null) hub.stop();
    }

    /** Servidor de mods declarado en network.json. */
    private record ModServer(String loader, String mc, String title) {}
    /**
     * Immutable snapshot keyed by lower-cased server name; volatile so event threads see the
     * latest one published by modServers().
     */
    private volatile Map<String, ModServer> modServers = Map.of();
    /**
     * -1 cannot match the 0 used for a missing file, so the first call always reads.
     */
    private volatile long modServersAt = -1;
    /** Servidor destino pendiente por jugador, con su caducidad. */
    private final Map<UUID, Map.Entry<String, Long>> relaunchTo = new ConcurrentHashMap<>();

    /**
     * Rereads network.json only when its modification time changes: a missing file counts as 0 and
     * caches an empty map. Any parse or IO error is logged and leaves both the old map and its
     * timestamp, so the next call tries again.
     */
    private Map<String, ModServer> modServers() {
        Path f = dir.resolve("network.json");
        try {
            long at = Files.exists(f) ? Files.getLastModifiedTime(f).toMillis() : 0;
            if (at == modServersAt) return modServers;
            Map<String, ModServer> m = new LinkedHashMap<>();
            if (at > 0) {
                JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                // A missing or non-object "mod" section yields no servers; an entry whose value is
                // not an object throws, and the whole reload is discarded by the catch.
                if (o.has("mod") && o.get("mod").isJsonObject())
                    for (Map.Entry<String, JsonElement> en : o.getAsJsonObject("mod").entrySet()) {
                        JsonObject v = en.getValue().getAsJsonObject();
                        // Keys are lower-cased so lookups in onKicked and netmodAnswer ignore
                        // case.
                        m.put(en.getKey().toLowerCase(Locale.ROOT),
                                new ModServer(str(v, "loader"), str(v, "mc"), str(v, "title")));
                    }
            }
            // The map is published before the timestamp, so a reader that sees the new time also
            // finds the new map.
            modServers = Map.copyOf(m);
            modServersAt = at;
        } catch (Exception ex) {
            logger.warn("[Crux] network.json: " + ex);
        }
        return modServers;
    }

    private static String str(JsonObject o, String k) {
        // Missing or non-primitive fields become "", so ModServer never holds null.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static String loaderName(String loader) {
        // Matching is exact and case-sensitive: "fabric" gives "Fabric", while "Fabric" or an
        // unknown id such as "quilt" is returned unchanged.
        return switch (loader) {
            case "forge" -> "Forge";
            case "neoforge" -> "NeoForge";
            case "fabric" -> "Fabric";
            default -> loader;
        };
    }

    /** Kick al conectar a un servidor de mods: avisar del loader y la version necesarios. */
    @Subscribe
    public void onKicked(KickedFromServerEvent e) {
        // Only kicks during a connection attempt by a player who is already on some backend are
        // handled; kicks at initial join are left to Velocity.
        if (!e.kickedDuringServerConnect() || e.getPlayer().getCurrentServer().isEmpty()) return;
        String name = e.getServer().getServerInfo().getName();
        // Servers that are not declared in network.json keep the normal kick behaviour.
        ModServer m = modServers().get(name.toLowerCase(Locale.ROOT));
        if (m == null) return;

        Player p = e.getPlayer();
        // For example, loader "fabric" with mc value v gives "Fabric v", which replaces {0} in the
        // message.
        String need = loaderName(m.loader()) + " " + m.mc();
        if (core.isCruxPlayer(p.getUsername())) {
            // aviso netmod para el cliente Crux
            JsonObject o = new JsonObject();
            // The payload rides as the argument of a translatable "crux.api" component; the title
            // falls back to the server name when it is empty.
            o.addProperty("t", "netmod");
            o.addProperty("server", name);
            o.addProperty("title", m.title().isEmpty() ? name : m.title());
            o.addProperty("loader", m.loader());
            o.addProperty("mc", m.mc());
            p.sendMessage(Component.translatable("crux.api", Component.text(o.toString())));
            // Notify keeps the player on their current server and shows the message instead of
            // disconnecting them.
            e.setResult(KickedFromServerEvent.Notify.create(
                    legacy(L.t("p.netmod_ask").replace("{0}", need))));
        } else {
            e.setResult(KickedFromServerEvent.Notify.create(
                    legacy(L.t("p.netmod_other").replace("{0}", need))));
        }
    }

    /** Respuesta del cliente a la notificacion: recordar el destino durante 10 minutos. */
    private boolean netmodAnswer(Player p, String text) {
        // Any text with the "netmod go " prefix counts as consumed (true), even when the named
        // server is unknown. Only a declared mod server that is also registered on the proxy is
        // stored, with an expiry of now plus 600000 ms. The name is kept as typed and resolved
        // again by onChooseServer.
        if (!text.startsWith("netmod go ")) return false;
        String server = text.substring("netmod go ".length()).trim();
        if (modServers().containsKey(server.toLowerCase(Locale.ROOT))
                && proxy.getServer(server).isPresent()) {
            relaunchTo.put(p.getUniqueId(), Map.entry(server, System.currentTimeMillis() + 600_000));
            // Expired entries are only pruned once the map grows past 1000 players.
            if (relaunchTo.size() > 1000)
                relaunchTo.values().removeIf(v -> v.getValue() < System.currentTimeMillis());
        }
        return true;
    }

    @Subscribe
    public void onChooseServer(PlayerChooseInitialServerEvent e) {
        // The entry is removed whether or not it is used, so a stored target applies to one login
        // at most and an expired one is dropped.
        var to = relaunchTo.remove(e.getPlayer().getUniqueId());
        if (to != null && to.getValue() >= System.currentTimeMillis())
            proxy.getServer(to.getKey()).ifPresent(e::setInitialServer);
    }

    @Subscribe
    public void onServer(ServerPreConnectEvent e) {
        // Nothing to check when an earlier handler already cleared the target.
        Optional<RegisteredServer> target = e.getResult().getServer();
        if (target.isEmpty()) return;
        // Maintenance denial runs before queue routing, and the denied player gets the reason as a
        // chat message.
        String deny = net.serverDeny(target.get().getServerInfo().getName(),
                e.getPlayer().hasPermission("crux.maintenance.bypass"));
        if (deny != null) {
            e.setResult(ServerPreConnectEvent.ServerResult.denied());
            e.getPlayer().sendMessage(legacy(deny));
            return;
        }
        // The last argument is true when the player has no current server, i.e. on the first
        // connection after login.
        NetQueue.Route r = net.connect(e.getPlayer().getUniqueId(),
                target.get().getServerInfo().getName(),
                e.getPlayer().getCurrentServer().isEmpty());
        // null means net leaves the connection as Velocity decided it.
        if (r == null) return;
        if (r.server() != null) {
            // A route naming a server redirects there; if that name is not registered, the
            // original target stays.
            proxy.getServer(r.server()).ifPresent(s -> e.setResult(ServerPreConnectEvent.ServerResult.allowed(s)));
        } else {
            e.setResult(ServerPreConnectEvent.ServerResult.denied());
        }
        if (r.message() != null) e.getPlayer().sendMessage(legacy(r.message()));
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent e) {
        // core and net must be loaded before NetHub is built from net; the API is registered
        // before hub.load().
        core.load();
        net.load();
        hub = new NetHub(this, net, dir);
        net.registerApi(true);
        hub.load();
        proxy.getChannelRegistrar().register(CHANNEL);
        proxy.getCommandManager().register(
                proxy.getCommandManager().metaBuilder("crux").plugin(this).build(), new Cmd());
        // staffchat() is read only here, so a later /crux reload does not add or remove the /sc
        // command.
        if (net.staffchat()) proxy.getCommandManager().register(
                proxy.getCommandManager().metaBuilder("sc").aliases("staffchat").plugin(this).build(),
                new StaffChat());
        // net.tick runs every second until the proxy shuts down.
        proxy.getScheduler().buildTask(this, net::tick).repeat(1, TimeUnit.SECONDS).schedule();
    }

    private final class StaffChat implements SimpleCommand {
        @Override public void execute(Invocation inv) {
            CommandSource src = inv.source();
            // "sc" is prepended so that "/sc hello" reaches net.command as ["sc","hello"]; the
            // console passes a null UUID.
            String[] a = new String[inv.arguments().length + 1];
            a[0] = "sc";
            System.arraycopy(inv.arguments(), 0, a, 1, inv.arguments().length);
            net.command(a, m -> src.sendMessage(legacy(m)), src::hasPermission,
                    src instanceof Player p ? p.getUniqueId() : null);
        }
        @Override public boolean hasPermission(Invocation inv) {
            return inv.source().hasPermission("crux.staffchat");
        }
    }

    /**
     * Teams have no meaning on the proxy, so this is a no-op.
     */
    @Override public void setTeam(String team, String json) {}

    @Override public void later(int seconds, Runnable task) {
        // Runs task once after the given delay on the proxy scheduler.
        proxy.getScheduler().buildTask(this, task).delay(seconds, TimeUnit.SECONDS).schedule();
    }
    @Override public void log(String message) { logger.info(message); }

    @Subscribe
    public void onBrand(PlayerClientBrandEvent e) {
        // The welcome goes out only when core.brand returns true and the welcome text is not
        // empty.
        if (core.brand(e.getPlayer().getUsername(), e.getBrand()) && !core.welcome().isEmpty()) {
            e.getPlayer().sendMessage(Component.text("[Crux] ", NamedTextColor.RED)
                    .append(Component.text(core.welcome(), NamedTextColor.WHITE)));
        }
    }

    @Subscribe
    public void onQuit(DisconnectEvent e) {
        // Each of core, net and hub is notified; core is keyed by username, net and hub also by
        // UUID.
        core.quit(e.getPlayer().getUsername());
        net.quit(e.getPlayer().getUniqueId());
        if (hub != null) hub.quit(e.getPlayer().getUniqueId(), e.getPlayer().getUsername());
    }

    @Subscribe
    public void onCommand(CommandExecuteEvent e) {
        // For "crux api netmod go lobby" the prefix check ignores case, the text after "crux api "
        // is "netmod go lobby", and a consumed answer stops the command on the proxy. An answer
        // that netmodAnswer rejects falls through to the next branch and is forwarded like any
        // other player "crux api" command, bypassing the proxy's /crux.
        String c = e.getCommand().trim();
        // respuesta netmod enviada como comando: se atiende en el proxy
        if (e.getCommandSource() instanceof Player p
                && c.regionMatches(true, 0, "crux api netmod ", 0, 16)
                && netmodAnswer(p, c.substring("crux api ".length())))
            e.setResult(CommandExecuteEvent.CommandResult.denied());
        // la API del mod (/crux api ...) siempre via backend
        else if (e.getCommandSource() instanceof Player
                && (c.equalsIgnoreCase("crux api") || c.regionMatches(true, 0, "crux api ", 0, 9)))
            e.setResult(CommandExecuteEvent.CommandResult.forwardToServer());
    }

    @Subscribe
    public void onMessage(PluginMessageEvent e) {
        // Player-sent messages on the Crux channel are marked handled so they are not relayed to
        // the backend; other channels are untouched.
        if (e.getIdentifier().equals(CHANNEL) && e.getSource() instanceof Player) {
            e.setResult(PluginMessageEvent.ForwardResult.handled());
        }
    }

    // ---- /crux ----
    private final class Cmd implements SimpleCommand {
        /**
         * Order matters: link first, then net's own subcommands (where crux.admin stands in for
         * any node), then the crux.admin gate for everything else.
         */
        @Override public void execute(Invocation inv) {
            String[] args = inv.arguments();
            CommandSource src = inv.source();
            UUID me = src instanceof Player p ? p.getUniqueId() : null;
            // link basta con crux.link, sin crux.admin
            if (args.length > 0 && args[0].equalsIgnoreCase("link")) {
                // The console skips this check; players need crux.link or crux.admin.
                if (src instanceof Player
                        && !src.hasPermission("crux.link") && !src.hasPermission("crux.admin")) {
                    src.sendMessage(legacy(L.t("p.d0c08e18")));
                    return;
                }
                // hub is assumed set here, since commands are registered in onInit after it is
                // built.
                hub.linkCommand(args, m -> src.sendMessage(legacy(m)));
                return;
            }
            // el proxy atiende primero sus propios subcomandos
            if (net.command(args, m -> src.sendMessage(legacy(m)),
                    n -> src.hasPermission(n) || src.hasPermission("crux.admin"), me)) return;
            if (!src.hasPermission("crux.admin")) {
                src.sendMessage(legacy(L.t("p.d0c08e18")));
                return;
            }
            // Reload refreshes net and hub but does not return, so the same args still reach
            // core.command below.
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) { net.load(); hub.load(); }
            List<String> online = new ArrayList<>();
            for (Player p : proxy.getAllPlayers()) online.add(p.getUsername());
            if (args.length > 1 && args[0].equalsIgnoreCase("notice")) {
                String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
                // Empty servers are skipped; n counts only servers where sendPluginMessage
                // reported success.
                int n = 0;
                for (RegisteredServer s : proxy.getAllServers()) {
                    if (s.getPlayersConnected().isEmpty()) continue;
                    if (s.sendPluginMessage(CHANNEL, CruxServerCore.proxyNotice(text))) n++;
                }
                inv.source().sendMessage(Component.text(L.t("p.818061ad") + n + L.t("p.5b30b93c") + text));
                return;
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("features")) {
                inv.source().sendMessage(Component.text(L.t("p.7b5e4484")));
                return;
            }
            for (String line : core.command(args, online)) inv.source().sendMessage(Component.text(line));
        }
        /**
         * Anyone may invoke /crux; permission checks happen inside execute per subcommand.
         */
        @Override public boolean hasPermission(Invocation inv) { return true; }
        @Override public List<String> suggest(Invocation inv) {
            // Tab completion comes entirely from net, regardless of permissions.
            return net.complete(inv.arguments());
        }
    }
}
