// Stand-in for Fabric API's net.fabricmc.fabric.api.event.player.UseBlockCallback (plain, written for this project).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface UseBlockCallback {
    // The first result that is not PASS wins; PASS lets the normal interaction go ahead.
    Event<UseBlockCallback> EVENT = Event.create(ls -> (player, level, hand, hit) -> {
        for (UseBlockCallback l : ls) {
            InteractionResult r = l.interact(player, level, hand, hit);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockHitResult hitResult);
}
