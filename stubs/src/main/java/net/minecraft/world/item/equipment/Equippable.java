// Stand-in for Minecraft's net.minecraft.world.item.equipment.Equippable (plain, written for this project).
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot) {}
