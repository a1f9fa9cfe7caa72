// Stand-in for Carpet's carpet.helpers.EntityPlayerActionPack (plain, written for this project).
package carpet.helpers;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A player's held inputs: movement, look and the actions running once, every tick or every n ticks. */
public class EntityPlayerActionPack {
    public enum ActionType { USE, ATTACK, JUMP, DROP_ITEM, DROP_STACK, SWAP_HANDS }

    /**
     * Reach is fixed at 4.5 here for both blocks and entities, whereas Carpet takes the reach from
     * the player, by game mode or interaction range.
     */
    private static final double REACH = 4.5;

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
    private BlockPos mining; // the block the ATTACK action is breaking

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

    /** Once a tick, before the player moves: fires the due actions, drops the finished ones, sets the steering. */
    public void onUpdate() {
        actions.entrySet().removeIf(e -> {
            Action a = e.getValue();
            if (a.due()) execute(e.getKey(), a);
            if (!a.done()) return false;
            stop(e.getKey());
            return true;
        });
        float f = sneaking ? 0.3f : 1f;
        player.zza = forward * f;
        player.xxa = strafing * f;
    }

    private void execute(ActionType type, Action action) {
        Inventory inv = player.getInventory();
        int slot = inv.getSelectedSlot();
        ItemStack held = inv.getItem(slot);
        switch (type) {
            case USE -> use();
            case ATTACK -> attack();
            case JUMP -> {
                if (action.limit != 1) player.setJumping(true);
                else if (player.onGround()) player.jumpFromGround();
            }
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
        }
    }

    /** What letting go of an action's key does. */
    private void stop(ActionType type) {
        if (type == ActionType.USE && player.isUsingItem()) player.releaseUsingItem();
        if (type == ActionType.JUMP) player.setJumping(false);
        if (type == ActionType.ATTACK && mining != null) {
            player.gameMode.handleBlockBreakAction(mining, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, null, 384, 0);
            mining = null;
        }
    }

    /** Each hand in turn: use the held item on the looked-at block, else use the item itself. */
    private void use() {
        if (player.isUsingItem()) return;
        Object target = target();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (target instanceof BlockHitResult hit
                    && player.gameMode.useItemOn(player, player.level(), stack, hand, hit).consumesAction()) return;
            if (player.gameMode.useItem(player, player.level(), stack, hand).consumesAction()) return;
        }
    }

    /** Hits the looked-at entity, or mines the looked-at block over the firings (START, then STOP once done). */
    private void attack() {
        Object target = target();
        var gm = player.gameMode;
        if (target instanceof Entity e) {
            player.attack(e);
            player.swing(InteractionHand.MAIN_HAND);
        } else if (target instanceof BlockHitResult hit) {
            BlockPos pos = hit.getBlockPos();
            if (!pos.equals(mining)) {
                if (mining != null) gm.handleBlockBreakAction(mining, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, null, 384, 0);
                gm.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, hit.getDirection(), 384, 0);
                mining = player.level().getBlockState(pos).isAir() ? null : pos;
            } else if (gm.isDestroyDone(pos)) {
                gm.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, hit.getDirection(), 384, 0);
                mining = null;
            }
            player.swing(InteractionHand.MAIN_HAND);
        }
    }

    /** What the player looks at within reach: the nearest living entity on the ray before any block, else the block
     *  hit (a BlockHitResult), else null. */
    private Object target() {
        Vec3 eye = player.getEyePosition(), dir = player.getViewVector(1f), end = eye.add(dir.scale(REACH));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double best = hit.getType() == HitResult.Type.MISS ? REACH : hit.getLocation().distanceTo(eye);
        Entity found = null;
        // Only living entities count as targets in this stub, while Carpet's ray trace can also
        // hit other pickable, non-spectator entities.
        for (Entity e : player.level().getEntities(player, new AABB(eye.x, eye.y, eye.z, end.x, end.y, end.z).inflate(1), e -> e instanceof LivingEntity && e.isAlive())) {
            double t = ProjectileUtil.rayHit(e.getBoundingBox().inflate(0.1), eye, dir);
            if (t >= 0 && t < best) { best = t; found = e; }
        }
        return found != null ? found : hit.getType() == HitResult.Type.MISS ? null : hit;
    }
}
