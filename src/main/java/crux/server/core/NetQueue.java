/*
 * Decides, for each connection, whether a player may enter a capped backend or must wait, and lets
 * waiting players in as room frees. connect is called on each attempt, tick periodically, and quit
 * when the player leaves; all three share one lock. A null Route lets the connection through;
 * otherwise the player is told his place and, on his first connection, is sent to the lobby.
 */
package crux.server.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The queues of the backends that have a capacity; a player waits in one queue at a time. */
public final class NetQueue {
    /** Where the connection goes instead (null: nowhere), and what the player is told. */
    public record Route(String server, String message) {}

    private final Network.Proxy platform;
    private final Map<String, List<UUID>> queues = new LinkedHashMap<>();
    /** Sent by tick: their next connection goes through. */
    private final Set<UUID> passing = new HashSet<>();
    private Map<String, Integer> capacity = Map.of();
    private String lobby;

    NetQueue(Network.Proxy platform) { this.platform = platform; }

    synchronized void load(Map<String, Integer> capacity, String lobby) {
        this.capacity = capacity;
        this.lobby = lobby;
    }

    synchronized Route connect(UUID id, String server, boolean initial) {
        // A player that tick sent passes once, without a second capacity check.
        if (passing.remove(id)) return null;
        Integer cap = capacity.get(server);
        List<UUID> q = queues.computeIfAbsent(server, k -> new ArrayList<>());
        // Uncapped servers always pass; a capped one passes only if nobody waits and it is below
        // capacity, e.g. cap 1 with 0 online.
        if (cap == null || q.isEmpty() && platform.servers().getOrDefault(server, 0) < cap) return null;
        if (!q.contains(id)) {
            // Leaving every other queue keeps the one-queue rule.
            quit(id);
            q.add(id);
        }
        String at = L.t("p.queue").replace("{0}", String.valueOf(q.indexOf(id) + 1)).replace("{1}", server);
        return new Route(initial ? lobby : null, at);
    }

    /** Sends the first in each queue to its server while it has room. */
    synchronized void tick() {
        Map<String, Integer> online = platform.servers();
        for (Map.Entry<String, List<UUID>> e : queues.entrySet()) {
            List<UUID> q = e.getValue();
            Integer cap = capacity.get(e.getKey());
            // Room is capacity minus the online count, so cap 1 with 0 online lets one player out;
            // a queue whose server has no cap any more is emptied.
            for (int room = cap == null ? q.size() : cap - online.getOrDefault(e.getKey(), 0);
                 room > 0 && !q.isEmpty(); room--) {
                UUID id = q.remove(0);
                passing.add(id);
                // A failed send drops the player from the queue without a pass.
                if (!platform.send(id, e.getKey())) passing.remove(id);
            }
        }
    }

    synchronized void quit(UUID id) {
        passing.remove(id);
        for (List<UUID> q : queues.values()) q.remove(id);
    }
}
