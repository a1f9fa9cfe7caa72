/*
 * Covers three features on a scripted Host. The first is gather storage, where a bot mining with a
 * full inventory empties into a chest. The second is the build job: it reads a small litematic
 * written by writeSchematic, takes materials from inventory or a build storage chest, and places
 * them at an offset. The third is the bot inventory screen opened by openInv, with and without the
 * client mod. The build tests share writeSchematic and assertBuilt, so the expected layout is
 * defined once. Chests are filled directly through Container and checked afterwards by counting
 * items.
 */
package mobius.bcb;

import static mobius.bcb.BotJobs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import mobius.bcb.screen.BotInventoryScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.host.Host;

// J13 gather storage, J14 build (list, file from the client, storage, errors, built blocks left whole on the way), J22 inventory editor.
class StorageBuildJobsTest {
    @TempDir Path dir;

    @Test
    void fullBotDepositsIntoGatherStorageWhileMining() {
        Host h = Host.start(dir);
        // The chest at 3,-60,-3 becomes the gather storage, and the two stones at x 5 and 6, z 2
        // are the mining targets.
        h.chat("/setblock 3 -60 -3 chest");
        h.chat("/fill 5 -60 2 6 -60 2 stone");
        ServerPlayer gus = spawn(h, "gus");
        h.chat("/give gus iron_pickaxe");
        // 2240 dirt is 35 stacks of 64, which leaves one of the 36 slots free for the first mined
        // drop.
        h.chat("/give gus dirt 2240");
        h.chat("bot gus gatherstorage 3 -60 -3 2");
        assertTrue(h.told().contains("Gather storage set at 3, -60, -3 radius 2"), h.told()::toString);
        h.chat("bot gus pickmineitems true");
        h.chat("bot gus mine stone 2");
        Container chest = (Container) h.overworld().getBlockEntity(new BlockPos(3, -60, -3));
        assertTrue(until(h, 600, () -> h.told().stream().anyMatch(s -> s.contains("Mined 2x"))), h.told()::toString);
        // 27 * 64 = 1728 is a full single chest, so dirt was deposited until the chest could hold
        // no more.
        assertEquals(27 * 64, count(chest, Items.DIRT));
        assertTrue(h.overworld().getBlockState(new BlockPos(5, -60, 2)).isAir());
        // Cobblestone still in the inventory shows the mined drops were kept while the dirt went
        // to the chest.
        assertTrue(count(gus.getInventory(), Items.COBBLESTONE) > 0);
    }

    /** A 3x2x3 schematic: cobblestone floor, a ring of x-axis oak logs above (air in the middle). */
    void writeSchematic() throws Exception {
        int[] idx = new int[18];
        // Index i = x + 3z + 9y. The first nine (y 0) are cobblestone, index 13 = 1 + 3 + 9 is the
        // air centre at 1,1,1, and the rest are logs.
        for (int i = 0; i < 18; i++) idx[i] = i < 9 ? 1 : i == 13 ? 0 : 2; // x fastest, then z, then y
        long packed = 0;
        // Three palette entries need 2 bits each, and 18 entries use 36 bits, so a single long
        // holds them all and no entry spans two longs.
        for (int i = 0; i < 18; i++) packed |= (long) idx[i] << (2 * i);
        Files.createDirectories(dir.resolve("schematics"));
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(dir.resolve("schematics/hut.litematic"))))) {
            out.writeByte(10); out.writeUTF("");
            out.writeByte(10); out.writeUTF("Regions"); out.writeByte(10); out.writeUTF("Main");
            LitematicReaderTest.xyz(out, "Position", 0, 0, 0);
            LitematicReaderTest.xyz(out, "Size", 3, 2, 3);
            out.writeByte(9); out.writeUTF("BlockStatePalette"); out.writeByte(10); out.writeInt(3);
            for (String name : new String[] {"minecraft:air", "minecraft:cobblestone", "minecraft:oak_log"}) {
                out.writeByte(8); out.writeUTF("Name"); out.writeUTF(name);
                // Only the log entry carries a Properties compound, with axis x, so placed logs
                // must lie along x.
                if (name.endsWith("log")) { out.writeByte(10); out.writeUTF("Properties"); out.writeByte(8); out.writeUTF("axis"); out.writeUTF("x"); out.writeByte(0); }
                out.writeByte(0);
            }
            out.writeByte(12); out.writeUTF("BlockStates"); out.writeInt(1); out.writeLong(packed);
            out.writeByte(0); out.writeByte(0); out.writeByte(0);
        }
    }

    void assertBuilt(Host h) {
        for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) {
            // The schematic's origin maps to 2,-60,2, matching "build hut 2 -60 2".
            assertTrue(h.overworld().getBlockState(new BlockPos(2 + x, -60, 2 + z)).is(Blocks.COBBLESTONE));
            var top = h.overworld().getBlockState(new BlockPos(2 + x, -59, 2 + z));
            // The top layer's centre is air in the schematic, so it must stay empty.
            if (x == 1 && z == 1) assertTrue(top.isAir());
            else assertEquals(Direction.Axis.X, top.getValue(BlockStateProperties.AXIS), top::toString);
        }
    }

    @Test
    void buildsTheClientsSchematic() throws Exception {
        writeSchematic();
        Host h = Host.start(dir);
        spawn(h, "bea");
        h.chat("bot bea build");
        // build with no arguments lists the known files, each indented by two spaces.
        assertTrue(h.told().contains("  hut.litematic"), h.told()::toString);
        h.chat("bot bea build missing 0 -60 0");
        h.tick(2);
        // §c is the red colour code, and the bare name "missing" is looked up with .litematic
        // appended.
        assertTrue(h.told().contains("§cFile 'missing.litematic' not found in your .minecraft/schematics/ folder."), h.told()::toString);
        h.console("bot bea build hut 2 -60 2");
        assertEquals("§cMust be run by a player (not console).", h.consoleOut().get(0));
        h.chat("/give bea cobblestone 9");
        // 9 cobblestone and 8 logs match the hut's 17 non-air entries exactly.
        h.chat("/give bea oak_log 8");
        h.chat("bot bea build hut 2 -60 2");
        assertTrue(until(h, 1200, () -> h.told().stream().anyMatch(s -> s.endsWith("Build complete!"))), h.told()::toString);
        // 17 counts only the non-air entries: 18 minus the centre.
        assertTrue(h.told().contains("Loaded 'hut.litematic': 17 blocks at 2, -60, 2. Building started."), h.told()::toString);
        assertBuilt(h);
        h.chat("bot bea build stop");
        assertTrue(h.told().contains("Build cancelled for 'bea'"));
    }

    @Test
    void fetchesMaterialsFromBuildStorageFirst() throws Exception {
        writeSchematic();
        Host h = Host.start(dir);
        h.chat("/setblock 7 -60 -3 chest");
        Container chest = (Container) h.overworld().getBlockEntity(new BlockPos(7, -60, -3));
        // The chest holds 20 cobblestone and 10 logs, and the bot is given nothing itself.
        chest.setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        chest.setItem(5, new ItemStack(Items.OAK_LOG, 10));
        spawn(h, "cal");
        h.chat("bot cal buildstorage 7 -60 -3 3");
        h.chat("bot cal build hut 2 -60 2");
        assertTrue(until(h, 1500, () -> h.told().stream().anyMatch(s -> s.endsWith("Build complete!"))), h.told()::toString);
        assertBuilt(h);
        // 20 - 9 = 11 cobblestone and 10 - 8 = 2 logs remain, so the bot took exactly what the hut
        // needs.
        assertEquals(11, count(chest, Items.COBBLESTONE));
        assertEquals(2, count(chest, Items.OAK_LOG));
    }

    @Test
    void leavesAWrongBlockAtASchematicSpotAndBreaksLongForeignBlocks() throws Exception {
        writeSchematic();
        Host h = Host.start(dir);
        h.chat("/setblock 2 -60 2 dirt");      // terrain where the floor goes: left as it is
        h.chat("/setblock 3 -59 3 obsidian");  // foreign block in the hut's middle: takes longer than the stuck check
        spawn(h, "dan");
        h.chat("/give dan cobblestone 9");
        h.chat("/give dan oak_log 8");
        h.chat("/give dan diamond_pickaxe");
        h.chat("bot dan build hut 2 -60 2");
        assertTrue(until(h, 1500, () -> h.told().stream().anyMatch(s -> s.endsWith("Build complete!"))), h.told()::toString);
        // The dirt at a floor spot survives while the obsidian at the air centre is removed.
        assertTrue(h.overworld().getBlockState(new BlockPos(2, -60, 2)).is(Blocks.DIRT));
        assertTrue(h.overworld().getBlockState(new BlockPos(3, -59, 3)).isAir());
    }

    @Test
    void aFullBotLeavesInTheChestWhatItCannotCarry() throws Exception {
        writeSchematic();
        Host h = Host.start(dir);
        h.chat("/setblock 7 -60 -3 chest");
        Container chest = (Container) h.overworld().getBlockEntity(new BlockPos(7, -60, -3));
        chest.setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        spawn(h, "fay");
        h.chat("/give fay dirt 2304"); // all 36 slots
        h.chat("bot fay buildstorage 7 -60 -3 3");
        h.chat("bot fay build hut 2 -60 2");
        // With no free slot the bot can take nothing, so the build stops and the chest keeps all
        // 20 cobblestone.
        assertTrue(until(h, 1500, () -> h.told().stream().anyMatch(s -> s.contains("Build stopped"))), h.told()::toString);
        assertEquals(20, count(chest, Items.COBBLESTONE));
    }

    @Test
    void aBotShutInItsHutBreaksNoBuiltBlockOnItsWayToStorage() throws Exception {
        writeSchematic();
        Host h = Host.start(dir);
        h.chat("/setblock 7 -60 -3 chest");
        // Ann stands on the hut's floor, walled in by bedrock: only mining down through the floor leads out.
        h.chat("/fill 2 -59 2 4 -57 4 minecraft:bedrock");
        h.chat("/setblock 3 -60 3 minecraft:cobblestone");
        h.chat("/fill 3 -59 3 3 -58 3 minecraft:air");
        h.chat("/setblock 3 -61 3 minecraft:bedrock");
        // Ben stands where the floor's middle is missing, ringed by the floor and logs: only breaking a log by a jump leads out.
        h.chat("/fill 12 -60 2 14 -60 4 minecraft:cobblestone");
        // Ben's ring copies the hut at 12,-60,2: a cobblestone floor and a layer of logs. The next
        // lines clear the centre column at 13,3 and set bedrock under it.
        h.chat("/fill 12 -59 2 14 -59 4 minecraft:oak_log");
        h.chat("/fill 13 -60 3 13 -59 3 minecraft:air");
        h.chat("/setblock 13 -61 3 minecraft:bedrock");
        for (String name : new String[] {"ann", "ben"}) {
            spawn(h, name);
            h.chat("bot " + name + " buildstorage 7 -60 -3 3");
        }
        h.chat("/tp ann 3.5 -59 3.5");
        h.chat("/tp ben 13.5 -60 3.5");
        h.chat("bot ben build hut 12 -60 2");
        // Ben's build gets up to 20 to report "Building started" before Ann's begins. The result
        // of this wait is not asserted.
        until(h, "Building started", 20);
        h.chat("bot ann build hut 2 -60 2");
        // The test fails if, at any point within 300, Ann's floor block at 3,-60,3 or any of Ben's
        // eight logs turns to air.
        assertFalse(until(h, 300, () -> {
            boolean broken = h.overworld().getBlockState(new BlockPos(3, -60, 3)).isAir();
            for (int x = 12; x <= 14; x++) for (int z = 2; z <= 4; z++)
                broken |= (x != 13 || z != 3) && h.overworld().getBlockState(new BlockPos(x, -59, z)).isAir();
            return broken;
        }), h.told()::toString);
    }

    @Test
    void openInvShowsTheBotScreenAndWritesBackOnClose() {
        Host h = Host.start(dir);
        h.chat("/give Player diamond 5");
        ServerPlayer dot = spawn(h, "dot");
        h.console("bot dot openInv");
        assertEquals("§cMust be run by a player.", h.consoleOut().get(0));
        h.chat("bot dot openInv");
        h.tick(1);
        var screen = assertInstanceOf(BotInventoryScreen.class, h.client().gui.getScreen());
        // A 9x6 generic menu has 54 container slots followed by 27 inventory slots, so the
        // viewer's hotbar starts at 54 + 27 = 81.
        assertEquals(MenuType.GENERIC_9x6, h.player().containerMenu.getType());
        int id = screen.getMenu().containerId;
        // Two PICKUP clicks lift the 5 diamonds off the viewer's hotbar and put them down in the
        // bot's slot.
        h.client().gameMode.handleInventoryMouseClick(id, 81, 0, ClickType.PICKUP, h.client().player); // viewer hotbar 0
        h.client().gameMode.handleInventoryMouseClick(id, 5, 0, ClickType.PICKUP, h.client().player);  // bot main, first slot
        screen.onClose();
        h.tick(1);
        assertNull(h.client().gui.getScreen());
        // After closing and one tick, the diamonds must be in the bot's inventory and gone from
        // the viewer's.
        assertEquals(5, count(dot.getInventory(), Items.DIAMOND));
        assertEquals(0, count(h.player().getInventory(), Items.DIAMOND));
    }

    @Test
    void withoutTheClientModAFiveRowChest() {
        Host h = Host.start(dir, false);
        h.chat("/give Player diamond 5");
        ServerPlayer eve = spawn(h, "eve");
        h.chat("bot eve openInv");
        h.tick(1);
        AbstractContainerMenu menu = h.player().containerMenu;
        assertInstanceOf(ChestMenu.class, menu);
        // Without the mod the menu is a plain 9x5 chest, so the viewer's hotbar starts at 45 + 27
        // = 72.
        assertEquals(MenuType.GENERIC_9x5, menu.getType());
        var screen = assertInstanceOf(ContainerScreen.class, h.client().gui.getScreen());
        assertEquals(MenuType.GENERIC_9x5, screen.getMenu().getType());
        h.client().gameMode.handleInventoryMouseClick(menu.containerId, 72, 0, ClickType.PICKUP, h.client().player); // Player's hotbar 0
        h.client().gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.PICKUP, h.client().player);  // bot main, first slot
        screen.onClose();
        h.tick(1);
        assertEquals(5, count(eve.getInventory(), Items.DIAMOND));
        assertEquals(0, count(h.player().getInventory(), Items.DIAMOND));
    }
}

