/*
 * Exercises the bot's manual actions through /bot <name> commands: move, jump, attack, swapHands,
 * use and drop. Each is checked by the bot's position, its held items or the world's blocks after
 * a few ticks. The steps run as one sequence on a single bot, so every check depends on where the
 * earlier steps left it. The block targets are placed relative to the bot's position after it has
 * moved.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

/** J20: the bot moves and acts through its action pack. */
class ManualControlJobTest {
    @TempDir Path dir;

    @Test
    void movesJumpsAndActs() {
        Host h = Host.start(dir);
        ServerPlayer bot = spawn(h, "puppet");
        h.chat("/bot puppet move forward");
        h.tick(10);
        assertTrue(bot.getZ() > 1, "moved forward (yaw 0 faces +z): " + bot.getZ());
        h.chat("/bot puppet move stop");
        // The first ten ticks after stop let the bot slow down. The position is then sampled and
        // must not change over the next ten.
        h.tick(10);
        double z = bot.getZ();
        h.tick(10);
        assertEquals(z, bot.getZ(), 1e-6);

        h.chat("/bot puppet jump once");
        h.tick(3);
        // -59.5 is half a block above the ground level of -60 that the bot returns to.
        assertTrue(bot.getY() > -59.5, "jumped: " + bot.getY());
        h.tick(20);
        assertEquals(-60, bot.getY(), 1e-6);

        // a block at eye height in front: attack continuous mines it, use once places one against the stone behind it
        BlockPos front = BlockPos.containing(bot.getX(), -59, bot.getZ() + 3); // its drop lands out of the bot's pickup reach
        h.chat("/setblock " + front.getX() + " -59 " + front.getZ() + " minecraft:dirt");
        h.chat("/setblock " + front.getX() + " -59 " + (front.getZ() + 1) + " minecraft:stone");
        h.chat("/give puppet minecraft:diamond_shovel");
        h.chat("/bot puppet attack continuous");
        h.tick(20);
        h.chat("/bot puppet attack stop");
        assertTrue(h.overworld().getBlockState(front).isAir());
        h.chat("/bot puppet swapHands once");
        h.tick(1);
        // The shovel now sits in the offhand, which leaves the main hand free for the cobblestone
        // given next.
        assertTrue(bot.getOffhandItem().is(Items.DIAMOND_SHOVEL));
        h.chat("/give puppet minecraft:cobblestone 2");
        h.chat("/bot puppet use once");
        h.tick(1);
        assertTrue(h.overworld().getBlockState(front).is(net.minecraft.world.level.block.Blocks.COBBLESTONE));
        h.chat("/bot puppet drop once");
        h.tick(1);
        // Two cobblestone were given and one was placed, so dropping once must leave exactly one
        // cobblestone item entity within eight blocks.
        assertEquals(1, h.overworld().getEntitiesOfClass(ItemEntity.class, bot.getBoundingBox().inflate(8),
                e -> e.getItem().is(Items.COBBLESTONE)).size());
    }
}
