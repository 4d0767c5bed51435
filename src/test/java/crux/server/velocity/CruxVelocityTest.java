/*
 * Drives the Velocity plug-in end to end by feeding console-style lines to a ProxyServer built
 * over a temporary data folder and checking what it prints to standard output. Each test writes
 * network.json, and other files as needed, before start, then asserts on the printed text. Double
 * quotes are turned into single ones so JSON can be matched inside Java strings. The hub test
 * plays the hub on a loopback socket, and the last test inspects bytes on the player's embedded
 * Netty channel.
 */
package crux.server.velocity;

import static org.junit.jupiter.api.Assertions.*;

import com.velocitypowered.api.proxy.ProxyServer;
import crux.server.core.Network;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.zip.Inflater;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's jobs, run on the stand-in proxy as a user types them; output reads ' for ". */
class CruxVelocityTest {
    @TempDir Path dir;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream std = System.out;
    ProxyServer proxy;

    /**
     * The proxy's output is read from this buffer, so stdout is swapped for each test and restored
     * afterwards.
     */
    @BeforeEach void capture() { System.setOut(new PrintStream(out, true)); }
    @AfterEach void restore() { System.setOut(std); }

    void start(String network, String... backends) throws Exception {
        Files.writeString(dir.resolve("network.json"), network);
        proxy = new ProxyServer(dir, backends.length > 0 ? backends : new String[] {"lobby", "survival", "modded!"});
    }

    String run(String... lines) {
        out.reset();
        for (String l : lines) proxy.line(l);
        return out.toString().replace('"', '\'');
    }

    @Test void apiGoesToTheBackendAndNetmodAndMainStayOnTheProxy() throws Exception {
        start("{}");
        String o = run("join Al", "cmd Al crux api hi", "cmd Al crux api netmod go lobby", "plugin Al crux:main hi");
        // The api line reaches backend lobby, but its netmod form never leaves the proxy.
        assertTrue(o.contains("[lobby] /crux api hi") && !o.contains("netmod"));
        assertTrue(o.contains("proxy handled crux:main hi"));
    }

    @Test void cruxClientsAreWelcomedAndListed() throws Exception {
        Files.writeString(dir.resolve("crux.properties"), "welcome=Hi there");
        start("{}");
        String o = run("join Al", "brand Al Crux/1.2", "join Bo", "brand Bo vanilla", "perm Bo crux.admin", "cmd Bo crux players");
        // Splitting into two parts means the welcome text appears exactly once: for Al's Crux
        // brand, not Bo's vanilla one.
        assertEquals(2, o.split("Hi there").length);
        assertTrue(o.contains("-> Al: {'color':'red','extra':[{'color':'white','text':'Hi there'}]"));
        assertTrue(o.contains("Crux players (1): Al'"));
    }

    @Test void noticeReachesBackendsWithPlayersAndCruxNeedsAdmin() throws Exception {
        start("{}");
        String o = run("join Al", "crux notice hi all", "cmd Al crux features");
        // The notice is expected on lobby, where Al is, and not on survival.
        assertTrue(o.contains("[lobby] crux:main {'t':'notice','text':'hi all'}") && !o.contains("[survival]"));
        assertTrue(o.contains("-> console: 'p.818061ad1p.5b30b93chi all'"));
        // Al has no permission for /crux features and gets the denial text.
        assertTrue(o.contains("-> Al: 'p.d0c08e18'"));
    }

    @Test void aModdedBackendTellsWhatItNeedsAndCruxClientsRelaunchForIt() throws Exception {
        start("{'mod':{'modded':{'loader':'forge','mc':'1.20.1'}}}");
        assertTrue(run("join Al", "go Al modded").contains("-> Al: 'This server needs Forge 1.20.1.'"));
        // Bo's Crux client is asked over crux:api to relaunch for modded, and his netmod reply is
        // not passed on; after he quits and rejoins, modded refuses the client and he is
        // disconnected.
        String o = run("join Bo", "brand Bo crux", "go Bo modded", "plugin Bo crux:api netmod go modded", "quit Bo", "join Bo");
        assertTrue(o.contains("'translate':'crux.api','with':['{\\'t\\':\\'netmod\\',\\'server\\':\\'modded\\'"));
        assertTrue(o.contains("Forge 1.20.1: your Crux client") && !o.contains("crux:api netmod"));
        assertTrue(o.endsWith("-> Bo (disconnected): 'modded refuses this client'\nBo left\n"));
    }

    @Test void preLoginDeniesBlockedNamesAndAddressesAndTooManyFromOneAddress() throws Exception {
        start("{'blocked':['evil','127.0.0.9'],'maxPerIp':1}");
        // The entry 'evil' blocks Evil because names are lowercased.
        assertTrue(run("join Evil").contains("Evil (disconnected): 'You are blocked"));
        assertTrue(run("join Al 127.0.0.9").contains("Al (disconnected): 'You are blocked"));
        assertTrue(run("join Al 127.0.0.2", "join Bo 127.0.0.2").contains("Bo (disconnected): 'Too many"));
        // Once Al quits, his address has no member left, so Bo gets in.
        assertTrue(run("quit Al", "join Bo 127.0.0.2").contains("Bo is on lobby"));
    }

    @Test void maintenanceOfTheNetworkAndOfABackend() throws Exception {
        start("{'maintenance':true,'maintenanceServers':['SURVIVAL']}");
        assertTrue(run("join Al").contains("Al (disconnected): 'The network is in maintenance.'"));
        // The bypass node lets Bo past both network and backend maintenance.
        assertTrue(run("perm Bo crux.maintenance.bypass", "join Bo", "go Bo survival").contains("Bo is on survival"));
        String o = run("crux maintenance off", "join Al", "go Al survival");
        assertTrue(o.contains("Maintenance: off; servers in maintenance: survival") && o.contains("-> Al: 'survival is in maintenance.'"));
        // Toggling Survival removes survival from the set, so Al can go there.
        assertTrue(run("perm Al crux.maintenance", "cmd Al crux maintenance Survival", "go Al survival").contains("Al is on survival"));
        assertTrue(run("cmd Al crux maintenance on", "quit Al", "join Al").contains("Al (disconnected): 'The network"));
    }

    @Test void motdFillsInTheCounts() throws Exception {
        start("{'motd':'{online} of {max}'}");
        // One player online out of 500 slots fills {online} and {max}.
        assertTrue(run("join Al", "ping").contains("-> ping 1/500: '1 of 500'"));
    }

    @Test void aFullBackendQueuesAndTheTickLetsInWhenRoomFrees() throws Exception {
        start("{'queue':{'survival':1},'lobby':'lobby'}", "survival", "lobby");
        String o = run("join Al", "join Bo");
        // Al fills survival's single slot, so Bo is queued as #1 and sent to the lobby on his
        // first connection.
        assertTrue(o.contains("Al is on survival") && o.contains("-> Bo: 'You are #1 in the queue for survival.'\nBo is on lobby"));
        assertTrue(run("join Cy", "go Cy survival").contains("#2 in the queue"));
        run("quit Al");
        // Waits up to four seconds for the periodic tick to move Bo once Al's quit frees room; Cy
        // stays queued because Bo refills the single slot.
        for (int i = 0; i < 40 && !out.toString().contains("Bo is on survival"); i++) Thread.sleep(100);
        assertTrue(out.toString().contains("Bo is on survival") && !out.toString().contains("Cy is on survival"));
    }

    @Test void staffChatReachesStaffOnly() throws Exception {
        start("{}");
        String o = run("perm Al crux.staffchat", "join Al", "join Bo", "cmd Bo sc hi", "cmd Al sc hello", "cmd Al staffchat");
        // Without crux.staffchat, /sc is unknown to Bo.
        assertTrue(o.contains("-> Bo: 'Unknown command or no permission: /sc hi'"));
        assertTrue(o.contains("-> Al: '[Staff] Al: hello'") && !o.contains("-> Bo: '[Staff]"));
        // /staffchat with no text gives the usage line.
        assertTrue(o.contains("-> Al: 'Usage: /sc TEXT'"));
    }

    @Test void tabCompletionAndTheApiWhileTheProxyRuns() throws Exception {
        start("{}");
        // The api is registered while the proxy runs and cleared by stop.
        assertNotNull(Network.api());
        assertTrue(run("tab crux MA").contains("[maintenance]"));
        assertTrue(run("tab crux maintenance s").contains("[survival]"));
        assertTrue(run("tab crux ").contains("[link, maintenance, notice, features, reload, players, sc]"));
        run("stop");
        assertNull(Network.api());
    }

    @Test void theHubFollowsTheNetworkAndItsRequestsAreAnswered() throws Exception {
        // Port 0 lets the system pick a free loopback port for the test hub.
        try (ServerSocket hub = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Files.writeString(dir.resolve("hub.properties"), "address=localhost:" + hub.getLocalPort());
            start("{}");
            run("crux link CODE7");
            Socket s = hub.accept();
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter to = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            assertEquals("{'t':'hello','token':'CODE7','kind':'velocity','max':500}", read(in));
            run("join Al", "chat Al hi");
            String id = proxy.getAllPlayers().iterator().next().getUniqueId().toString();
            assertEquals("{'t':'join','id':'" + id + "','name':'Al'}", read(in));
            assertEquals("{'t':'switch','id':'" + id + "','name':'Al','server':'lobby'}", read(in));
            assertEquals("{'t':'chat','name':'Al','server':'lobby','text':'hi'}", read(in));
            // ping is answered from its callback, still carrying n 1.
            to.println("{'n':1,'op':'ping','arg':'lobby'}");
            assertEquals("{'t':'re','n':1,'r':true}", read(in));
            to.println("{'n':2,'op':'kick','id':'" + id + "','arg':'bye'}");
            // The kick makes the proxy report Al's quit before it answers request 2.
            assertEquals("{'t':'quit','id':'" + id + "','name':'Al'}", read(in));
            assertEquals("{'t':'re','n':2,'r':true}", read(in));
            to.println("{'n':3,'op':'fly'}");
            // An unknown op gets an error answer instead of r.
            assertTrue(read(in).startsWith("{'t':'re','n':3,'error':"));
            run("stop");
            // Stop closes the link, and the hub sees the end of the stream.
            assertNull(in.readLine());
            Thread.sleep(200);
            // A link closed by stop schedules no retry, so none is logged.
            assertFalse(out.toString().contains("retry"));
        }
    }

    static String read(BufferedReader in) throws IOException { return in.readLine().replace('"', '\''); }

    @Test void ccZsBundlesSmallPacketsOnceThePluginMessageIdIsKnown() throws Exception {
        start("{}");
        run("join Al", "plugin Al crux:api cc zs");
        // The player's channel is an EmbeddedChannel, so its outbound bytes can be read directly.
        EmbeddedChannel ch = (EmbeddedChannel) proxy.getAllPlayers().iterator().next().getConnection().getChannel();
        // Before the id is known, a packet passes through unchanged.
        assertEquals("\020\001", written(ch, "\020\001"));
        // The minecraft:x packet teaches id 24 (octal 030); it and the next packet are held for
        // bundling, so nothing is out yet.
        ChannelFuture fm = ch.write(wrap("\030\013minecraft:x")), fa = ch.writeAndFlush(wrap("\040\007"));
        assertNull(ch.readOutbound());
        Thread.sleep(10);
        ch.runScheduledPendingTasks();
        String bundle = text(ch.readOutbound());
        // The first nine bytes are the id, the channel length 7 and crux:zs; the rest is the
        // deflated data.
        assertEquals("\030\007crux:zs", bundle.substring(0, 9));
        Inflater inf = new Inflater();
        inf.setInput(bundle.substring(9).getBytes(StandardCharsets.ISO_8859_1));
        byte[] plain = new byte[20];
        // Once inflated, each packet is prefixed by its length: 13 (octal 015) and 2.
        assertEquals("\015\030\013minecraft:x\002\040\007", new String(plain, 0, inf.inflate(plain), StandardCharsets.ISO_8859_1));
        assertTrue(fm.isSuccess() && fa.isSuccess());
        ch.write(wrap("\040\007"));
        // Writing a 1024-byte packet first sends the pending bundle, then the large packet on its
        // own with its length unchanged.
        assertEquals("\030\007crux:zs", written(ch, "\0".repeat(1024)).substring(0, 9));
        assertEquals(1024, text(ch.readOutbound()).length());
        ch.write(wrap("\040\007"));
        ch.close();
        // Closing the channel still sends the pending bundle.
        assertEquals("\030\007crux:zs", text(ch.readOutbound()).substring(0, 9));
    }

    /**
     * ISO-8859-1 maps each char from 0 to 255 to one byte, so the test strings carry raw bytes.
     */
    static ByteBuf wrap(String packet) { return Unpooled.copiedBuffer(packet, StandardCharsets.ISO_8859_1); }

    static String written(EmbeddedChannel ch, String packet) {
        ch.writeAndFlush(wrap(packet));
        return text(ch.readOutbound());
    }

    static String text(ByteBuf b) {
        String s = b.toString(StandardCharsets.ISO_8859_1);
        b.release();
        return s;
    }
}
