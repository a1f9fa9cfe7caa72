// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (plain, written for this project).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    public static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    /**
     * Never ages, despawns or merges with nearby item entities, all of which the game's item
     * entity does.
     */
    @Override public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (item.isEmpty()) { discard(); return; }
        if (level().isClientSide()) return;
        // falls with gravity 0.04, drag 0.98, ground friction 0.6
        Vec3 d = getDeltaMovement();
        if (!isNoGravity()) setDeltaMovement(d.x, isInWater() ? d.y * 0.8 + 0.01 : d.y - 0.04, d.z);
        move(getDeltaMovement());
        d = getDeltaMovement();
        double f = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(d.x * f, d.y * 0.98, d.z * f);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
}
