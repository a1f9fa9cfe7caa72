/*
 * Checks that BotSettings writes each change to a per-bot NBT file under world/data/bcb and reads
 * it back when built again with the same name. Another name keeps its own defaults, and a file
 * holding only some keys leaves the other fields at their defaults.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BotSettingsTest {
    @TempDir Path dir;

    @Test
    void settingsPersistPerBotAndMissingKeysKeepDefaults() throws Exception {
        // A server built directly over a temporary world folder, without the host, so only the
        // settings storage is exercised.
        MinecraftServer server = new MinecraftServer(dir.resolve("world"), dir);
        UUID owner = UUID.randomUUID();
        BotSettings s = new BotSettings("alice", server);
        s.setAllowMace(true);
        s.setMobDefense(false);
        s.setGatherStorage(new BlockPos(3, -60, 7), 12);
        s.setOwner(owner);
        // The file exists right after the setters, with no separate save call, so the setters
        // themselves must write it.
        assertTrue(Files.exists(dir.resolve("world/data/bcb/alice.nbt")));

        BotSettings again = new BotSettings("alice", server);
        assertTrue(again.allowMace);
        assertFalse(again.mobDefense);
        assertFalse(again.allowBow);
        assertEquals(new BlockPos(3, -60, 7), again.gatherStoragePos);
        assertEquals(12, again.gatherStorageRadius);
        assertEquals(owner, again.ownerUuid);
        assertFalse(new BotSettings("bob", server).allowMace, "another bot keeps its own defaults");

        // A hand-written file with only allowBow; the asserts that follow require mobDefense and
        // eating to default to true and gatherStoragePos to null.
        CompoundTag only = new CompoundTag();
        only.putBoolean("allowBow", true);
        NbtIo.write(only, dir.resolve("world/data/bcb/carol.nbt"));
        BotSettings carol = new BotSettings("carol", server);
        assertTrue(carol.allowBow);
        assertTrue(carol.mobDefense);
        assertTrue(carol.eating);
        assertNull(carol.gatherStoragePos);
    }
}
