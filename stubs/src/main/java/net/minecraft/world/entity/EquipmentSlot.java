// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot (plain, written for this project).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(false, 0), OFFHAND(false, 5), FEET(true, 1), LEGS(true, 2), CHEST(true, 3), HEAD(true, 4);

    private final boolean armor;
    private final int filterFlag;
    EquipmentSlot(boolean armor, int filterFlag) { this.armor = armor; this.filterFlag = filterFlag; }
    public boolean isArmor() { return armor; }
    /** The slot's bit in an armour stand's DisabledSlots mask, past offset (0 all use, 8 taking, 16 placing). */
    public int getFilterBit(int offset) { return filterFlag + offset; }
}
