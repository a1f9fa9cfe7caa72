// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlotGroup (plain, written for this project).
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    /**
     * Minecraft's enum also has a BODY group, which is absent here.
     */
    ANY, MAINHAND, OFFHAND, HAND, FEET, LEGS, CHEST, HEAD, ARMOR;

    public boolean test(EquipmentSlot slot) {
        switch (this) {
            case ANY: return true;
            case HAND: return !slot.isArmor();
            case ARMOR: return slot.isArmor();
            default: return name().equals(slot.name());
        }
    }
}
