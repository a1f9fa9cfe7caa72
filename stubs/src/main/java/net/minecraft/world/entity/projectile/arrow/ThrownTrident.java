// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.ThrownTrident (plain, written for this project).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A thrown trident: 8 damage on a hit, then it drops; lying still, its owner picks it up by touching it. */
public class ThrownTrident extends AbstractArrow {
    private ItemStack item = ItemStack.EMPTY;
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }

    public ThrownTrident(Player owner, ItemStack item) {
        super(EntityTypes.TRIDENT, owner, owner.getViewVector(1f), 2.5f);
        this.item = item;
    }

    @Override protected float hitDamage() { return 8; }

    @Override protected boolean hitsEntities() { return !dealtDamage; }

    @Override protected void afterHit() {
        dealtDamage = true;
        setDeltaMovement(getDeltaMovement().scale(-0.01).add(0, -0.1, 0));
    }

    @Override public void tick() {
        super.tick();
        if ((isInGround() || dealtDamage) && getOwner() instanceof Player p && !item.isEmpty()
                && p.getBoundingBox().inflate(1, 0.5, 1).intersects(getBoundingBox())) {
            p.getInventory().add(item);
            if (item.isEmpty()) discard();
        }
    }
}
