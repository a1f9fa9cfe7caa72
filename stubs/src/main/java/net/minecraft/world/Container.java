// Stand-in for Minecraft's net.minecraft.world.Container (plain, written for this project).
package net.minecraft.world;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);

    default void setChanged() {}
    default int getMaxStackSize() { return 99; }
    /**
     * Always true in this stub, whereas in Minecraft's Container stillValid has no default body
     * and each container decides.
     */
    default boolean stillValid(Player player) { return true; }
    default void startOpen(ContainerUser user) {}
    default void stopOpen(ContainerUser user) {}
    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    default ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        int n = Math.min(count, s.getCount());
        ItemStack out = s.copyWithCount(n);
        s.shrink(n);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }
}
