/*
 * Spawns a bot, gives it five dirt and a pickaxe, and runs dropall. It then checks the
 * confirmation message, an empty inventory, and six items in total lying as item entities within 8
 * blocks of the bot.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

/** J21: dropall leaves every item on the ground. */
class DropAllJobTest {
    @TempDir Path dir;

    @Test
    void dropsEverythingAsItemEntities() {
        Host h = Host.start(dir);
        ServerPlayer bot = spawn(h, "dropper");
        h.chat("/give dropper minecraft:dirt 5");
        h.chat("/give dropper minecraft:diamond_pickaxe");
        h.chat("/bot dropper dropall");
        // Checked straight after the command with no ticks, so the reply is sent while the command
        // is handled.
        assertTrue(h.told().contains("Bot 'dropper' dropped all items"), h.told().toString());
        h.tick(60);
        for (int i = 0; i < bot.getInventory().getContainerSize(); i++) assertTrue(bot.getInventory().getItem(i).isEmpty());
        var items = h.overworld().getEntitiesOfClass(ItemEntity.class, bot.getBoundingBox().inflate(8));
        // Sums stack counts rather than entities: 5 dirt plus 1 pickaxe gives 6.
        assertEquals(6, items.stream().mapToInt(e -> e.getItem().getCount()).sum());
    }
}
