/*
 * Buffers small outbound byte packets on a Velocity player's channel and sends them combined
 * through StreamPack. offer installs the handler ahead of "minecraft-encoder" when a short "cc zs"
 * command arrives. watch installs an inbound handler after "minecraft-decoder" that reads
 * "crux:api" plugin messages, passes their text to offer and onApi, and drops them when onApi
 * returns true. Inside the handler, write queues bytes with their promises, flush schedules a
 * drain 3 ms later, and drain packs the queue into one write whose outcome completes every queued
 * promise. Pipeline edits are queued on the channel's event loop.
 */
package crux.server.velocity;

import com.velocitypowered.api.proxy.Player;

import crux.server.core.StreamPack;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

/**
 * 小さな S→C パケットを溜めて StreamPack で束ねて送る
 */
final class StreamPackVelocity extends ChannelOutboundHandlerAdapter {

    static final String NAME = "crux_zs";
    /**
     * Enabled unless the environment variable is exactly "off"; leaving it unset also enables it.
     */
    static final boolean ON = !"off".equals(System.getenv("CRUX_CC_ZS"));

    private final StreamPack pack = new StreamPack();
    private final List<byte[]> pend = new ArrayList<>();
    private final List<ChannelPromise> promises = new ArrayList<>();
    /**
     * Running total of queued byte lengths, reset to zero whenever the queue is cleared.
     */
    private int pendBytes;
    private boolean scheduled;
    /**
     * Once set after a pack failure it stays set, and every later write passes straight through.
     */
    private boolean off;

    static boolean offer(Player p, String text) { // true=zs 導入を予約した
        // The length limit is checked before trimming, so surrounding spaces count toward the 40
        // characters.
        if (!ON || text.length() > 40) return false;
        String t = text.trim();
        // Accepts "cc zs" alone or followed by a space and arguments; "cc zsx" is rejected.
        if (!t.equals("cc zs") && !t.startsWith("cc zs ")) return false;
        Channel ch = channel(p);
        if (ch == null || !ch.isOpen()) return false;
        ch.eventLoop().execute(() -> {
            try {
                ChannelPipeline pl = ch.pipeline();
                // A repeated command finds the handler already present and changes nothing, so at
                // most one instance sits in a pipeline.
                if (pl.get(NAME) != null || pl.get("minecraft-encoder") == null) return;
                pl.addBefore("minecraft-encoder", NAME, new StreamPackVelocity());
                if (Boolean.getBoolean("crux.srvtest") || System.getenv("CRUX_SRVTEST") != null)
                    System.out.println("[Crux] srvtest proxy zs on " + p.getUsername());
            } catch (RuntimeException e) {
                StreamPack.warn(e);
            }
        });
        // True only means the install was queued; the task may still skip it.
        return true;
    }

    static boolean watch(Player p, BiPredicate<Player, String> onApi) { // true=監視の導入を予約した
        Channel ch = channel(p);
        if (ch == null) return false;
        ch.eventLoop().execute(() -> {
            try {
                ChannelPipeline pl = ch.pipeline();
                if (pl.get("crux_api_in") != null || pl.get("minecraft-decoder") == null) return;
                pl.addAfter("minecraft-decoder", "crux_api_in", new ChannelInboundHandlerAdapter() {
                    private Method mCh, mContent;
                    private Class<?> msgClass;

                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                        if (msg != null && msg.getClass().getSimpleName().equals("PluginMessagePacket")) {
                            try {
                                // Reflected methods are cached per concrete message class and
                                // looked up again only if that class changes.
                                if (msgClass != msg.getClass()) {
                                    mCh = msg.getClass().getMethod("getChannel");
                                    mContent = msg.getClass().getMethod("content");
                                    msgClass = msg.getClass();
                                }
                                // Payloads of 200 bytes or more are never read and are forwarded
                                // unchanged.
                                if ("crux:api".equals(mCh.invoke(msg)) && mContent.invoke(msg) instanceof ByteBuf b
                                        && b.readableBytes() < 200) {
                                    byte[] d = new byte[b.readableBytes()];
                                    // Indexed getBytes leaves the reader index alone, so a
                                    // forwarded message still carries its full payload.
                                    b.getBytes(b.readerIndex(), d);
                                    String text = new String(d, StandardCharsets.UTF_8);
                                    // offer runs for every crux:api text before onApi is asked,
                                    // whatever onApi later answers.
                                    offer(p, text);
                                    if (onApi.test(p, text)) {
                                        // The message is not passed on, so it is released here
                                        // instead of by a later handler.
                                        ReferenceCountUtil.release(msg);
                                        return; // 処理済み: 上流へ流さない
                                    }
                                }
                            } catch (ReflectiveOperationException | RuntimeException e) {
                                StreamPack.warn(e); // 失敗時はそのまま上流へ流す
                            }
                        }
                        ctx.fireChannelRead(msg);
                    }
                });
            } catch (RuntimeException e) {
                StreamPack.warn(e);
            }
        });
        return true;
    }

    /**
     * Reaches the implementation's connection through reflection; any failure or a non-Channel
     * result yields null.
     */
    private static Channel channel(Player p) {
        try {
            Object c = p.getClass().getMethod("getConnection").invoke(p);
            Object ch = c.getClass().getMethod("getChannel").invoke(c);
            return ch instanceof Channel x ? x : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            StreamPack.warn(e);
            return null;
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (off || !(msg instanceof ByteBuf b)) {
            ctx.write(msg, promise);
            return;
        }
        int n = b.readableBytes();
        // At most 16 head bytes are handed to learn; a 5-byte packet passes all 5.
        if (pack.pid < 0 && n > 0) { // 先頭バイトからパケット ID を学習
            byte[] h = new byte[Math.min(n, 16)];
            b.getBytes(b.readerIndex(), h);
            pack.learn(h, 0, h.length);
        }
        // Queued packets are drained first so they stay ahead of this one; a 1024-byte packet
        // bypasses the queue, while a 1023-byte one is queued.
        if (pack.pid < 0 || n == 0 || n >= 1024) { // 不明・空・大きい物: 順序を守って素通し
            drain(ctx);
            ctx.write(msg, promise);
            return;
        }
        // 小さいパケットは溜めて後で束ねる
        byte[] a = new byte[n];
        b.getBytes(b.readerIndex(), a);
        // The bytes are copied, so the buffer is released now and only the promise is kept.
        b.release();
        pend.add(a);
        promises.add(promise);
        pendBytes += n;
        // 131072 bytes is 128 KiB; reaching it writes the batch without waiting for a flush.
        if (pendBytes >= 131072) drain(ctx); // 溜めすぎたら即送出
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        if (pend.isEmpty()) {
            ctx.flush();
            return;
        }
        // Further flushes within the 3 ms window are absorbed into the single pending task.
        if (scheduled) return; // 予約済み
        scheduled = true;
        ctx.executor().schedule(() -> {
            scheduled = false;
            // On a dead channel the queued promises are failed rather than written.
            if (!ctx.channel().isActive()) {
                dropPending();
                return;
            }
            drain(ctx);
            ctx.flush();
        }, 3, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close(ChannelHandlerContext ctx, ChannelPromise promise) throws Exception {
        // Held packets are written and flushed before the close so they are sent ahead of it.
        drain(ctx);
        ctx.flush();
        pack.end();
        ctx.close(promise);
    }

    private void dropPending() {
        for (ChannelPromise p : promises) {
            // Void promises cannot be failed, so they are skipped.
            if (p.isVoid()) continue;
            p.tryFailure(new java.nio.channels.ClosedChannelException());
        }
        pend.clear();
        promises.clear();
        pendBytes = 0;
    }

    private void drain(ChannelHandlerContext ctx) {
        if (pend.isEmpty()) return;
        // Copies are taken because the listener completes them later, while new writes refill the
        // shared lists.
        List<byte[]> ps = new ArrayList<>(pend);
        List<ChannelPromise> pr = new ArrayList<>(promises);
        pend.clear();
        promises.clear();
        pendBytes = 0;
        byte[] out;
        try {
            out = pack.pack(ps);
        } catch (RuntimeException e) {
            StreamPack.warn(e);
            off = true; // ここで失敗したら以後は束ねない
            // Fallback writes each packet unpacked with its own promise, in queue order.
            for (int i = 0; i < ps.size(); i++)
                ctx.write(ctx.alloc().buffer(ps.get(i).length).writeBytes(ps.get(i)), pr.get(i));
            return;
        }
        // 束ねた書き込みの完了に合わせて各約束を完了させる
        ctx.write(ctx.alloc().buffer(out.length).writeBytes(out)).addListener(f -> {
            for (ChannelPromise p : pr) {
                if (f.isSuccess()) p.trySuccess();
                else p.tryFailure(f.cause());
            }
        });
    }
}
