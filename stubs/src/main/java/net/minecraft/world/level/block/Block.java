// Stand-in for Minecraft's net.minecraft.world.level.block.Block (plain, written for this project).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * States come from the property list in Properties and a drop is one of a single item, unlike
 * Minecraft, where block subclasses declare their states and drops come from loot tables.
 */
public class Block extends BlockBehaviour implements ItemLike {
    private final StateDefinition stateDefinition;
    private final BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        stateDefinition = new StateDefinition(this, properties.statesList());
        defaultState = stateDefinition.any();
    }

    public final BlockState defaultBlockState() { return defaultState; }
    public final StateDefinition getStateDefinition() { return stateDefinition; }

    /** The block an item places, or AIR. */
    public static Block byItem(Item item) { return item instanceof BlockItem b ? b.getBlock() : Blocks.AIR; }

    @Override public Item asItem() {
        Item air = Items.AIR;
        Item item = BlockItem.byBlock(this);
        return item == null ? air : item;
    }

    /** What breaking this state with {@code tool} drops: nothing when it needs a correct tool the tool is not. */
    public ItemStack getDrop(BlockState state, ItemStack tool) {
        String id = getDropId();
        if ("".equals(id) || state.requiresCorrectToolForDrops() && !tool.isCorrectToolForDrops(state)) return ItemStack.EMPTY;
        Item item = id == null ? asItem() : BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(id));
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
