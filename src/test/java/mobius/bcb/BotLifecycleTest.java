/*
 * Drives one bot through its lifecycle with chat and console commands: spawn, a second spawn under
 * the same name, an over-long name, status, stop, kill, and status once the bot is gone. All the
 * replies gathered in h.told() are checked after the whole sequence, and the console reply is read
 * from consoleOut.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

// J1, J3-J7: the host loads the mod; a bot spawns, reports, stops, dies.
class BotLifecycleTest {
    @TempDir Path dir;

    @Test
    void spawnStatusStopKill() {
        Host h = Host.start(dir);
        h.chat("/tp 3 -60 4");
        // Sent without the leading slash, yet the spawn message is still expected, so the chat
        // path must accept the command in this form.
        h.chat("bot alice spawn");
        assertTrue(h.told().contains("Spawning bot 'alice'..."));
        h.tick(2);
        assertTrue(h.told().stream().anyMatch(s -> s.endsWith("Bot 'alice' ready")));
        ServerPlayer alice = h.server().getPlayerList().getPlayerByName("alice");
        assertEquals("3, -60, 4", alice.blockPosition().toShortString());

        h.chat("/bot alice spawn");
        // Seventeen characters, one more than the 16 the error message allows.
        h.chat("/bot abcdefghijklmnopq spawn");
        h.chat("/bot alice status");
        h.chat("/bot alice stop");
        h.chat("/bot alice kill");
        h.tick(1);
        h.chat("/bot alice status");
        var told = h.told();
        assertTrue(told.contains("§cBot 'alice' already exists"), told::toString);
        assertTrue(told.stream().anyMatch(s -> s.contains("too long (max 16 characters)")));
        assertTrue(told.contains("Bot 'alice' | state=IDLE | pos=3, -60, 4"), told::toString);
        assertTrue(told.stream().anyMatch(s -> s.endsWith("Bot 'alice' stopped.")));
        assertTrue(told.contains("Killed bot 'alice'"));
        // The last reply must be the status after kill, which shows the bot is no longer
        // registered.
        assertEquals("§cNo bot 'alice'", told.get(told.size() - 1));
        assertNull(h.server().getPlayerList().getPlayerByName("alice"));
        h.console("bot bob status");
        assertEquals("§cNo bot 'bob'", h.consoleOut().get(0));
    }
}
