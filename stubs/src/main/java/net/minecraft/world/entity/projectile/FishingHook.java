// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook (plain, written for this project).
package net.minecraft.world.entity.projectile;

import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/** Flies (gravity 0.03, drag 0.92) until it lands on a block or floats at a water surface; floating, it bites after a
 *  random 20-60 tick wait and keeps biting for 20 ticks, then waits again. Gone when its owner lets go of the rod,
 *  leaves the level or is more than 32 blocks away. */
public class FishingHook extends Projectile {
    public boolean biting; // read directly by the mod (made accessible by its access widener)
    private int wait, bite;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }

    // Cast by a player: starts at its eyes and becomes its fishing hook.
    public FishingHook(Player player, Level level) {
        this(EntityTypes.FISHING_BOBBER, level);
        setOwner(player);
        setPos(player.getX(), player.getEyeY(), player.getZ());
        player.fishing = this;
    }

    public Player getPlayerOwner() { return getOwner() instanceof Player p ? p : null; }

    @Override public void tick() {
        super.tick();
        Player p = getPlayerOwner();
        if (p == null || !p.isAlive() || p.level() != level() || p.position().distanceToSqr(position()) > 32 * 32
                || !p.getMainHandItem().is(Items.FISHING_ROD) && !p.getOffhandItem().is(Items.FISHING_ROD)) {
            discard();
            return;
        }
        BlockPos at = blockPosition();
        if (!isWater(at)) {
            move(getDeltaMovement());
            Vec3 v = getDeltaMovement().scale(0.92);
            setDeltaMovement(v.x, v.y - 0.03, v.z);
            biting = false;
            wait = bite = 0;
            return;
        }
        // floating: rise through deeper water, rest at the surface
        setDeltaMovement(0, 0, 0);
        setPos(getX(), isWater(at.above()) ? getY() + 0.1 : at.getY() + 0.9, getZ());
        if (bite > 0) {
            if (--bite == 0) biting = false;
        } else if (wait <= 0) wait = ThreadLocalRandom.current().nextInt(20, 61);
        else if (--wait == 0) { biting = true; bite = 20; }
    }

    private boolean isWater(BlockPos pos) {
        var fs = level().getFluidState(pos);
        return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER);
    }

    /** Reels in: a biting hook gives its owner a fish (cod or salmon). Returns the rod wear: 1 for a catch, 2 for a hook
     *  lying on a block, else 0. */
    public int retrieve() {
        Player p = getPlayerOwner();
        int wear = onGround() ? 2 : 0;
        if (biting && p != null) {
            ItemStack fish = new ItemStack(ThreadLocalRandom.current().nextInt(10) < 7 ? Items.COD : Items.SALMON);
            if (!p.getInventory().add(fish)) p.drop(fish, false);
            wear = 1;
        }
        discard();
        return wear;
    }

    @Override public void remove(RemovalReason reason) {
        super.remove(reason);
        Player p = getPlayerOwner();
        if (p != null && p.fishing == this) p.fishing = null;
    }
}
