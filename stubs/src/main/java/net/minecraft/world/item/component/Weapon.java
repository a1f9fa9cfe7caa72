// Stand-in for Minecraft's net.minecraft.world.item.component.Weapon (plain, written for this project).
package net.minecraft.world.item.component;

/** Durability lost per hit, and how long a hit disables a blocking shield (0 = not at all). */
public record Weapon(int itemDamagePerAttack, float disableBlockingForSeconds) {}
