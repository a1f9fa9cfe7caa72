// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (plain, written for this project).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's menu, this one never syncs slots to the client: there is no state id and no
 * broadcast of changes.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }

    // The item held on the cursor goes back to the player (or is dropped) when the menu closes.
    public void removed(Player player) {
        if (carried.isEmpty()) return;
        if (!player.getInventory().add(carried) && !carried.isEmpty()) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }

    /** A click on a slot, as the client sends it. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Out-of-range ids are ignored, so a click outside the window does nothing; in Minecraft
        // such a click drops the carried stack.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack in = slot.getItem();
        // Only PICKUP and QUICK_MOVE are handled; Minecraft also handles swap, clone, throw, drag
        // and pick-all clicks.
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            for (ItemStack moved = quickMoveStack(player, slotId); !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); )
                moved = quickMoveStack(player, slotId);
        } else if (carried.isEmpty()) {
            if (in.isEmpty() || !slot.mayPickup(player)) return;
            carried = in.split(button == 0 ? in.getCount() : (in.getCount() + 1) / 2);
            slot.setByPlayer(in.isEmpty() ? ItemStack.EMPTY : in);
        } else if (slot.mayPlace(carried)) {
            int n = button == 0 ? carried.getCount() : 1;
            if (in.isEmpty()) slot.setByPlayer(carried.split(Math.min(n, slot.getMaxStackSize(carried))));
            else if (ItemStack.isSameItemSameComponents(in, carried)) {
                n = Math.min(n, slot.getMaxStackSize(in) - in.getCount());
                if (n > 0) { carried.shrink(n); in.grow(n); slot.setChanged(); }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                slot.setByPlayer(carried);
                carried = in;
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }

    // Merges into matching stacks first, then fills the first empty slot that accepts the stack.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot s = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack t = s.getItem();
                if (t.isEmpty() || !ItemStack.isSameItemSameComponents(stack, t)) continue;
                int max = s.getMaxStackSize(t);
                int n = Math.min(stack.getCount(), max - t.getCount());
                if (n > 0) {
                    stack.shrink(n);
                    t.grow(n);
                    s.setChanged();
                    moved = true;
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot s = slots.get(reverse ? end - 1 - k : start + k);
            if (s.hasItem() || !s.mayPlace(stack)) continue;
            int n = Math.min(stack.getCount(), s.getMaxStackSize(stack));
            s.setByPlayer(stack.copyWithCount(n));
            stack.shrink(n);
            moved = true;
            break;
        }
        return moved;
    }
}
