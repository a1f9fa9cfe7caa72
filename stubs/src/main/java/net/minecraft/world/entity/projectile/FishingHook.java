// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook (plain, written for this project).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public boolean biting; // read directly by the mod (made accessible by its access widener)

    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }

    // Cast by a player: starts at its eyes and becomes its fishing hook.
    public FishingHook(Player player, Level level) {
        this(EntityTypes.FISHING_BOBBER, level);
        setOwner(player);
        setPos(player.getX(), player.getEyeY(), player.getZ());
        player.fishing = this;
    }

    public Player getPlayerOwner() { return getOwner() instanceof Player p ? p : null; }

    @Override public void remove(RemovalReason reason) {
        super.remove(reason);
        Player p = getPlayerOwner();
        if (p != null && p.fishing == this) p.fishing = null;
    }
}
