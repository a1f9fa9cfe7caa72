/*
 * Plays bot jobs through a started host by sending chat commands and scripted /player inputs, then
 * checks blocks, inventories and the messages sent back. One test swaps the player into a bot and
 * back. The others record a workflow from the player's inputs, reset the world, and have a freshly
 * spawned bot replay it until its finished message appears.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

// J23 take control, J24 record a workflow, J25 replay it.
class WorkflowControlJobsTest {
    @TempDir Path dir;

    /**
     * Gives the first live armor stand in the overworld, or null; the control test uses it to see
     * the body appear and later vanish.
     */
    static ArmorStand stand(Host h) {
        for (Entity e : h.overworld().getAllEntities()) if (e instanceof ArmorStand a && a.isAlive()) return a;
        return null;
    }

    @Test
    void takeControlSwapsPlacesAndLoadouts() {
        Host h = Host.start(dir);
        h.chat("/give Player bread 3");
        h.chat("bot alice spawn");
        h.tick(2);
        h.chat("/give alice iron_pickaxe");
        h.chat("/tp alice 6 -60 5");
        h.chat("bot bob takeControl true");
        assertTrue(h.told().contains("§cNo bot 'bob'."), h.told()::toString);

        h.chat("bot alice takeControl true");
        h.tick(1);
        ServerPlayer p = h.player();
        // After the swap the player stands where alice was sent, holds her pickaxe instead of the
        // 3 bread, and alice has left the player list.
        assertEquals("6, -60, 5", p.blockPosition().toShortString());
        assertTrue(p.getInventory().getItem(0).is(Items.IRON_PICKAXE));
        assertEquals(0, BotJobs.count(p.getInventory(), Items.BREAD));
        assertNull(h.server().getPlayerList().getPlayerByName("alice"));
        // The player's former body stays behind as an armor stand at 0, -60, 0, named after the
        // player and wearing a player head.
        ArmorStand body = stand(h);
        assertNotNull(body);
        assertEquals("§7Player's body", body.getCustomName().getString());
        assertEquals("0, -60, 0", body.blockPosition().toShortString());
        // An off-hand click at height 1.8, where the head sits, must fail, so the head cannot be
        // taken off the stand.
        assertEquals(InteractionResult.FAIL, body.interactAt(p, new Vec3(0, 1.8, 0), InteractionHand.OFF_HAND), "the body's head stays on");
        assertTrue(body.getItemBySlot(EquipmentSlot.HEAD).is(Items.PLAYER_HEAD));

        // The player carries alice's body to 9, -60, 9 first, so on release alice reappears there
        // while the player goes back to 0, -60, 0 with the bread.
        h.chat("/tp 9 -60 9");
        h.chat("bot alice takeControl false");
        h.tick(3);
        assertEquals("0, -60, 0", p.blockPosition().toShortString());
        assertTrue(p.getInventory().getItem(0).is(Items.BREAD));
        assertNull(stand(h));
        ServerPlayer alice = h.server().getPlayerList().getPlayerByName("alice");
        assertEquals("9, -60, 9", alice.blockPosition().toShortString());
        assertTrue(alice.getInventory().getItem(0).is(Items.IRON_PICKAXE));
        assertTrue(h.told().contains("§c[Möbius Automata] §7Returned to your body."), h.told()::toString);
    }

    /**
     * Two sneak taps 2 ticks apart; the tests send them after recordworkflow and again at the end,
     * and check the saved file and message only after the second.
     */
    void doubleTapSneak(Host h) {
        h.chat("/player Player sneak"); h.tick(2);
        h.chat("/player Player unsneak"); h.tick(2);
        h.chat("/player Player sneak"); h.tick(2);
        h.chat("/player Player unsneak"); h.tick(2);
    }

    @Test
    void recordAWorkflowAndReplayItOnABot() throws Exception {
        Host h = Host.start(dir);
        // Yaw 0 faces +Z, so looking level the player hits the dirt two blocks ahead, and looking
        // 60 degrees down puts cobblestone at 0, -60, 1.
        BlockPos dirt = new BlockPos(0, -59, 2), placed = new BlockPos(0, -60, 1);
        h.chat("/tp 0 -60 0");
        h.chat("/setblock 0 -59 2 dirt");
        h.chat("/give Player cobblestone 4");
        h.chat("bot cara recordworkflow w");
        doubleTapSneak(h);
        h.chat("/player Player look 0 0");
        h.chat("/player Player attack continuous");
        // The held attack must clear the dirt within until's limit of 60; stop then releases it.
        assertTrue(until(h, 60, () -> h.overworld().getBlockState(dirt).isAir()));
        h.chat("/player Player stop");
        h.chat("/player Player look 0 60");
        h.chat("/player Player use");
        h.tick(2);
        assertTrue(h.overworld().getBlockState(placed).is(Blocks.COBBLESTONE));
        h.chat("/player Player move backward");
        h.tick(10);
        h.chat("/player Player move");
        h.tick(5);
        doubleTapSneak(h);
        // The file sits under the recording player's UUID, not under the bot name cara.
        Path file = dir.resolve("world/data/bcb/workflows/" + h.player().getUUID() + "/w.nbt");
        assertTrue(Files.exists(file), h.told()::toString);
        assertTrue(h.told().stream().anyMatch(s -> s.contains("'w' saved")), h.told()::toString);

        // Puts the world back as it was before recording, so the replay must break the dirt and
        // place cobblestone again, using cobblestone given to cara.
        h.chat("/setblock 0 -59 2 dirt");
        h.chat("/setblock 0 -60 1 air");
        h.chat("bot cara spawn");
        h.tick(2);
        h.chat("/give cara cobblestone 2");
        h.chat("bot cara doworkflow nope");
        assertTrue(h.told().contains("§cYou have no workflow 'nope'"), h.told()::toString);
        h.chat("bot cara doworkflow w");
        assertTrue(h.told().contains("Bot 'cara' running workflow 'w'"), h.told()::toString);
        assertTrue(until(h, 400, () -> h.told().stream().anyMatch(s -> s.endsWith("'w' finished."))), h.told()::toString);
        assertTrue(h.overworld().getBlockState(dirt).isAir());
        assertTrue(h.overworld().getBlockState(placed).is(Blocks.COBBLESTONE));
    }

    @Test
    void replaysFromAStartItStopsTwoBlocksShortOf() {
        Host h = Host.start(dir);
        h.chat("/tp 0.5 -60 0.5");
        h.chat("bot dan recordworkflow still");
        doubleTapSneak(h);
        h.tick(40);
        doubleTapSneak(h);
        // dan stands on new stone at 1.9, -59, 1.9, one block up and 1.4 off on each axis (about
        // 1.98 blocks across) from the recorded start 0.5, -60, 0.5; the replay must still finish
        // within 200.
        h.chat("/setblock 1 -60 1 stone");
        h.chat("bot dan spawn");
        h.tick(2);
        h.chat("/tp dan 1.9 -59 1.9");
        h.chat("bot dan doworkflow still");
        assertTrue(until(h, 200, () -> h.told().stream().anyMatch(s -> s.endsWith("'still' finished."))), h.told()::toString);
    }

    @Test
    void replayedDepositKeepsTheRocketsOwnFlight() {
        Host h = Host.start(dir);
        BlockPos at = new BlockPos(0, -59, 2);
        h.chat("/tp 0.5 -60 0.5");
        h.chat("/setblock 0 -59 2 chest");
        h.chat("/give Player firework_rocket 5");
        h.chat("bot eve recordworkflow drop");
        doubleTapSneak(h);
        h.chat("/player Player look 0 0");
        h.chat("/player Player use");
        h.tick(2);
        ServerPlayer p = h.player();
        // In a single-chest menu, slots 0-26 are the chest and 27-53 the main inventory, so 27 +
        // 27 = 54 is the first hotbar slot.
        p.containerMenu.clicked(27 + 27, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE, p); // hotbar slot 0 into the chest
        p.closeContainer();
        h.tick(30);
        doubleTapSneak(h);
        assertTrue(h.told().stream().anyMatch(s -> s.contains("'drop' saved")), h.told()::toString);

        Container chest = (Container) h.overworld().getBlockEntity(at);
        // The chest now holds only 2 flight-3 rockets, so the replay must add eve's 5 given
        // rockets beside them.
        ItemStack far = new ItemStack(Items.FIREWORK_ROCKET, 2);
        far.set(DataComponents.FIREWORKS, new Fireworks(3));
        chest.clearContent();
        chest.setItem(0, far);
        h.chat("bot eve spawn");
        h.tick(2);
        h.chat("/give eve firework_rocket 5");
        h.chat("bot eve doworkflow drop");
        assertTrue(until(h, 200, () -> h.told().stream().anyMatch(s -> s.endsWith("'drop' finished."))), h.told()::toString);
        int flight3 = 0;
        for (int i = 0; i < chest.getContainerSize(); i++)
            if (chest.getItem(i).is(Items.FIREWORK_ROCKET) && chest.getItem(i).get(DataComponents.FIREWORKS).flightDuration() == 3) flight3 += chest.getItem(i).getCount();
        // 7 is the 2 flight-3 rockets plus the 5 deposited; the flight-3 tally staying at 2 shows
        // the deposited rockets kept their own flight.
        assertEquals(7, BotJobs.count(chest, Items.FIREWORK_ROCKET));
        assertEquals(2, flight3);
    }

    @Test
    void aSneakPlaceAgainstAChestIsRecordedAndReplayed() {
        Host h = Host.start(dir);
        BlockPos placed = new BlockPos(0, -59, 1);
        h.chat("/tp 0 -60 0");
        h.chat("/setblock 0 -59 2 chest");
        h.chat("/give Player cobblestone 1");
        h.chat("bot dora recordworkflow w");
        doubleTapSneak(h);
        h.tick(10);
        h.chat("/player Player look 0 0");
        // Looking level toward +Z hits the chest's north face, and sneaking makes use place the
        // cobblestone against it at 0, -59, 1 instead of opening the chest.
        h.chat("/player Player sneak");
        h.tick(2);
        h.chat("/player Player use");
        h.tick(2);
        assertTrue(h.overworld().getBlockState(placed).is(Blocks.COBBLESTONE));
        h.chat("/player Player unsneak");
        h.tick(20);
        doubleTapSneak(h);

        h.chat("/setblock 0 -59 1 air");
        h.chat("bot dora spawn");
        h.tick(2);
        h.chat("/give dora cobblestone 1");
        h.chat("bot dora doworkflow w");
        assertTrue(until(h, 400, () -> h.told().stream().anyMatch(s -> s.endsWith("'w' finished."))), h.told()::toString);
        assertTrue(h.overworld().getBlockState(placed).is(Blocks.COBBLESTONE));
    }
}
