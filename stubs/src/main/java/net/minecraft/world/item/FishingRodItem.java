// Stand-in for Minecraft's net.minecraft.world.item.FishingRodItem (plain, written for this project).
package net.minecraft.world.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

/** Used with no hook out it casts one along the look; used again it reels the hook in (a fish if it was biting),
 *  wearing the rod by what the reel returns. */
public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) { super(properties); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack rod = player.getItemInHand(hand);
        if (player.fishing != null) {
            int wear = player.fishing.retrieve();
            if (wear > 0 && !player.isCreative()) rod.hurtAndBreak(wear);
        } else if (level instanceof ServerLevel sl) {
            FishingHook hook = new FishingHook(player, level);
            hook.setDeltaMovement(player.getViewVector(1f));
            sl.addFreshEntity(hook);
        }
        player.swing(hand);
        return InteractionResult.SUCCESS;
    }
}
