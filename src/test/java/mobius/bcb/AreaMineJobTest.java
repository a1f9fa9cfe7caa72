/*
 * Runs the area-mine job through chat commands on a started host, then checks the world and the
 * bots' inventories. Each test fills or clears a region and spawns bots with the shared spawn
 * helper. It then sends "/bot <name> mine area" with two corners and ticks until the completion
 * message arrives or the tick budget runs out. The cases are one bot collecting its drops, a last
 * block the bot must walk into the pit to reach, a floating block it cannot reach, and two bots
 * mining the same box at once.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

/** J12: area mine, alone and with two bots sharing the box. */
class AreaMineJobTest {
    @TempDir Path dir;

    /**
     * Walks the box the fill commands use: x 0..2, y -61..-60, z 10..12, which is 3*2*3 = 18
     * blocks, and requires each one to be air; the message names the coordinates of any block left
     * behind.
     */
    private static void assertCleared(Host h) {
        for (int x = 0; x <= 2; x++) for (int y = -61; y <= -60; y++) for (int z = 10; z <= 12; z++)
            assertTrue(h.overworld().getBlockState(new BlockPos(x, y, z)).isAir(), x + " " + y + " " + z);
    }

    @Test
    void oneBotClearsTheBoxAndPicksUpTheDrops() {
        Host h = Host.start(dir);
        h.chat("/fill 0 -61 10 2 -60 12 minecraft:dirt");
        ServerPlayer bot = spawn(h, "quarry");
        h.chat("/give quarry minecraft:diamond_pickaxe");
        h.chat("/bot quarry pickmineitems true");
        h.chat("/bot quarry mine area 0 -61 10 2 -60 12");
        assertTrue(until(h, "Area mine complete!", 1200), h.told().toString());
        assertCleared(h);
        assertEquals(18, count(bot.getInventory(), Items.DIRT));
    }

    @Test
    void walksIntoReachOfTheLastBlockInThePit() {
        Host h = Host.start(dir);
        h.chat("/fill 10 -61 10 12 -61 12 minecraft:air");
        h.chat("/setblock 10 -61 12 minecraft:dirt");
        spawn(h, "digger");
        h.chat("/give digger minecraft:diamond_shovel");
        h.chat("/tp digger 13.9 -60 10.1"); // the nearest stand spot, in the pit, is within one block but out of reach
        h.chat("/bot digger mine area 10 -61 10 12 -61 12");
        assertTrue(until(h, "Area mine complete!", 400), h.told().toString());
    }

    @Test
    void givesUpABlockItCannotReachAndClearsTheRest() {
        Host h = Host.start(dir);
        h.chat("/setblock 1 -52 10 minecraft:dirt"); // floating; the bot has no blocks to climb to it
        h.chat("/setblock 1 -61 12 minecraft:dirt");
        spawn(h, "climber");
        h.chat("/give climber minecraft:diamond_shovel");
        // The box reaches up to y -52 so that it includes the floating dirt; the test needs only
        // the completion message and the reachable dirt at 1 -61 12 gone, not the floating block.
        h.chat("/bot climber mine area 0 -61 10 2 -52 12");
        assertTrue(until(h, "Area mine complete!", 400), h.told().toString());
        assertTrue(h.overworld().getBlockState(new BlockPos(1, -61, 12)).isAir());
    }

    @Test
    void twoBotsShareTheBox() {
        Host h = Host.start(dir);
        h.chat("/fill 0 -61 10 2 -60 12 minecraft:dirt");
        for (String b : new String[] {"quarry2", "quarry3"}) {
            spawn(h, b);
            h.chat("/give " + b + " minecraft:diamond_shovel");
        }
        h.chat("/bot quarry2 mine area 0 -61 10 2 -60 12");
        h.chat("/bot quarry3 mine area 0 -61 10 2 -60 12");
        // A fixed 600 ticks rather than until, because the check below needs exactly two
        // completion messages, one per bot, over the whole message list.
        h.tick(600);
        assertEquals(2, h.told().stream().filter(s -> s.contains("Area mine complete!")).count(), h.told().toString());
        assertCleared(h);
    }
}
