// Stand-in for Minecraft's net.minecraft.world.item.BowItem (plain, written for this project).
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;

/** Drawn while used (needs ammo from the ARROWS tag unless creative); released, it shoots an arrow whose speed grows
 *  with the draw time (full after 20 ticks, 3 blocks/tick), using one arrow in survival and one durability. */
public class BowItem extends Item {
    public BowItem(Properties properties) { super(properties); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isCreative() && ammo(player).isEmpty()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player p) || !(level instanceof ServerLevel sl)) return false;
        ItemStack ammo = ammo(p);
        float power = Math.min(1f, (72000 - timeLeft) / 20f);
        if (power < 0.1f || ammo.isEmpty() && !p.isCreative()) return false;
        sl.addFreshEntity(new Arrow(p, p.getViewVector(1f), power * 3f));
        if (!p.isCreative()) { ammo.shrink(1); stack.hurtAndBreak(1); }
        return true;
    }

    /** The first arrow stack: offhand, then the inventory. */
    public static ItemStack ammo(Player p) {
        Inventory inv = p.getInventory();
        if (p.getOffhandItem().is(ItemTags.ARROWS)) return p.getOffhandItem();
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (inv.getItem(i).is(ItemTags.ARROWS)) return inv.getItem(i);
        return ItemStack.EMPTY;
    }
}
