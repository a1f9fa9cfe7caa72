// Stand-in for Minecraft's net.minecraft.world.item.TridentItem (plain, written for this project).
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Charged while used; released after 10 ticks it is thrown (leaving the inventory in survival), or with riptide
 *  launches its user along the look while in water. */
public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Riptide needs water alone here; Minecraft also lets it work in rain.
        if (stack.getDamageValue() >= stack.getMaxDamage() - 1 || riptide(stack) > 0 && !player.isInWater()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player p) || !(level instanceof ServerLevel sl) || 72000 - timeLeft < 10) return false;
        int riptide = riptide(stack);
        stack.hurtAndBreak(1);
        // The launch only adds velocity and clears the ground flag; Minecraft also starts the spin
        // attack, plays a sound and lifts a grounded player first.
        if (riptide > 0) {
            if (!p.isInWater()) return false;
            Vec3 look = p.getViewVector(1f);
            p.setDeltaMovement(p.getDeltaMovement().add(look.scale(0.75 + 0.75 * riptide)));
            p.setOnGround(false);
            return true;
        }
        ItemStack thrown = stack.copyWithCount(1);
        sl.addFreshEntity(new ThrownTrident(p, thrown));
        if (!p.isCreative()) stack.shrink(1);
        return true;
    }

    private static int riptide(ItemStack stack) {
        ItemEnchantments e = stack.get(DataComponents.ENCHANTMENTS);
        return e == null ? 0 : e.getLevel(Enchantment.holder(Identifier.withDefaultNamespace("riptide")));
    }
}
