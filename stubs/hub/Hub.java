// Stand-in for the network's hub: listens on loopback at the port it is given, prints each line that
// the proxy sends and sends the proxy each line typed into it.
package hub;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public final class Hub {
    private static volatile PrintWriter proxy;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    proxy = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                    new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(System.out::println);
                } catch (IOException e) {
                    System.out.println(e);
                }
            }
        });
        t.setDaemon(true);
        t.start();
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(l -> {
            if (proxy != null) proxy.println(l);
        });
    }
}
