// Stand-in for Fabric API's net.fabricmc.fabric.api.event.player.UseItemCallback (plain, written for this project).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface UseItemCallback {
    // The first result that is not PASS wins; PASS lets the normal use go ahead.
    Event<UseItemCallback> EVENT = Event.create(ls -> (player, level, hand) -> {
        for (UseItemCallback l : ls) {
            InteractionResult r = l.interact(player, level, hand);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand);
}
