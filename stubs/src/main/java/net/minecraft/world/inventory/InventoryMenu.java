// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu (plain, written for this project).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// Slots: 0 craft result, 1-4 craft grid, 5-8 armour (head..feet), 9-35 main, 36-44 hotbar, 45 offhand.
public class InventoryMenu extends AbstractContainerMenu {
    public static final int SHIELD_SLOT = 45;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        // A plain slot, not Minecraft's crafting result slot, so nothing is ever crafted into it.
        addSlot(new Slot(new SimpleContainer(1), 0, 154, 28) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        SimpleContainer craft = new SimpleContainer(4);
        for (int i = 0; i < 4; i++) addSlot(new Slot(craft, i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        // Accepts any item, one at a time; Minecraft's armour slots accept only items for that
        // body slot.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
            @Override public int getMaxStackSize() { return 1; }
        });
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, 9 + c + r * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override public boolean stillValid(Player player) { return true; }

    // Main/hotbar/offhand items move between the main area (9-35) and the hotbar (36-44).
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        boolean ok = index >= 9 && index < 36 ? moveItemStackTo(stack, 36, 45, false) : moveItemStackTo(stack, 9, 36, false);
        if (!ok) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}
