// Stand-in for Carpet's carpet.helpers.EntityPlayerActionPack (plain, written for this project).
package carpet.helpers;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** A player's held inputs: movement, look and the actions running once, every tick or every n ticks. */
public class EntityPlayerActionPack {
    public enum ActionType { USE, ATTACK, JUMP, DROP_ITEM, DROP_STACK, SWAP_HANDS }

    public static class Action {
        final int limit, interval;
        final boolean isContinuous;
        int count, next;

        private Action(int limit, int interval, boolean continuous) {
            this.limit = limit; this.interval = interval; this.isContinuous = continuous;
        }

        public static Action once() { return new Action(1, 1, false); }
        public static Action continuous() { return new Action(-1, 1, true); }
        public static Action interval(int ticks) { return new Action(-1, Math.max(1, ticks), false); }

        /** True on the ticks it fires. */
        boolean due() {
            if (next-- > 0) return false;
            next = interval - 1;
            count++;
            return true;
        }

        boolean done() { return limit > 0 && count >= limit; }
    }

    private final ServerPlayer player;
    private final Map<ActionType, Action> actions = new EnumMap<>(ActionType.class);
    private float forward, strafing;
    private boolean sneaking, sprinting;

    public EntityPlayerActionPack(ServerPlayer player) { this.player = player; }

    public float getForward() { return forward; }
    public float getStrafing() { return strafing; }
    public boolean isSneaking() { return sneaking; }
    public boolean isSprinting() { return sprinting; }

    /** Starts (or with null stops) an action of this type, replacing the one running. */
    public EntityPlayerActionPack start(ActionType type, Action action) {
        if (actions.remove(type) != null) stop(type);
        if (action != null) actions.put(type, action);
        return this;
    }

    public EntityPlayerActionPack setForward(float value) { forward = value; return this; }
    public EntityPlayerActionPack setStrafing(float value) { strafing = value; return this; }

    public EntityPlayerActionPack setSneaking(boolean value) {
        sneaking = value;
        player.setShiftKeyDown(value);
        if (value && sprinting) setSprinting(false);
        return this;
    }

    public EntityPlayerActionPack setSprinting(boolean value) {
        sprinting = value;
        player.setSprinting(value);
        if (value && sneaking) setSneaking(false);
        return this;
    }

    public EntityPlayerActionPack look(float yaw, float pitch) {
        player.setYRot(yaw % 360);
        player.setXRot(Math.max(-90f, Math.min(90f, pitch)));
        return this;
    }

    public EntityPlayerActionPack stopMovement() {
        setSneaking(false);
        setSprinting(false);
        forward = 0;
        strafing = 0;
        return this;
    }

    public EntityPlayerActionPack stopAll() {
        for (ActionType t : actions.keySet()) stop(t);
        actions.clear();
        return stopMovement();
    }

    /** Once a tick, before the player moves: fires the due actions and drops the finished ones. */
    public void onUpdate() {
        actions.entrySet().removeIf(e -> {
            Action a = e.getValue();
            if (a.due()) execute(e.getKey(), a);
            if (!a.done()) return false;
            stop(e.getKey());
            return true;
        });
    }

    private void execute(ActionType type, Action action) {
        Inventory inv = player.getInventory();
        int slot = inv.getSelectedSlot();
        ItemStack held = inv.getItem(slot);
        switch (type) {
            case JUMP -> { if (player.onGround()) player.jumpFromGround(); }
            case DROP_ITEM -> {
                if (held.isEmpty()) return;
                ItemStack one = held.copyWithCount(1);
                held.shrink(1);
                player.drop(one, false, true);
            }
            case DROP_STACK -> {
                if (held.isEmpty()) return;
                inv.setItem(slot, ItemStack.EMPTY);
                player.drop(held, false, true);
            }
            case SWAP_HANDS -> {
                ItemStack off = player.getOffhandItem();
                inv.setItem(slot, off);
                player.setItemSlot(EquipmentSlot.OFFHAND, held);
            }
            default -> { } // USE and ATTACK act on the looked-at block or entity later
        }
    }

    /** What letting go of an action's key does. */
    private void stop(ActionType type) {
        if (type == ActionType.USE && player.isUsingItem()) player.releaseUsingItem();
    }
}
