// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour (plain, written for this project).
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The plain per-block data of the stand-in (see Properties) and the queries a block state answers from it. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /** Destroy time; -1 for unbreakable blocks. */
    public float defaultDestroyTime() { return properties.hardness; }
    /** The tool category that mines this block fast ("pickaxe", "axe", "shovel", "hoe", "sword"), or "". */
    public String getMineable() { return properties.mineable; }
    /** The tool level a correct tool needs for the block to drop anything; -1 when it drops by hand. */
    public int getRequiredToolLevel() { return properties.toolLevel; }
    /** Id of the item dropped when broken: null for the block's own item, "" for nothing. */
    public String getDropId() { return properties.drop; }
    public boolean hasItem() { return !properties.noItem; }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return !properties.needsSupport || level.getBlockState(pos.below()).isSolid();
    }

    public FluidState getFluidState(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.defaultFluidState() : Fluids.EMPTY.defaultFluidState();
    }

    /** The block entity a level keeps for this block (chests, barrels, hoppers), or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return properties.blockEntity == null ? null : properties.blockEntity.apply(pos, state);
    }

    public static final class Properties {
        float hardness;
        boolean collision = true, solid = true, conductor = true, replaceable, air, needsSupport, noItem;
        String mineable = "", drop;
        int toolLevel = -1;
        List<Property<?>> states = List.of();
        BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

        public List<Property<?>> statesList() { return states; }

        public static Properties of(float hardness) {
            Properties p = new Properties();
            p.hardness = hardness;
            return p;
        }

        /** No collision, not solid (plants, fire, fluids, torches, portals). */
        public Properties noCollision() { collision = false; solid = false; conductor = false; return this; }
        /** Solid with a collision box but not a full opaque cube (glass, leaves, chests): conducts no redstone. */
        public Properties seeThrough() { conductor = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() { air = true; noItem = true; drop = ""; return noCollision().replaceable(); }
        /** Needs a solid block below to stay (plants, carpets, torches, doors). */
        public Properties needsSupport() { needsSupport = true; return this; }
        /** Mined fast by the tool category; level >= 0 makes that tool (of at least that level) needed for drops. */
        public Properties tool(String category, int level) { mineable = category; toolLevel = level; return this; }
        public Properties drops(String itemPath) { drop = itemPath; return this; }
        public Properties noDrops() { drop = ""; return this; }
        public Properties noItem() { noItem = true; return this; }
        public Properties states(Property<?>... props) { states = List.of(props); return this; }
        public Properties blockEntity(BiFunction<BlockPos, BlockState, BlockEntity> factory) { blockEntity = factory; return this; }
    }

    public abstract static class BlockStateBase {
        private final Block owner;
        final Comparable<?>[] values;

        protected BlockStateBase(Block owner, Comparable<?>[] values) {
            this.owner = owner;
            this.values = values;
        }

        private Properties props() { return owner.properties; }

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(owner)); }
        public boolean isAir() { return props().air; }
        public boolean isSolid() { return props().solid; }
        public boolean canBeReplaced() { return props().replaceable; }
        public boolean requiresCorrectToolForDrops() { return props().toolLevel >= 0; }
        public boolean hasBlockEntity() { return props().blockEntity != null; }
        public FluidState getFluidState() { return owner.getFluidState((BlockState) this); }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive((BlockState) this, level, pos); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return props().hardness; }
        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return props().collision && props().conductor; }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return props().collision ? Shapes.block() : Shapes.empty(); }

        public boolean hasProperty(Property<?> property) { return owner.getStateDefinition().indexOf(property) >= 0; }

        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T getValue(Property<T> property) {
            int i = owner.getStateDefinition().indexOf(property);
            if (i < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return (T) values[i];
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(owner)));
            List<Property<?>> ps = owner.getStateDefinition().getProperties();
            for (int i = 0; i < ps.size(); i++) sb.append(i == 0 ? "[" : ",").append(ps.get(i).getName()).append('=').append(name(ps.get(i), values[i]));
            return ps.isEmpty() ? sb.toString() : sb.append(']').toString();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }
    }
}
