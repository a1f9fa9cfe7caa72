// Stand-in for Minecraft's net.minecraft.core.component.DataComponents (plain, written for this project).
package net.minecraft.core.component;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

public final class DataComponents {
    /**
     * These types are not entered in any registry, unlike Minecraft, which registers each
     * component type.
     */
    private record Type<T>(String name) implements DataComponentType<T> {
        @Override public String toString() { return "minecraft:" + name; }
    }

    public static final DataComponentType<Integer> MAX_STACK_SIZE = new Type<>("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = new Type<>("max_damage");
    public static final DataComponentType<Integer> DAMAGE = new Type<>("damage");
    public static final DataComponentType<Tool> TOOL = new Type<>("tool");
    public static final DataComponentType<Weapon> WEAPON = new Type<>("weapon");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = new Type<>("attribute_modifiers");
    public static final DataComponentType<Equippable> EQUIPPABLE = new Type<>("equippable");
    public static final DataComponentType<FoodProperties> FOOD = new Type<>("food");
    public static final DataComponentType<Fireworks> FIREWORKS = new Type<>("fireworks");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new Type<>("enchantments");
    public static final DataComponentType<ResolvableProfile> PROFILE = new Type<>("profile");

    private DataComponents() {}
}
