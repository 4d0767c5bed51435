/*
 * Keeps the server-side Crux state that every platform shares: which online names have a Crux
 * client brand, the welcome text from a UTF-8 properties file, and the lines that answer /crux.
 * The host supplies a Platform and must call load before welcome returns anything but empty, call
 * brand when a client reports its brand, and call quit when a player leaves. read is static so the
 * hub link reuses it for its own file. proxyNotice builds the JSON that backends receive on
 * crux:main.
 */
package crux.server;

import com.google.gson.JsonObject;

import crux.server.core.L;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** What a Crux server does on any platform: the players whose client is Crux, and /crux. */
public final class CruxServerCore {
    /** What the core asks of the server it runs on. */
    public interface Platform {
        void console(String command);
        String kind();
        int maxPlayers();
        void setTeam(String team, String json);
        void later(int seconds, Runnable task);
        void log(String message);
    }

    private final Platform platform;
    private final Path file;
    private final boolean proxy;
    private final Set<String> cruxPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so a reload on one thread is seen by readers on others; it stays empty until load
     * runs, or when the file has no welcome key.
     */
    private volatile String welcome = "";

    public CruxServerCore(Platform platform, Path file, boolean proxy) {
        this.platform = platform;
        this.file = file;
        this.proxy = proxy;
    }

    public void load() { welcome = read(file, platform).getProperty("welcome", ""); }

    /** A properties file, UTF-8; a missing or unreadable one is empty. */
    public static Properties read(Path file, Platform platform) {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                // Only logged: the caller still gets a Properties object and never sees the error.
                platform.log("[Crux] " + file.getFileName() + ": " + e);
            }
        }
        return p;
    }

    public String welcome() { return welcome; }

    /** True when the client brand names Crux; that player is then a Crux player until he quits. */
    public boolean brand(String name, String brand) {
        // Case-insensitive substring test: "Crux/1.2" lowercases to "crux/1.2" and matches, while
        // "vanilla" or a null brand returns false and leaves the set unchanged.
        if (brand == null || !brand.toLowerCase(Locale.ROOT).contains("crux")) return false;
        cruxPlayers.add(name);
        return true;
    }

    public boolean isCruxPlayer(String name) { return cruxPlayers.contains(name); }

    public void quit(String name) { cruxPlayers.remove(name); }

    /** The lines that answer /crux ARGS; online names the players on the server. */
    public List<String> command(String[] args, List<String> online) {
        // With no arguments, sub is empty and falls through to the help text.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (sub.equals("reload")) {
            load();
            return List.of(L.t("p.reloaded"));
        }
        if (sub.equals("players")) {
            List<String> crux = online.stream().filter(this::isCruxPlayer).toList();
            // The count fills {0} and the names follow the text, joined by commas; one Crux player
            // Al gives the text and then "Al".
            return List.of(L.t("p.players").replace("{0}", String.valueOf(crux.size())) + String.join(", ", crux));
        }
        return List.of(L.t("p.help").replace("{0}", platform.kind() + (proxy ? " proxy" : ""))
                .replace("{1}", String.valueOf(platform.maxPlayers())));
    }

    /** What /crux notice sends the backends on crux:main. */
    public static byte[] proxyNotice(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("t", "notice");
        o.addProperty("text", text);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }
}
