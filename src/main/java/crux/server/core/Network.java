/*
 * Applies the proxy's network.json rules at each stage of a player's arrival. preLogin checks
 * blocked names, addresses and per-address limits against joined members; login checks blocked ids
 * and maintenance; serverDeny and connect gate each backend through maintenance and NetQueue.
 * joined and quit keep the member map that the limits and staff chat read. command and complete
 * serve the proxy's own /crux subcommands, load can run again to reload, and a static reference
 * exposes the instance to other plug-ins.
 */
package crux.server.core;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The proxy's network rules, from the data folder's network.json. */
public final class Network {
    /** The proxy platform that the network drives. */
    public interface Proxy {
        record Online(UUID id, String name, String server) {}

        List<Online> online();
        void kick(UUID id, String reason);
        boolean send(UUID id, String server);
        Map<String, Integer> servers();
        void broadcast(String message);
        void message(UUID id, String message);
        boolean isCrux(UUID id);
        boolean raw(UUID id, String json);
        boolean has(UUID id, String node);
        boolean hasPlugin(String name);
        void ping(String server, Consumer<Boolean> done);
        List<String> plugins();
    }

    /** network.json; a missing key keeps its default. */
    private static final class Settings {
        /**
         * Gson fills fields by name and leaves absent ones at these initial values; motd and lobby
         * stay null when absent.
         */
        String motd, lobby;
        boolean maintenance, staffchat = true;
        int maxPerIp;
        List<String> maintenanceServers = List.of(), blocked = List.of();
        Map<String, Integer> queue = Map.of();
    }

    private record Member(String name, String ip) {}

    private static final List<String> SUBCOMMANDS =
            List.of("link", "maintenance", "notice", "features", "reload", "players", "sc");
    private static volatile Network api;

    private final NetHub.Platform platform;
    private final Path file;
    private final NetQueue queue;
    private final Map<UUID, Member> members = new ConcurrentHashMap<>();
    private final Set<String> maintenanceServers = ConcurrentHashMap.newKeySet();
    private volatile Settings settings = new Settings();
    private volatile Set<String> blocked = Set.of();
    /**
     * Starts from the file, but /crux maintenance on or off changes it until the next load.
     */
    private volatile boolean maintenance;

    public Network(NetHub.Platform platform, Path dir) {
        this.platform = platform;
        this.file = dir.resolve("network.json");
        this.queue = new NetQueue(platform);
    }

    /** This network, for the proxy's other plug-ins, while it is registered. */
    public static Network api() { return api; }

    public void registerApi(boolean on) { api = on ? this : null; }

    /** Reads network.json; a missing file gives the defaults, a broken one keeps the settings. */
    public synchronized void load() {
        try {
            // A file holding only null, or a list key set to null, leaves a null that makes the
            // next step throw, and the previous settings are kept.
            Settings s = Files.exists(file) ? new Gson().fromJson(Files.readString(file), Settings.class) : new Settings();
            // All derived values are built before any field changes, so a failure leaves the old
            // state whole.
            Set<String> b = Set.copyOf(lower(s.blocked)), m = Set.copyOf(lower(s.maintenanceServers));
            settings = s;
            blocked = b;
            maintenance = s.maintenance;
            // Reloading discards the servers toggled by command.
            maintenanceServers.clear();
            maintenanceServers.addAll(m);
            queue.load(s.queue, s.lobby);
        } catch (Exception e) {
            platform.log("[Crux] network.json: " + e);
        }
    }

    private static List<String> lower(List<String> l) {
        return l.stream().map(x -> x.toLowerCase(Locale.ROOT)).toList();
    }

    public boolean staffchat() { return settings.staffchat; }

    /** The reason to deny a connection, else null. */
    public String preLogin(String name, String ip) {
        // Names are lowercased to match the lowercased list; the address is compared as given.
        if (blocked.contains(name.toLowerCase(Locale.ROOT)) || ip != null && blocked.contains(ip)) return L.t("p.blocked");
        int max = settings.maxPerIp;
        // Counts joined members from the same address: with maxPerIp 1 and one member from it, the
        // count 1 reaches the limit. A value of 0 or less means no limit.
        if (ip != null && max > 0 && members.values().stream().filter(m -> ip.equals(m.ip())).count() >= max)
            return L.t("p.ip_limit");
        return null;
    }

    public String login(UUID id, boolean bypass) {
        // UUID.toString is lowercase, so a blocked id matches the lowercased list.
        if (blocked.contains(id.toString())) return L.t("p.blocked");
        return maintenance && !bypass ? L.t("p.maintenance") : null;
    }

    public String motd(int online, int max) {
        String m = settings.motd;
        return m == null ? null : m.replace("{online}", String.valueOf(online)).replace("{max}", String.valueOf(max));
    }

    public void joined(UUID id, String name, String ip) { members.put(id, new Member(name, ip)); }

    public void quit(UUID id) {
        members.remove(id);
        queue.quit(id);
    }

    public String serverDeny(String server, boolean bypass) {
        return !bypass && maintenanceServers.contains(server.toLowerCase(Locale.ROOT))
                ? L.t("p.maintenance_server").replace("{0}", server) : null;
    }

    public NetQueue.Route connect(UUID id, String server, boolean initial) { return queue.connect(id, server, initial); }

    public void tick() { queue.tick(); }

    /** The proxy's own /crux subcommands; false when args are not one of them. */
    public boolean command(String[] args, Consumer<String> reply, Predicate<String> has, UUID me) {
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        // Other subcommands return false so the caller handles them.
        if (!sub.equals("sc") && !sub.equals("maintenance")) return false;
        if (!has.test(sub.equals("sc") ? "crux.staffchat" : "crux.maintenance")) {
            // This reply is sent when the sender lacks the subcommand's permission node.
            reply.accept(L.t("p.d0c08e18"));
        } else if (sub.equals("sc")) {
            if (args.length < 2) {
                reply.accept(L.t("p.sc_usage"));
                return true;
            }
            // A null me, or one who is not among the joined members, speaks as Console.
            Member m = me == null ? null : members.get(me);
            String line = L.t("p.staff").replace("{0}", m == null ? "Console" : m.name())
                    .replace("{1}", String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            for (Proxy.Online o : platform.online()) if (platform.has(o.id(), "crux.staffchat")) platform.message(o.id(), line);
            platform.log(line);
        } else {
            if (args.length > 1) {
                String a = args[1].toLowerCase(Locale.ROOT);
                // Any other word toggles that server: "maintenance Survival" removes survival if
                // it is listed, and adds it otherwise.
                if (a.equals("on") || a.equals("off")) maintenance = a.equals("on");
                else if (!maintenanceServers.remove(a)) maintenanceServers.add(a);
            }
            reply.accept(L.t("p.maintenance_state").replace("{0}", maintenance ? "on" : "off")
                    .replace("{1}", String.join(", ", maintenanceServers)));
        }
        return true;
    }

    /** Suggestions for /crux ARGS: those that begin with the last word typed. */
    public List<String> complete(String[] args) {
        // With one word or none, subcommands are suggested; the second word of maintenance gets
        // on, off and the backend names.
        List<String> from = new ArrayList<>();
        if (args.length <= 1) from.addAll(SUBCOMMANDS);
        else if (args.length == 2 && args[0].equalsIgnoreCase("maintenance")) {
            from.addAll(List.of("on", "off"));
            from.addAll(platform.servers().keySet());
        }
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // Prefix filter that ignores case: "MA" keeps only maintenance, and an empty last word
        // keeps everything.
        from.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(typed));
        return from;
    }

    /** The same plug-in name, ignoring case and any '-', '_' or space. */
    public static boolean pluginMatch(String a, String b) {
        // For example, "my-plugin" and "My Plugin" both reduce to myplugin when case is ignored,
        // so they match.
        return a.replaceAll("[-_ ]", "").equalsIgnoreCase(b.replaceAll("[-_ ]", ""));
    }
}
