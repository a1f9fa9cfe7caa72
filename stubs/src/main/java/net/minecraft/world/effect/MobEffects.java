// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (plain, written for this project).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> FIRE_RESISTANCE = Holder.direct(new MobEffect("fire_resistance"));

    private MobEffects() {}
}
