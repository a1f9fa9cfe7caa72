/*
 * Checks the bots' automatic survival behaviour: eating when hungry, digging up for air when
 * drowning, pouring water into lava, clutching a fall with a water bucket, and equipping the best
 * armour, weapon and offhand item. Each test sets up the danger directly, through the food level,
 * water or lava blocks, a high teleport or direct damage, and checks the result after a set number
 * of ticks. Controls are built in where the behaviour is switched off or the item is missing: the
 * sinker has breathing off and the faller has no bucket.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

/** J29 eating (idle and during a task) and J27 the survival layer: breathing, lava, fall clutch, gear. */
class SurvivalJobsTest {
    @TempDir Path dir;

    @Test
    void hungryBotsEatUntilFullIdleAndDuringATask() {
        Host h = Host.start(dir);
        ServerPlayer idle = spawn(h, "eater");
        h.chat("/give eater minecraft:bread 4");
        // A food level of 10 starts the eating. After 20 ticks the first bite is still under way,
        // so the level is unchanged while an item is in use.
        idle.getFoodData().setFoodLevel(10);
        h.tick(20);
        assertEquals(10, idle.getFoodData().getFoodLevel(), "a bite takes 32 ticks");
        assertTrue(idle.isUsingItem());
        h.tick(100);
        // Each bread restores 5 food, so two loaves take the level from 10 to 20. That is at least
        // 18 with two of the four loaves eaten.
        assertTrue(idle.getFoodData().getFoodLevel() >= 18, "food " + idle.getFoodData().getFoodLevel());
        assertEquals(2, count(idle.getInventory(), Items.BREAD));
        assertFalse(idle.isUsingItem());

        ServerPlayer busy = spawn(h, "walker");
        h.chat("/give walker minecraft:cooked_beef 3");
        h.chat("/bot walker goto 60 -60 0");
        h.tick(20);
        // Hunger is set only after the goto has started, so the eating has to happen during the
        // task.
        busy.getFoodData().setFoodLevel(8);
        h.tick(80);
        assertTrue(busy.getFoodData().getFoodLevel() >= 18, "food " + busy.getFoodData().getFoodLevel());
        // The GOTO state shows eating ran alongside the job rather than ending it.
        assertEquals("GOTO", BotRegistry.get("walker").getState().toString());
        assertTrue(until(h, "Arrived at 60, -60, 0", 600), h.told().toString());
    }

    @Test
    void theOperatorsJumpComesBackWhenEatingIsTurnedOffOrATaskStarts() {
        Host h = Host.start(dir);
        ServerPlayer bot = spawn(h, "hopper");
        h.chat("/give hopper minecraft:bread 8");
        h.chat("/bot hopper jump continuous");
        bot.getFoodData().setFoodLevel(10);
        // The bot must be eating and on the ground at once, meaning the operator's continuous jump
        // is paused.
        assertTrue(until(h, 20, () -> bot.isUsingItem() && bot.onGround()), "eats and stops jumping");
        h.chat("/bot hopper eating false");
        // A y above -59.5 means a jump is under way again.
        assertTrue(until(h, 20, () -> bot.getY() > -59.5), "jumps again");

        h.chat("/bot hopper eating true");
        bot.getFoodData().setFoodLevel(10);
        assertTrue(until(h, 40, () -> bot.isUsingItem() && bot.onGround()), "eats and stops jumping");
        h.chat("/bot hopper goto 30 -60 0");
        // Starting a goto while eating must also bring the operator's jump back.
        assertTrue(until(h, 20, () -> bot.getY() > -59.5), "jumps on the way");
    }

    @Test
    void aDrowningBotDigsAnAirHoleUnlessBreathingIsOff() {
        Host h = Host.start(dir);
        // This is a sealed stone box, and the next line puts a two-block water column at its
        // centre with stone directly above at y -58. The same layout is repeated at x 12..14 for
        // the sinker.
        h.chat("/fill 2 -61 2 4 -58 4 minecraft:stone");
        h.chat("/fill 3 -60 3 3 -59 3 minecraft:water");
        h.chat("/fill 12 -61 2 14 -58 4 minecraft:stone");
        h.chat("/fill 13 -60 3 13 -59 3 minecraft:water");
        ServerPlayer diver = spawn(h, "diver"), sinker = spawn(h, "sinker");
        h.chat("/bot sinker breathing false");
        h.chat("/tp diver 3.5 -60 3.5");
        h.chat("/tp sinker 13.5 -60 3.5");
        // Air below 60 at tick 245 shows the diver had not already surfaced.
        h.tick(245);
        assertTrue(diver.isUnderWater() && diver.getAirSupply() < 60, "air " + diver.getAirSupply());
        boolean recovered = false;
        // This polls each tick, for up to 300 ticks, until the air is back at its maximum.
        for (int i = 0; i < 300 && !recovered; i++) { h.tick(1); recovered = diver.getAirSupply() >= diver.getMaxAirSupply(); }
        assertTrue(recovered, "air " + diver.getAirSupply() + " at " + diver.position());
        assertTrue(diver.isAlive());
        assertTrue(h.overworld().getBlockState(new BlockPos(3, -58, 3)).isAir(), "air hole dug");
        assertTrue(sinker.isUnderWater() && sinker.getAirSupply() <= 0);
        assertTrue(sinker.getHealth() < 20 && sinker.isAlive(), "health " + sinker.getHealth());
        // The sinker's roof at 13,-58,3 stays in place because breathing is off.
        assertFalse(h.overworld().getBlockState(new BlockPos(13, -58, 3)).isAir());
    }

    @Test
    void aBotInLavaPoursItsWaterBucket() {
        Host h = Host.start(dir);
        // The lava layer covers y -61 over x 2..4, z 2..4, and the bot is teleported into its
        // middle.
        h.chat("/fill 2 -61 2 4 -61 4 minecraft:lava");
        ServerPlayer bot = spawn(h, "hot");
        h.chat("/give hot minecraft:water_bucket");
        h.chat("/tp hot 3.5 -61 3.5");
        h.tick(10);
        assertFalse(bot.isInLava());
        assertTrue(bot.isInWater());
        assertTrue(bot.isAlive() && bot.getHealth() >= 12, "health " + bot.getHealth());
        // One empty bucket shows the water bucket was poured.
        assertEquals(1, count(bot.getInventory(), Items.BUCKET));
    }

    @Test
    void aFallingBotClutchesWithWaterAndPicksItUp() {
        Host h = Host.start(dir);
        ServerPlayer bot = spawn(h, "jumper");
        h.chat("/give jumper minecraft:water_bucket");
        // From y -40 to -60 is a 20-block fall, and the faller below shows it hurts without a
        // clutch.
        h.chat("/tp jumper 10.5 -40 10.5");
        boolean poured = false;
        for (int i = 0; i < 80; i++) {
            h.tick(1);
            // The water may exist for only a few ticks, so it is checked on every tick.
            poured |= h.overworld().getBlockState(new BlockPos(10, -60, 10)).is(Blocks.WATER);
        }
        assertTrue(poured, "water placed under the bot");
        assertEquals(-60, bot.getY(), 0.01);
        // 20 is full health, so any fall damage would fail this.
        assertEquals(20f, bot.getHealth(), "landed unhurt");
        assertTrue(h.overworld().getBlockState(new BlockPos(10, -60, 10)).isAir(), "water picked up");
        assertEquals(1, count(bot.getInventory(), Items.WATER_BUCKET));

        ServerPlayer faller = spawn(h, "faller");
        h.chat("/tp faller 20.5 -40 20.5");
        h.tick(60);
        assertTrue(faller.getHealth() < 20, "without a clutch the fall hurts");
    }

    @Test
    void theBestGearIsWornAndHeldAndATotemSavesOnce() {
        Host h = Host.start(dir);
        ServerPlayer bot = spawn(h, "knight");
        for (String item : new String[] {"leather_chestplate", "stone_sword", "iron_chestplate", "diamond_helmet", "iron_sword",
                "shield", "golden_boots", "totem_of_undying"})
            h.chat("/give knight minecraft:" + item);
        h.tick(5);
        assertTrue(bot.getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
        assertTrue(bot.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET));
        assertTrue(bot.getItemBySlot(EquipmentSlot.FEET).is(Items.GOLDEN_BOOTS));
        assertTrue(bot.getOffhandItem().is(Items.TOTEM_OF_UNDYING));
        assertTrue(bot.getMainHandItem().is(Items.IRON_SWORD));
        // 100 damage is more than the bot's health, so it survives only if the totem in the
        // offhand is used up.
        bot.hurtServer(bot.level(), bot.level().damageSources().generic(), 100);
        assertTrue(bot.isAlive() && bot.getHealth() > 0, "the totem saves it");
        h.tick(15);
        // Once the totem is spent, the shield is the best remaining offhand item.
        assertTrue(bot.getOffhandItem().is(Items.SHIELD), "with no totem left the shield goes to the offhand");
        bot.hurtServer(bot.level(), bot.level().damageSources().generic(), 100);
        // With no totem left, the same damage kills the bot.
        assertFalse(bot.isAlive());
    }
}
