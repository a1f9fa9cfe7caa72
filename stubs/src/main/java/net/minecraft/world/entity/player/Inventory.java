// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (plain, written for this project).
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

// Slots: 0-8 hotbar, 9-35 main, 36-39 armour (feet, legs, chest, head), 40 offhand.
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final ItemStack[] equipment = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private int selected;

    public Inventory(Player player) { this.player = player; }

    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selected = slot; }
    public ItemStack getSelected() { return items.get(selected); }

    @Override public int getContainerSize() { return INVENTORY_SIZE + equipment.length; }
    @Override public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        return slot >= INVENTORY_SIZE && slot < getContainerSize() ? equipment[slot - INVENTORY_SIZE] : ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) equipment[slot - INVENTORY_SIZE] = stack;
    }
    @Override public boolean stillValid(Player p) { return p == player && !player.isRemoved(); }

    // Merges into matching stacks (selected slot, offhand, then 0-35), then fills empty main slots; the stack
    // shrinks by what was taken. True when all of it fit.
    public boolean add(ItemStack stack) {
        // No creative case here; the game empties the stack and returns true for a player with
        // infinite materials even when it did not fit.
        if (stack.isEmpty()) return false;
        int[] order = new int[INVENTORY_SIZE + 2];
        order[0] = selected;
        order[1] = SLOT_OFFHAND;
        for (int i = 0; i < INVENTORY_SIZE; i++) order[i + 2] = i;
        for (int slot : order) {
            ItemStack have = getItem(slot);
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack)) {
                int n = Math.min(stack.getCount(), have.getMaxStackSize() - have.getCount());
                if (n > 0) { have.grow(n); stack.shrink(n); }
                if (stack.isEmpty()) return true;
            }
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(slot, stack.copyWithCount(n));
                stack.shrink(n);
            }
        }
        return stack.isEmpty();
    }
}
