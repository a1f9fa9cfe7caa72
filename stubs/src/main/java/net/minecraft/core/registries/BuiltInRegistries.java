// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (plain, written for this project).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new SimpleRegistry<>("block", () -> Blocks.AIR);
    public static final Registry<Item> ITEM = new SimpleRegistry<>("item", () -> Items.AIR);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new SimpleRegistry<>("entity_type", null);
    public static final Registry<MenuType<?>> MENU = new SimpleRegistry<>("menu", null);

    /** Classes whose static initialisers register the game's constants. */
    private static final String[] CONTENT = {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityTypes", "net.minecraft.world.entity.EntityType", "net.minecraft.world.inventory.MenuType"};
    private static volatile boolean booted;

    /** Loads the classes that register content, once, before the first lookup. */
    static void bootstrap() {
        if (booted) return;
        synchronized (BuiltInRegistries.class) {
            if (booted) return;
            // A lookup made while one of these classes initialises on this thread comes back here; forName
            // then returns at once for the class in progress.
            for (String c : CONTENT) {
                try { Class.forName(c, true, BuiltInRegistries.class.getClassLoader()); } catch (ClassNotFoundException ignored) {}
            }
            booted = true;
        }
    }

    private BuiltInRegistries() {}
}
