// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand (plain, written for this project).
package net.minecraft.world.entity.decoration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ArmorStand extends LivingEntity {
    private int disabledSlots;
    private boolean small, showArms, noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }

    public int getDisabledSlots() { return disabledSlots; }

    /** A right-click at vec (above the stand's feet) with an empty hand takes what is worn at that height, unless
     *  DisabledSlots locks that slot; clicks holding an item are not modelled. */
    public InteractionResult interactAt(Player player, Vec3 vec, InteractionHand hand) {
        if (!player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        // Heights are not doubled for small stands and never pick a hand slot, as the game does
        // for Small and ShowArms stands.
        EquipmentSlot slot = vec.y >= 1.6 ? EquipmentSlot.HEAD : vec.y >= 0.9 ? EquipmentSlot.CHEST : vec.y >= 0.4 ? EquipmentSlot.LEGS : EquipmentSlot.FEET;
        if ((disabledSlots & (1 << slot.getFilterBit(0) | 1 << slot.getFilterBit(8))) != 0 || getItemBySlot(slot).isEmpty()) return InteractionResult.FAIL;
        player.setItemInHand(hand, getItemBySlot(slot));
        setItemSlot(slot, ItemStack.EMPTY);
        return InteractionResult.SUCCESS;
    }

    /**
     * Pose and Marker are neither saved nor read here, unlike the game's armor stand.
     */
    public void addAdditionalSaveData(ValueOutput out) {
        if (hasCustomName()) out.putString("CustomName", getCustomName().getString());
        out.putBoolean("CustomNameVisible", isCustomNameVisible());
        out.putBoolean("Invisible", isInvisible());
        out.putBoolean("NoGravity", isNoGravity());
        out.putBoolean("Invulnerable", isInvulnerable());
        out.putBoolean("Small", small);
        out.putBoolean("ShowArms", showArms);
        out.putBoolean("NoBasePlate", noBasePlate);
        out.putInt("DisabledSlots", disabledSlots);
        out.putFloat("Health", getHealth());
    }

    // Keys that are missing keep the current value.
    public void readAdditionalSaveData(ValueInput in) {
        String name = in.getStringOr("CustomName", null);
        if (name != null) setCustomName(Component.literal(name));
        setCustomNameVisible(in.getBooleanOr("CustomNameVisible", isCustomNameVisible()));
        setInvisible(in.getBooleanOr("Invisible", isInvisible()));
        setNoGravity(in.getBooleanOr("NoGravity", isNoGravity()));
        setInvulnerable(in.getBooleanOr("Invulnerable", isInvulnerable()));
        small = in.getBooleanOr("Small", small);
        showArms = in.getBooleanOr("ShowArms", showArms);
        noBasePlate = in.getBooleanOr("NoBasePlate", noBasePlate);
        disabledSlots = in.getIntOr("DisabledSlots", disabledSlots);
        setHealth(in.getFloatOr("Health", getHealth()));
    }
}
