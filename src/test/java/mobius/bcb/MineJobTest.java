package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

/** J11: mine a block type, picking up the drops with pickmineitems. */
class MineJobTest {
    @TempDir Path dir;

    @Test
    void minesThreeOresAndPicksUpTheirDrops() {
        Host h = Host.start(dir);
        BlockPos[] ores = {new BlockPos(6, -60, 0), new BlockPos(0, -60, 8), new BlockPos(-7, -60, -3)};
        for (BlockPos p : ores) h.chat("/setblock " + p.getX() + " " + p.getY() + " " + p.getZ() + " minecraft:diamond_ore");
        ServerPlayer bot = spawn(h, "miner");
        h.chat("/give miner minecraft:diamond_pickaxe");
        h.chat("/bot miner pickmineitems true");
        h.chat("/bot miner mine minecraft:diamond_ore 3");
        assertTrue(until(h, "Done. Mined 3x diamond_ore", 1500), h.told().toString());
        for (BlockPos p : ores) assertFalse(h.overworld().getBlockState(p).is(Blocks.DIAMOND_ORE));
        // the last ore ends the job at once, so only the drops it walked back for are in the inventory
        assertTrue(count(bot.getInventory()) >= 2, "diamonds picked up: " + count(bot.getInventory()));
    }

    @Test
    void saysNoneFoundForABlockThatIsNotThere() {
        Host h = Host.start(dir);
        spawn(h, "seeker");
        h.chat("/bot seeker mine minecraft:emerald_ore");
        assertTrue(until(h, "No emerald_ore found", 400), h.told().toString());
    }

    private static int count(Inventory inv) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(Items.DIAMOND)) n += inv.getItem(i).getCount();
        return n;
    }
}
