// Stand-in for Minecraft's net.minecraft.world.inventory.ClickType (plain, written for this project).
package net.minecraft.world.inventory;

/** PICKUP: button 0 takes/puts the whole stack, 1 half/one; QUICK_MOVE: shift-click. */
public enum ClickType { PICKUP, QUICK_MOVE }
