// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties (plain, written for this project).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    /**
     * These enums are nested here, while in Minecraft each is its own class named through
     * StringRepresentable.
     */
    public enum Half { TOP, BOTTOM }
    public enum DoubleBlockHalf { UPPER, LOWER }
    public enum SlabType { TOP, BOTTOM, DOUBLE }
    public enum BedPart { HEAD, FOOT }
    public enum ChestType { SINGLE, LEFT, RIGHT }
    public enum StairsShape { STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT }
    public enum DoorHingeSide { LEFT, RIGHT }

    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");
    public static final BooleanProperty SNOWY = BooleanProperty.create("snowy");
    public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    /**
     * The default here decides the block's default state, while Minecraft properties carry no
     * default.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class, d -> true, Direction.NORTH);
    public static final EnumProperty<Direction> HORIZONTAL_FACING =
            EnumProperty.create("facing", Direction.class, d -> d != Direction.UP && d != Direction.DOWN, Direction.NORTH);
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class, a -> true, Direction.Axis.Y);
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class, h -> true, Half.BOTTOM);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class, h -> true, DoubleBlockHalf.LOWER);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class, t -> true, SlabType.BOTTOM);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class, p -> true, BedPart.FOOT);
    public static final EnumProperty<ChestType> CHEST_TYPE = EnumProperty.create("type", ChestType.class);
    public static final EnumProperty<StairsShape> STAIRS_SHAPE = EnumProperty.create("shape", StairsShape.class);
    public static final EnumProperty<DoorHingeSide> DOOR_HINGE = EnumProperty.create("hinge", DoorHingeSide.class);
    public static final IntegerProperty AGE_7 = IntegerProperty.create("age", 0, 7);
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    /**
     * Minecraft's DISTANCE runs from 1 to 7.
     */
    public static final IntegerProperty DISTANCE = IntegerProperty.create("distance", 0, 7);
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);
    public static final IntegerProperty ROTATION_16 = IntegerProperty.create("rotation", 0, 15);
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 1);
    public static final IntegerProperty MOISTURE = IntegerProperty.create("moisture", 0, 7);

    private BlockStateProperties() {}
}
