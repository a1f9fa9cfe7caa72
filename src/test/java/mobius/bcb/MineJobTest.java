/*
 * Checks the mine command. The bot finds blocks of the named type, breaks the requested count and
 * reports "Done. Mined Nx <name>". With pickmineitems set, the drops end up in its inventory. An
 * unknown id is refused by chat before any job starts, while a valid id with no such block nearby
 * ends with a "No ... found" message.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

/** J11: mine a block type, picking up the drops with pickmineitems; an unknown block id is refused. */
class MineJobTest {
    @TempDir Path dir;

    @Test
    void minesTwoOresInTheGroundAndPicksUpTheirDrops() {
        Host h = Host.start(dir);
        // Both ores are at y -61, below the level the bot stands on.
        BlockPos[] ores = {new BlockPos(6, -61, 32), new BlockPos(3, -61, 26)};
        for (BlockPos p : ores) h.chat("/setblock " + p.getX() + " " + p.getY() + " " + p.getZ() + " minecraft:diamond_ore");
        ServerPlayer bot = spawn(h, "miner");
        h.chat("/tp miner 0 -60 30");
        h.chat("/give miner minecraft:diamond_pickaxe");
        h.chat("/bot miner pickmineitems true");
        h.chat("/bot miner mine minecraft:diamond_ore 2");
        assertTrue(until(h, "Done. Mined 2x diamond_ore", 1500), h.told().toString());
        for (BlockPos p : ores) assertFalse(h.overworld().getBlockState(p).is(Blocks.DIAMOND_ORE));
        // Two diamonds in the inventory show that each ore's drop was picked up.
        assertEquals(2, count(bot.getInventory(), Items.DIAMOND));
    }

    @Test
    void minesObsidianWhoseBreakOutlastsTheStuckCheck() {
        Host h = Host.start(dir);
        // The obsidian is at y -61. Breaking it outlasts the stuck check, so the 600 budget has to
        // cover one long break.
        h.chat("/setblock 3 -61 3 minecraft:obsidian");
        spawn(h, "digger");
        h.chat("/give digger minecraft:diamond_pickaxe");
        h.chat("/bot digger mine minecraft:obsidian 1");
        assertTrue(until(h, "Done. Mined 1x obsidian", 600), h.told().toString());
    }

    @Test
    void saysNoneFoundForABlockThatIsNotThereAndRefusesAnUnknownId() {
        Host h = Host.start(dir);
        spawn(h, "seeker");
        h.chat("/bot seeker mine minecraft:not_a_block");
        assertTrue(h.told().stream().anyMatch(s -> s.contains("Unknown block type 'minecraft:not_a_block'")), h.told().toString());
        // No "mining" text shows the refusal came before any job started.
        assertFalse(h.told().stream().anyMatch(s -> s.contains("mining")), h.told().toString());
        h.chat("/bot seeker mine minecraft:emerald_ore");
        // The 400 budget gives the search time to finish and report.
        assertTrue(until(h, "No emerald_ore found", 400), h.told().toString());
    }
}
