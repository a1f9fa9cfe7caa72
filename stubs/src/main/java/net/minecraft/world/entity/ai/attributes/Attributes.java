// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (plain, written for this project).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    /** Base attack damage of a player; an item's ATTACK_DAMAGE modifier adds to it. */
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("attribute.name.attack_damage", 1.0));
    /** Attacks per second; an item's ATTACK_SPEED modifier adds to it (negative for slow weapons). */
    public static final Holder<Attribute> ATTACK_SPEED = Holder.direct(new Attribute("attribute.name.attack_speed", 4.0));

    private Attributes() {}
}
