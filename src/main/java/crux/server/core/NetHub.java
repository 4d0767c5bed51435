/*
 * Keeps one TCP link from the proxy to a hub set in hub.properties (address as host:port, and a
 * token). load and linkCommand call connect, which starts a daemon thread running run: it
 * connects, sends a hello line, then hands each JSON line it reads to request, which calls the
 * Platform and answers with a "re" object carrying the request's n. Player events are sent as
 * one-line JSON while the link is up and are dropped otherwise. A broken link schedules a
 * reconnect after ten seconds; stop, or a newer connect, makes the old thread end quietly.
 */
package crux.server.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import crux.server.CruxServerCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

/** The link to the network's hub: one TCP connection, one JSON object a line each way. */
public final class NetHub {
    public interface Platform extends Network.Proxy, CruxServerCore.Platform {}

    private final Platform platform;
    private final Network net;
    private final Path file;
    private Properties settings = new Properties();
    /** The current link; one that is no longer current ends without a retry. */
    private Socket socket;
    /**
     * Non-null only once the link is connected and its hello is sent; send and the status reply
     * both test it.
     */
    private PrintWriter out;
    private boolean stopped;

    public NetHub(Platform platform, Network net, Path dir) {
        this.platform = platform;
        this.net = net;
        this.file = dir.resolve("hub.properties");
    }

    /** Reads hub.properties, then links when address and token are set. */
    public synchronized void load() {
        settings = CruxServerCore.read(file, platform);
        connect();
    }

    /** /crux link CODE keeps CODE as the token and links; /crux link tells the link's state. */
    public synchronized void linkCommand(String[] args, Consumer<String> reply) {
        String address = settings.getProperty("address", "");
        if (args.length > 1) {
            // The new token is written back along with the other settings, so it survives the next
            // load.
            settings.setProperty("token", args[1]);
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                settings.store(w, null);
            } catch (IOException e) {
                platform.log("[Crux] hub.properties: " + e);
            }
            connect();
            reply.accept(L.t("p.linked"));
        } else {
            // {0} is the address, {1} says whether a token is set and {2} whether the link is up.
            reply.accept(address.isEmpty() ? L.t("p.hub_no_address") : L.t("p.hub_state").replace("{0}", address)
                    .replace("{1}", settings.containsKey("token") ? "yes" : "no").replace("{2}", out != null ? "yes" : "no"));
        }
    }

    public void joined(UUID id, String name) { send(event("join", "id", id.toString(), "name", name)); }

    public void switched(UUID id, String name, String server) {
        send(event("switch", "id", id.toString(), "name", name, "server", server));
    }

    public void chat(String name, String server, String text) {
        send(event("chat", "name", name, "server", server, "text", text));
    }

    public void quit(UUID id, String name) { send(event("quit", "id", id.toString(), "name", name)); }

    /** Closes the link for good. */
    public synchronized void stop() {
        stopped = true;
        close();
    }

    private static JsonObject event(String type, String... pairs) {
        JsonObject o = new JsonObject();
        o.addProperty("t", type);
        // Pairs alternate key then value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
        return o;
    }

    /** While the link is down, what is sent is dropped. */
    private synchronized void send(JsonObject o) {
        if (out != null) out.println(o);
    }

    private synchronized void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
        socket = null;
        out = null;
    }

    private synchronized void connect() {
        // Closing first makes the running thread's socket differ from the field, so that thread
        // ends without a retry.
        close();
        String address = settings.getProperty("address", ""), token = settings.getProperty("token", "");
        if (stopped || address.isEmpty() || token.isEmpty()) return;
        // The thread gets this exact socket so it can later check whether it is still the current
        // one.
        Socket s = socket = new Socket();
        Thread t = new Thread(() -> run(s, address, token), "crux-hub");
        t.setDaemon(true);
        t.start();
    }

    private void run(Socket s, String address, String token) {
        try (s) {
            // The port follows the last colon: "localhost:25570" gives host localhost and port
            // 25570. With no colon, substring throws, which is handled like any other link
            // failure.
            int colon = address.lastIndexOf(':');
            s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
            // Locked so that a connect or stop racing with the handshake either replaces the
            // socket first, making this thread return, or waits until hello is sent.
            synchronized (this) {
                if (socket != s) return;
                out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                JsonObject hello = event("hello", "token", token, "kind", platform.kind());
                hello.addProperty("max", platform.maxPlayers());
                send(hello);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            // Requests are handled one at a time on this thread; a line that is not a JSON object
            // throws and ends the link.
            for (String line; (line = in.readLine()) != null; ) request(JsonParser.parseString(line).getAsJsonObject());
            // A hub that closes the stream is treated as a failure, so it also gets a retry.
            throw new IOException("closed by the hub");
        } catch (Exception e) {
            synchronized (this) {
                // A stale socket, replaced by connect or closed by stop, leaves without logging or
                // scheduling a retry.
                if (socket != s) return;
                close();
            }
            platform.log("[Crux] hub link: " + e + "; retry in 10 s");
            platform.later(10, () -> {
                synchronized (this) {
                    // Reconnects only if nothing has linked in the meantime; connect itself
                    // returns at once after stop.
                    if (socket == null) connect();
                }
            });
        }
    }

    private void request(JsonObject o) {
        JsonObject re = event("re");
        // The request's n is echoed so the hub can match each answer to its request.
        re.add("n", o.get("n"));
        try {
            String op = o.get("op").getAsString(), arg = str(o, "arg"), json = str(o, "json");
            UUID id = o.has("id") ? UUID.fromString(o.get("id").getAsString()) : null;
            Object r = switch (op) {
                case "online" -> platform.online();
                case "servers" -> platform.servers();
                case "plugins" -> platform.plugins();
                case "plugin" -> platform.hasPlugin(arg);
                case "has" -> platform.has(id, arg);
                case "crux" -> platform.isCrux(id);
                case "kick" -> { platform.kick(id, arg); yield true; }
                case "send" -> platform.send(id, arg);
                case "broadcast" -> { platform.broadcast(arg); yield true; }
                case "message" -> { platform.message(id, arg); yield true; }
                case "raw" -> platform.raw(id, json);
                case "console" -> { platform.console(arg); yield true; }
                case "team" -> { platform.setTeam(arg, json); yield true; }
                case "cmd" -> {
                    List<String> lines = new ArrayList<>();
                    // Runs the network's own /crux subcommands with every permission granted and
                    // no sender, so staff chat shows Console; the output lines become the answer.
                    net.command(arg.split(" "), lines::add, node -> true, null);
                    yield lines;
                }
                case "ping" -> {
                    platform.ping(arg, ok -> {
                        re.addProperty("r", ok);
                        send(re);
                    });
                    // The answer is sent later from the ping callback, so nothing is sent now.
                    yield null;
                }
                default -> throw new IllegalArgumentException("unknown op " + op);
            };
            if (r == null) return;
            re.add("r", new Gson().toJsonTree(r));
        } catch (RuntimeException e) {
            // Any runtime failure, including an unknown or missing op or a bad UUID, answers with
            // error instead of r.
            re.addProperty("error", e.toString());
        }
        send(re);
    }

    private static String str(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsString() : null; }
}
