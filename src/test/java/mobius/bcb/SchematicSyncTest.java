/*
 * Checks that the client's schematic file names reach the server after it joins, and that they
 * feed the build command's suggestions. It also checks that a player without the client mod gets a
 * warning instead. Timing is checked at tick boundaries: the names are absent after tick 19 but
 * present by tick 21. The warning is absent at tick 60 and present at tick 61.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import com.mojang.brigadier.suggestion.Suggestion;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

// J2, J15: after join the client's schematic names reach the server and build suggests them; without the client mod, a warning.
class SchematicSyncTest {
    @TempDir Path dir;

    @Test
    void clientSendsNamesAndBuildSuggestsThem() throws Exception {
        Files.createDirectories(dir.resolve("schematics"));
        Files.write(dir.resolve("schematics/house.litematic"), new byte[] {1});
        Files.write(dir.resolve("schematics/tower.litematic"), new byte[] {1});
        Host h = Host.start(dir);
        h.tick(19);
        assertTrue(SchematicPackets.getCachedFiles(h.player()).isEmpty());
        h.tick(2);
        assertEquals(List.of("house.litematic", "tower.litematic"), SchematicPackets.getCachedFiles(h.player()));
        ServerPlayer p = h.player();
        var src = new CommandSourceStack(h.server(), p.level(), p.position(), Vec2.ZERO, p, c -> {});
        var d = h.server().getCommands().getDispatcher();
        // Parsing the command text up to its trailing space asks for completions of the next
        // argument. The suggestions carry the names without the .litematic suffix.
        var texts = d.getCompletionSuggestions(d.parse("bot alice build ", src)).join().getList().stream().map(Suggestion::getText).toList();
        assertTrue(texts.containsAll(List.of("house", "tower")), texts::toString);
        h.tick(60);
        // By tick 81 the warning would have been sent, so its absence shows the mod was detected.
        assertFalse(h.told().stream().anyMatch(s -> s.contains("Install the mod")));
    }

    @Test
    void clientWithoutTheModIsWarned() {
        // Passing false starts the Host with a client that lacks the mod.
        Host h = Host.start(dir, false);
        h.tick(60);
        assertTrue(h.told().isEmpty());
        h.tick(1);
        assertTrue(h.told().get(0).contains("Install the mod to your client"), h.told()::toString);
    }
}
