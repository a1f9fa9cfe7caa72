/*
 * Checks PortalRegistry in two phases. First, portals declared by command are saved when the Host
 * stops and read back after a fresh start on the same folder. Second, a nether portal block added
 * by a wrapped chunk generator is registered when that chunk is first loaded. Reusing the folder
 * is what carries the saved portals across the restart.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

// J10: declared portals persist across a restart; portal blocks in a newly made chunk are registered by the scan.
class PortalRegistryTest {
    @TempDir Path dir;

    @Test
    void declaredPortalsPersistAndChunkScanFindsPortals() {
        Host h = Host.start(dir);
        h.chat("/declareNetherPortal 5 -60 5");
        // ~100 ~ ~ is relative to the command source, and the expected 100, -60, 0 shows the
        // command ran from 0, -60, 0.
        h.chat("/declareEndPortal ~100 ~ ~");
        assertTrue(h.told().contains("Nether portal declared at 5, -60, 5"));
        h.stop();
        // The saved file sits under the world's data folder, which is what the second Host reads.
        assertTrue(Files.exists(dir.resolve("world/data/bcb/portals.nbt")));

        Host again = Host.start(dir);
        assertEquals(new BlockPos(5, -60, 5), PortalRegistry.nearestNetherPortal(BlockPos.ZERO));
        assertEquals(new BlockPos(100, -60, 0), PortalRegistry.nearestEndPortal(BlockPos.ZERO));
        ServerLevel ow = again.overworld();
        Consumer<LevelChunk> flat = ow.generator;
        // This wraps the flat generator so that chunk x 20 also gets a portal at local 3, -59, 7.
        // In world coordinates that is 20*16 + 3 = 323, -59, 7.
        ow.generator = c -> { flat.accept(c); if (c.getPos().x == 20) c.setBlockState(3, -59, 7, Blocks.NETHER_PORTAL.defaultBlockState()); };
        // Reading a block in chunk 20 makes that chunk generate, which is when its portal must be
        // registered.
        ow.getBlockState(new BlockPos(20 * 16, -60, 0));
        assertEquals(new BlockPos(323, -59, 7), PortalRegistry.nearestNetherPortal(new BlockPos(320, -60, 0)));
    }
}
