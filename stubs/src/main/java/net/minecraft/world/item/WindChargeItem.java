// Stand-in for Minecraft's net.minecraft.world.item.WindChargeItem (plain, written for this project).
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.windcharge.WindCharge;
import net.minecraft.world.level.Level;

/** Thrown along the look (one used in survival); it bursts where it hits, knocking back what is near. */
public class WindChargeItem extends Item {
    public WindChargeItem(Properties properties) { super(properties); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!(level instanceof ServerLevel sl)) return InteractionResult.PASS;
        sl.addFreshEntity(new WindCharge(player, player.getViewVector(1f)));
        if (!player.isCreative()) player.getItemInHand(hand).shrink(1);
        return InteractionResult.SUCCESS;
    }
}
