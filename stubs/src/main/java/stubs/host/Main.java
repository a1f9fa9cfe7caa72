// Stand-in host: the launcher, the part of Minecraft's client/integrated server and Fabric Loader that starts the mod (written for this project).
package stubs.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/** Starts the host in ./run, ticks it 20 times a second and types each stdin line into Player's chat; EOF stops it. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Host host = new Host(Path.of("run").toAbsolutePath(), true, System.out);
        System.out.println("Host started: Player joined at 0, -60, 0 (world in run/world). Type commands; end of input stops.");
        Thread server = new Thread(() -> {
            long next = System.nanoTime();
            while (host.server().running) {
                host.tick(1);
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) { return; }
                } else next = System.nanoTime();
            }
        }, "Server thread");
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String l = line;
            var ran = new CompletableFuture<Boolean>();
            host.server().execute(() -> { // a typed line first closes an open screen, as Esc before chat does
                try {
                    if (host.client().gui.getScreen() != null) host.client().gui.getScreen().onClose();
                    host.chat(l);
                } finally { ran.complete(host.sprintLeft() > 0); }
            });
            // One line per tick, so pasted lines (e.g. a sneak double-tap) land on successive ticks;
            // a /tick sprint runs out before the next line.
            for (boolean more = ran.join(); more; ) {
                var left = new CompletableFuture<Boolean>();
                host.server().execute(() -> left.complete(host.sprintLeft() > 0));
                more = left.join();
            }
        }
        host.server().execute(host::stop);
        server.join();
        System.out.println("Host stopped.");
    }
}
