// Stand-in for Minecraft's net.minecraft.world.item.Item (plain, written for this project).
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) { this.components = Collections.unmodifiableMap(new HashMap<>(properties.components)); }

    /** The components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return components; }

    @Override public Item asItem() { return this; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public int getDefaultMaxStackSize() { return (Integer) components.getOrDefault(DataComponents.MAX_STACK_SIZE, 64); }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    /** Using the item in the air (right click): food starts being eaten (when hungry or always edible); else nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        FoodProperties food = player.getItemInHand(hand).get(DataComponents.FOOD);
        if (food == null) return InteractionResult.PASS;
        if (!food.canAlwaysEat() && !player.getFoodData().needsFood() && !player.isCreative()) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** Ticks a use lasts before it finishes by itself: 32 for food, else until let go. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return stack.has(DataComponents.FOOD) ? 32 : 72000; }

    /** A use that ran its full duration: food is eaten by a player (one consumed unless creative). Returns what is left. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof Player p) {
            p.getFoodData().eat(food);
            if (!p.isCreative()) stack.shrink(1);
        }
        return stack;
    }

    /** Called when a player stops using the item after {@code timeLeft} ticks were left; the base item does nothing. */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) { return false; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties() { components.put(DataComponents.MAX_STACK_SIZE, 64); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }

        /** Damageable: stacks to 1 with {@code maxDamage} uses. */
        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }
    }
}
