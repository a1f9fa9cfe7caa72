package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

/** J12: area mine, alone and with two bots sharing the box. */
class AreaMineJobTest {
    @TempDir Path dir;

    private static void assertCleared(Host h) {
        for (int x = 0; x <= 2; x++) for (int y = -61; y <= -60; y++) for (int z = 10; z <= 12; z++)
            assertTrue(h.overworld().getBlockState(new BlockPos(x, y, z)).isAir(), x + " " + y + " " + z);
    }

    @Test
    void oneBotClearsTheBox() {
        Host h = Host.start(dir);
        h.chat("/fill 0 -61 10 2 -60 12 minecraft:dirt");
        spawn(h, "quarry");
        h.chat("/give quarry minecraft:diamond_pickaxe");
        h.chat("/bot quarry mine area 0 -61 10 2 -60 12");
        assertTrue(until(h, "Area mine complete!", 1200), h.told().toString());
        assertCleared(h);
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
        h.tick(600);
        assertEquals(2, h.told().stream().filter(s -> s.contains("Area mine complete!")).count(), h.told().toString());
        assertCleared(h);
    }
}
