// Stand-in for Minecraft's net.minecraft.world.item.FireworkRocketItem (plain, written for this project).
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.level.Level;

/** Used while gliding: a rocket attached to the player boosts it along its look while it burns (one used in survival). */
public class FireworkRocketItem extends Item {
    public FireworkRocketItem(Properties properties) { super(properties); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.isFallFlying() || !(level instanceof ServerLevel sl)) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        sl.addFreshEntity(new FireworkRocketEntity(sl, stack, player));
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
