// Stand-in for Minecraft's net.minecraft.world.item.ShieldItem (plain, written for this project).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Raised while used (LivingEntity blocks hits from the front with it), unless an axe hit disabled it. */
public class ShieldItem extends Item {
    public ShieldItem(Properties properties) { super(properties); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player.isShieldDisabled()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }
}
