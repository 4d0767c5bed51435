/*
 * Loads the lang resource once, when the class is first used; a missing resource or a read error
 * leaves the table empty, and every lookup then returns its own key.
 */
package crux.server.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** The texts of crux/lang.properties, read once. */
public final class L {
    private static final Properties TEXTS = new Properties();

    static {
        try (InputStream in = L.class.getResourceAsStream("/crux/lang.properties")) {
            if (in != null) TEXTS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            StreamPack.warn(e);
        }
    }

    private L() {}

    /** The text of key, else the key itself. */
    public static String t(String key) { return TEXTS.getProperty(key, key); }
}
