// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources (plain, written for this project).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Offers only six sources, unlike Minecraft's, which has one for every registered damage type.
 */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic", null, null, false);
    private final DamageSource fall = new DamageSource("fall", null, null, false);
    private final DamageSource drown = new DamageSource("drown", null, null, false);
    private final DamageSource lava = new DamageSource("lava", null, null, true);

    public DamageSource generic() { return generic; }
    public DamageSource fall() { return fall; }
    public DamageSource drown() { return drown; }
    public DamageSource lava() { return lava; }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob, mob, false); }
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player, player, false); }
}
