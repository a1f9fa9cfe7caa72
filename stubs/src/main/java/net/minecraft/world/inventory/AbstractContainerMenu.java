// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (plain, written for this project).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;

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

    public void removed(Player player) {}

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
