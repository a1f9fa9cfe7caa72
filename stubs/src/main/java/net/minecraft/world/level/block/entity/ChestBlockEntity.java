// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity (plain, written for this project).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity holding a container of item slots (27 for chests and barrels). */
public class ChestBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final ItemStack[] items;

    public ChestBlockEntity(BlockPos pos, BlockState state) { this(pos, state, 27); }

    protected ChestBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }

    // Using the block opens a 3-row chest menu on these slots (hoppers have no menu here).
    @Override public Component getDisplayName() { return Component.literal(getBlockState().is(Blocks.BARREL) ? "Barrel" : "Chest"); }

    @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return items.length == 27 ? new ChestMenu(MenuType.GENERIC_9x3, containerId, inventory, this, 3) : null;
    }
}
