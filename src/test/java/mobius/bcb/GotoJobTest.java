/*
 * Drives bots through chat commands on a started Host and checks goto and stop by the bots' chat
 * replies, their positions and the world's blocks afterwards. Each test shapes the terrain with
 * /fill, /setblock or /summon and spawns a bot with spawn. It then issues /bot <name> goto x y z
 * and waits with until for an "Arrived at" reply or a condition. Most failure messages carry the
 * chat log up to that point. Every test starts its own Host in the JUnit temporary folder, so no
 * blocks or bots carry over from one test to the next.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

/** J8 goto (over a step, around a wall, through a wall, through obsidian, into a roofed cave, by elytra) and J7 stop on a walking bot. */
class GotoJobTest {
    /**
     * JUnit creates a fresh temporary folder for each test, and Host.start puts that test's world
     * in it.
     */
    @TempDir Path dir;

    @Test
    void walksOverAStepAndAroundAWall() {
        Host h = Host.start(dir);
        // A 5x3 stone slab, one block high at y -60, raises the ground from x 4 to 8. The first
        // goal at y -59 stands on top of it.
        h.chat("/fill 4 -60 -1 8 -60 1 minecraft:stone");
        // A stone wall three blocks tall at x 11, spanning z -3 to 3, lies across the straight
        // line to the second goal. The bot cannot step over it, so it has to walk round one of its
        // ends.
        h.chat("/fill 11 -60 -3 11 -58 3 minecraft:stone");
        ServerPlayer bot = spawn(h, "walker");
        h.chat("/bot walker goto 6 -59 0");
        assertTrue(until(h, "Arrived at 6, -59, 0", 300), h.told().toString());
        // A y of -59 shows the bot is standing on the slab and not beside it.
        assertEquals(-59, bot.getY(), 0.01);
        h.chat("/bot walker goto 14 -60 0");
        assertTrue(until(h, "Arrived at 14, -60, 0", 400), h.told().toString());
        // An x above 12 puts the bot past the wall at x 11.
        assertTrue(bot.getX() > 12);
    }

    @Test
    void breaksThroughATwoThickWallWithNoWayAround() {
        Host h = Host.start(dir);
        // This solid stone block runs from x -3 to 7, y -61 to -57 and z -3 to 3. Two-high air
        // pockets are then cut at x 0..1 and x 4..5 along z 0. The stone at x 2..3 between them is
        // the two-thick wall, and rock closes every other route.
        h.chat("/fill -3 -61 -3 7 -57 3 minecraft:stone");
        h.chat("/fill 0 -60 0 1 -59 0 minecraft:air");
        h.chat("/fill 4 -60 0 5 -59 0 minecraft:air");
        spawn(h, "digger");
        h.chat("/give digger minecraft:diamond_pickaxe");
        h.chat("/bot digger goto 5 -60 0");
        assertTrue(until(h, "Arrived at 5, -60, 0", 600), h.told().toString());
        // Either block of the two-high gap at x 2 being air shows the bot mined into the wall.
        assertTrue(h.overworld().getBlockState(new BlockPos(2, -60, 0)).isAir() || h.overworld().getBlockState(new BlockPos(2, -59, 0)).isAir());
    }

    @Test
    void elytraWornOutInFlightIsKeptAfterLanding() {
        Host h = Host.start(dir);
        ServerPlayer bot = spawn(h, "flyer");
        h.chat("/give flyer minecraft:elytra");
        h.chat("/give flyer minecraft:firework_rocket 16");
        ItemStack elytra = bot.getInventory().getItem(0);
        elytra.setDamageValue(elytra.getMaxDamage() - 10); // worn out after 20 ticks of gliding
        h.chat("/bot flyer allowelytra true");
        h.chat("/bot flyer goto 400 -60 0");
        // Taking off within 40 shows the elytra route was chosen for the distant goal. The landing
        // check then allows 200 more.
        assertTrue(until(h, 40, bot::isFallFlying), "took off");
        assertTrue(until(h, 200, () -> !bot.isFallFlying() && bot.onGround()), "landed");
        // Exactly one elytra means the worn-out one was neither dropped nor lost when gliding
        // ended.
        assertEquals(1, count(bot.getInventory(), Items.ELYTRA));
    }

    @Test
    void reachesAGoalEighteenBlocksAway() {
        Host h = Host.start(dir);
        ServerPlayer bot = spawn(h, "farer");
        h.chat("/bot farer goto 18 -60 0");
        assertTrue(until(h, "Arrived at 18, -60, 0", 400), h.told().toString());
        // The 16.5 threshold accepts an arrival within about a block and a half of x 18.
        assertTrue(bot.getX() > 16.5, bot.position().toString());
    }

    @Test
    void walksAwayFromALingeringCloud() {
        Host h = Host.start(dir);
        ServerPlayer bot = spawn(h, "dodger");
        // The cloud at 3,-60,3 lies near the route to 12,-60,0. The test only requires that the
        // bot still arrives.
        h.chat("/summon minecraft:area_effect_cloud 3 -60 3");
        h.chat("/bot dodger goto 12 -60 0");
        assertTrue(until(h, "Arrived at 12, -60, 0", 600), h.told().toString() + bot.position());
    }

    @Test
    void givesUpWhenWalledInByBedrock() {
        Host h = Host.start(dir);
        spawn(h, "boxed");
        // This builds a 3x3x5 bedrock box around x 20, z 20, and the next line opens a two-high
        // cell at its centre. Bedrock cannot be mined, so no route leads to the goal.
        h.chat("/fill 19 -61 19 21 -57 21 minecraft:bedrock");
        h.chat("/fill 20 -60 20 20 -59 20 minecraft:air");
        h.chat("/tp boxed 20.5 -60 20.5");
        h.chat("/bot boxed goto 60 -60 20");
        // The job has to end on its own: the state must return to IDLE within 1000, and no Arrived
        // message may appear.
        assertTrue(until(h, 1000, () -> BotRegistry.get("boxed").getState().toString().equals("IDLE")));
        assertFalse(h.told().stream().anyMatch(s -> s.contains("Arrived")));
    }

    @Test
    void breaksAnObsidianBlockThatTakesLongerThanTheStuckWindow() {
        Host h = Host.start(dir);
        // This obsidian block spans x -1 to 3, and the next two lines cut air pockets at x 0 and x
        // 2. Only the obsidian column at x 1, y -60 and -59, z 0 separates the pockets.
        h.chat("/fill -1 -61 -1 3 -58 1 minecraft:obsidian");
        h.chat("/fill 0 -60 0 0 -59 0 minecraft:air");
        h.chat("/fill 2 -60 0 2 -59 0 minecraft:air");
        spawn(h, "mason");
        h.chat("/give mason minecraft:diamond_pickaxe");
        h.chat("/bot mason goto 2 -60 0");
        // The 700 budget covers the slow obsidian break, so the stuck detection must not abandon
        // the dig while it is still in progress.
        assertTrue(until(h, "Arrived at 2, -60, 0", 700), h.told().toString());
    }

    @Test
    void reachesACaveUnderAnUnbreakableRoofThroughItsWall() {
        Host h = Host.start(dir);
        // Stone fills y -60..-59 over x 1..5, z -2..2 and is hollowed to a 3x3 cave, with a
        // bedrock roof at y -58. The bot is placed on that roof above the cave's centre. It cannot
        // dig down, so it has to go round and in through the stone wall.
        h.chat("/fill 1 -60 -2 5 -59 2 minecraft:stone");
        h.chat("/fill 2 -60 -1 4 -59 1 minecraft:air");
        h.chat("/fill 1 -58 -2 5 -58 2 minecraft:bedrock");
        spawn(h, "caver");
        h.chat("/tp caver 3.5 -57 0.5");
        h.chat("/give caver minecraft:water_bucket");
        h.chat("/bot caver goto 3 -60 0");
        assertTrue(until(h, "Arrived at 3, -60, 0", 500), h.told().toString());
    }

    @Test
    void stopEndsTheGotoOfAWalkingBot() {
        Host h = Host.start(dir);
        ServerPlayer bot = spawn(h, "stopper");
        h.chat("/bot stopper goto 40 -60 0");
        // After 30 ticks the bot must be past x 1, which proves the goto is under way before stop
        // is sent.
        h.tick(30);
        assertTrue(bot.getX() > 1, "walking");
        h.chat("/bot stopper stop");
        assertTrue(h.told().stream().anyMatch(s -> s.contains("Bot 'stopper' stopped.")));
        // These ten ticks let the bot come to rest before its position is sampled. The 40 ticks
        // that follow must not move it.
        h.tick(10);
        double x = bot.getX();
        h.tick(40);
        assertEquals(x, bot.getX(), 0.01);
        assertEquals("IDLE", BotRegistry.get("stopper").getState().toString());
        assertFalse(h.told().stream().anyMatch(s -> s.contains("Arrived")));
    }
}
