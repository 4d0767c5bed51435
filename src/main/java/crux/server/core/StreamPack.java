/*
 * Compresses bursts of small server-to-client packets into one plug-in message per bundle. learn
 * watches outgoing packets until one on a minecraft: channel reveals the plug-in message packet
 * id. pack then writes that id, the crux:zs channel name and the deflated bundle. The Deflater
 * lives for the whole channel, so bundles must reach the client in the order they were packed, and
 * end must be called once the channel is done.
 */
package crux.server.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

/**
 * Bundles small encoded server-to-client packets into one plug-in message on crux:zs, deflated as
 * one stream over the channel's life, so that the client's one Inflater reads each bundle as it
 * comes.
 */
public final class StreamPack {
    private static final byte[] MINECRAFT = "minecraft:".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CHANNEL = "crux:zs".getBytes(StandardCharsets.UTF_8);

    /** The id of the server's plug-in message packet, negative until learned from the traffic. */
    public int pid = -1;
    private final Deflater deflater = new Deflater();

    /** Learns pid when the bytes begin a plug-in message packet on a minecraft: channel. */
    public void learn(byte[] b, int off, int len) {
        int[] at = {off};
        int id = varInt(b, at, off + len), name = varInt(b, at, off + len);
        // Rejects a short or unreadable header and any channel name shorter than the prefix.
        if (id < 0 || name < MINECRAFT.length || off + len - at[0] < MINECRAFT.length) return;
        if (Arrays.equals(b, at[0], at[0] + MINECRAFT.length, MINECRAFT, 0, MINECRAFT.length)) pid = id;
    }

    /** Reads a VarInt at at[0] and moves past it; -1 when the bytes end first. */
    private static int varInt(byte[] b, int[] at, int end) {
        for (int v = 0, i = 0; i < 5 && at[0] < end; i++) {
            byte x = b[at[0]++];
            // Seven bits per byte, least significant first; a byte with the high bit clear ends
            // the number, so 0xAC 0x02 gives 300.
            v |= (x & 0x7f) << 7 * i;
            if (x >= 0) return v;
        }
        return -1;
    }

    private static void writeVarInt(ByteArrayOutputStream o, int v) {
        for (; (v & ~0x7f) != 0; v >>>= 7) o.write(v & 0x7f | 0x80);
        o.write(v);
    }

    /** One plug-in message packet on crux:zs holding the packets, each as VarInt length and bytes. */
    public byte[] pack(List<byte[]> packets) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            writeVarInt(raw, p.length);
            raw.writeBytes(p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarInt(out, pid);
        writeVarInt(out, CHANNEL.length);
        out.writeBytes(CHANNEL);
        deflater.setInput(raw.toByteArray());
        byte[] buf = new byte[8192];
        int n;
        do {
            // SYNC_FLUSH ends each bundle on a byte boundary, so the client can inflate it whole
            // without the stream ending.
            n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
            out.write(buf, 0, n);
        } while (n == buf.length);
        return out.toByteArray();
    }

    public void end() { deflater.end(); }

    public static void warn(Throwable t) {
        Logger.getLogger("Crux").log(Level.WARNING, "[Crux] " + t, t);
    }
}
