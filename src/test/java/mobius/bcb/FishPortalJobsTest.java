/*
 * Tests the fishing job and the goto job across dimensions. Fishing must report no reachable water
 * when there is none or when it is walled off, and must catch the requested number from a pond.
 * Goto must travel through portals declared with /declareNetherPortal and /declareEndPortal.
 * Portal frames are built with /fill and /setblock, and arrival is confirmed both by message and
 * by the bot's dimension.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

/** J16 fishing (a pond, no water) and J9 goto into the nether through a declared portal. */
class FishPortalJobsTest {
    @TempDir Path dir;

    @Test
    void fishesTwoFromAPondAndStopsWithNoWater() {
        Host h = Host.start(dir);
        spawn(h, "dry");
        h.chat("/give dry minecraft:fishing_rod");
        h.chat("/bot dry fish 2");
        // The first bot fishes before any water has been placed.
        assertTrue(until(h, "No reachable open water", 40), h.told().toString());

        // A 6 by 6 layer of water at y -61 forms the pond for the second bot.
        h.chat("/fill 5 -61 5 10 -61 10 minecraft:water");
        ServerPlayer bot = spawn(h, "angler");
        h.chat("/give angler minecraft:fishing_rod");
        h.chat("/bot angler fish 2");
        assertTrue(until(h, "Done fishing — caught 2.", 1200), h.told().toString());
        int fish = 0;
        for (int i = 0; i < 36; i++)
            if (bot.getInventory().getItem(i).is(Items.COD) || bot.getInventory().getItem(i).is(Items.SALMON)) fish += bot.getInventory().getItem(i).getCount();
        assertEquals(2, fish);
        // A null fishing field means the bobber was reeled in after the last catch.
        assertNull(bot.fishing, "reeled in");
    }

    @Test
    void givesUpOnAPondWalledOffByBedrock() {
        Host h = Host.start(dir);
        // A solid bedrock box whose inside is then cleared and given a water floor at y -61, so
        // the pond sits behind a bedrock rim reaching y -58; the 3000-tick budget allows a long
        // search before the job gives up.
        h.chat("/fill 3 -63 3 12 -58 12 minecraft:bedrock");
        h.chat("/fill 4 -60 4 11 -58 11 minecraft:air");
        h.chat("/fill 5 -61 5 10 -61 10 minecraft:water");
        spawn(h, "shut");
        h.chat("/give shut minecraft:fishing_rod");
        h.chat("/bot shut fish 1");
        assertTrue(until(h, "No reachable open water", 3000), h.told().toString());
    }

    @Test
    void goesThroughADeclaredNetherPortalAndArrivesThere() {
        Host h = Host.start(dir);
        // An obsidian frame 4 wide and 5 tall at z 0, with portal blocks filling its 2 by 3
        // inside, declared at the lower corner of the portal.
        h.chat("/fill 5 -61 0 8 -57 0 minecraft:obsidian");
        h.chat("/fill 6 -60 0 7 -58 0 minecraft:nether_portal");
        h.chat("/declareNetherPortal 6 -60 0");
        ServerPlayer bot = spawn(h, "traveller");
        h.chat("/bot traveller goto 3 4 3 nether");
        assertTrue(until(h, "Arrived at 3, 4, 3", 900), h.told().toString());
        assertSame(Level.NETHER, bot.level().dimension());
        // The bot must end within 2.5 blocks of the centre of the target block.
        assertTrue(bot.position().distanceTo(new net.minecraft.world.phys.Vec3(3.5, 4, 3.5)) < 2.5, bot.position().toString());
    }

    @Test
    void goesFromTheNetherToTheEnd() {
        Host h = Host.start(dir);
        h.chat("/fill 5 -61 0 8 -57 0 minecraft:obsidian");
        h.chat("/fill 6 -60 0 7 -58 0 minecraft:nether_portal");
        h.chat("/declareNetherPortal 6 -60 0");
        h.chat("/setblock 12 -60 0 minecraft:end_portal");
        h.chat("/declareEndPortal 12 -60 0");
        ServerPlayer bot = spawn(h, "voyager");
        // Teleported into the portal so the bot starts in the nether; the later goto to the end
        // then has to get back to the end portal declared in the overworld at 12 -60 0.
        h.chat("/tp voyager 6.5 -60 0.5");
        assertTrue(until(h, 120, () -> bot.level().dimension() == Level.NETHER));
        h.chat("/bot voyager goto 103 57 0 end");
        assertTrue(until(h, "Arrived at 103, 57, 0", 1500), h.told().toString());
        assertSame(Level.END, bot.level().dimension());
    }
}
