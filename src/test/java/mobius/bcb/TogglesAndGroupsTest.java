/*
 * Drives a started host through chat commands to check per-bot toggles and groups. Turning on the
 * bow toggle is refused with a message naming allowmace. The mace toggle outlives a kill and
 * respawn while the bow toggle stays off. A group built from both bots answers status for each
 * member and is saved under the world's data folder.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

// J19 and J26: a toggle survives kill and respawn, allowbow is refused under mace; a group command fans out.
class TogglesAndGroupsTest {
    @TempDir Path dir;

    @Test
    void togglesPersistAndGroupsFanOut() {
        Host h = Host.start(dir);
        h.chat("/bot alice spawn");
        h.chat("/bot bob spawn");
        h.tick(2);
        h.chat("/bot alice allowmace true");
        h.chat("/bot alice allowbow true");
        assertTrue(h.told().stream().anyMatch(s -> s.contains("allowbow requires allowmace")), h.told()::toString);
        h.chat("/bot alice kill");
        h.chat("/bot alice spawn");
        h.tick(2);
        assertTrue(BotRegistry.get("alice").getSettings().allowMace);
        assertFalse(BotRegistry.get("alice").getSettings().allowBow);

        h.chat("/bot alice makegroup g");
        h.chat("/bot g add bob");
        // Messages are counted first so that the checks below read only what the status and
        // listing commands printed.
        int before = h.told().size();
        h.chat("/bot g status");
        h.chat("/botgroups");
        var said = h.told().subList(before, h.told().size());
        assertTrue(said.stream().anyMatch(s -> s.startsWith("Bot 'alice' | state=")), said::toString);
        assertTrue(said.stream().anyMatch(s -> s.startsWith("Bot 'bob' | state=")), said::toString);
        assertTrue(said.contains("§eg§7 - alice, bob"), said::toString);
        assertTrue(Files.exists(dir.resolve("world/data/bcb/groups.nbt")));
    }
}
