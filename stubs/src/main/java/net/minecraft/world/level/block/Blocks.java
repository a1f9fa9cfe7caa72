// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (plain, written for this project).
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/**
 * The stand-in's block table. Hardness is the destroy time (-1 unbreakable); tool("pickaxe", n) means the
 * block is mined fast with a pickaxe and drops only with one of level n or more (0 wood, 1 stone, 2 iron,
 * 3 diamond); tool(kind, -1) only speeds mining. drops(id) names another dropped item.
 */
public final class Blocks {
    /**
     * Holds each block by id path in registration order; Minecraft's Blocks keeps no such map, and
     * blocks there are looked up through BuiltInRegistries.BLOCK alone.
     */
    private static final Map<String, Block> TABLE = new LinkedHashMap<>();
    static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};

    public static final Block AIR = reg("air", p(0).air());
    public static final Block CAVE_AIR = reg("cave_air", p(0).air());
    public static final Block VOID_AIR = reg("void_air", p(0).air());

    public static final Block STONE = reg("stone", pick(1.5F, 0).drops("cobblestone"));
    public static final Block GRANITE = reg("granite", pick(1.5F, 0));
    public static final Block DIORITE = reg("diorite", pick(1.5F, 0));
    public static final Block ANDESITE = reg("andesite", pick(1.5F, 0));
    public static final Block DEEPSLATE = reg("deepslate", pick(3, 0).drops("cobbled_deepslate").states(AXIS));
    public static final Block COBBLED_DEEPSLATE = reg("cobbled_deepslate", pick(3.5F, 0));
    public static final Block TUFF = reg("tuff", pick(1.5F, 0));
    public static final Block CALCITE = reg("calcite", pick(0.75F, 0));
    public static final Block COBBLESTONE = reg("cobblestone", pick(2, 0));
    public static final Block MOSSY_COBBLESTONE = reg("mossy_cobblestone", pick(2, 0));
    public static final Block STONE_BRICKS = reg("stone_bricks", pick(1.5F, 0));
    public static final Block SMOOTH_STONE = reg("smooth_stone", pick(2, 0));
    public static final Block BRICKS = reg("bricks", pick(2, 0));
    public static final Block SANDSTONE = reg("sandstone", pick(0.8F, 0));
    /**
     * Slabs, stairs and fences here are plain Block with only the listed state properties, unlike
     * Minecraft's SlabBlock, StairBlock and FenceBlock, which also give shapes and placement
     * rules.
     */
    public static final Block STONE_SLAB = reg("stone_slab", pick(2, 0).seeThrough().states(SLAB_TYPE, WATERLOGGED));
    public static final Block COBBLESTONE_SLAB = reg("cobblestone_slab", pick(2, 0).seeThrough().states(SLAB_TYPE, WATERLOGGED));
    public static final Block COBBLESTONE_STAIRS = reg("cobblestone_stairs", pick(2, 0).seeThrough().states(HORIZONTAL_FACING, HALF, STAIRS_SHAPE, WATERLOGGED));
    public static final Block BEDROCK = reg("bedrock", p(-1));

    public static final Block GRASS_BLOCK = reg("grass_block", shovel(0.6F).drops("dirt").states(SNOWY));
    public static final Block DIRT = reg("dirt", shovel(0.5F));
    public static final Block COARSE_DIRT = reg("coarse_dirt", shovel(0.5F));
    public static final Block PODZOL = reg("podzol", shovel(0.5F).drops("dirt").states(SNOWY));
    public static final Block ROOTED_DIRT = reg("rooted_dirt", shovel(0.5F));
    public static final Block MUD = reg("mud", shovel(0.5F));
    public static final Block FARMLAND = reg("farmland", shovel(0.6F).drops("dirt").states(MOISTURE));
    public static final Block DIRT_PATH = reg("dirt_path", shovel(0.65F).drops("dirt"));
    public static final Block MOSS_BLOCK = reg("moss_block", p(0.1F).tool("hoe", -1));
    /**
     * Clay drops one clay ball here, as glowstone, snow blocks and melons drop one of their item;
     * Minecraft's loot tables drop several clay balls, glowstone dust, snowballs or melon slices.
     */
    public static final Block CLAY = reg("clay", shovel(0.6F).drops("clay_ball"));
    public static final Block SAND = reg("sand", FallingBlock::new, shovel(0.5F));
    public static final Block RED_SAND = reg("red_sand", FallingBlock::new, shovel(0.5F));
    public static final Block GRAVEL = reg("gravel", FallingBlock::new, shovel(0.6F));

    public static final Block OAK_LOG = reg("oak_log", axe(2).states(AXIS));
    public static final Block OAK_PLANKS = reg("oak_planks", axe(2));
    /**
     * Leaves drop nothing here, while Minecraft's leaves can drop saplings and sticks and drop
     * themselves with shears or Silk Touch.
     */
    public static final Block OAK_LEAVES = reg("oak_leaves", leaves());
    public static final Block OAK_SAPLING = reg("oak_sapling", SaplingBlock::new, plant().states(STAGE));
    public static final Block OAK_DOOR = reg("oak_door", DoorBlock::new, door(3, "axe"));
    public static final Block OAK_SLAB = reg("oak_slab", axe(2).seeThrough().states(SLAB_TYPE, WATERLOGGED));
    public static final Block OAK_STAIRS = reg("oak_stairs", axe(2).seeThrough().states(HORIZONTAL_FACING, HALF, STAIRS_SHAPE, WATERLOGGED));
    public static final Block OAK_FENCE = reg("oak_fence", axe(2).seeThrough().states(NORTH, EAST, SOUTH, WEST, WATERLOGGED));
    public static final Block IRON_DOOR = reg("iron_door", DoorBlock::new, door(5, "pickaxe"));

    /**
     * Each ore drops one of the named item here, with no count range, Fortune or Silk Touch,
     * unlike Minecraft's loot tables, where for example redstone and lapis ore drop several items
     * and Silk Touch drops the ore itself.
     */
    public static final Block COAL_ORE = reg("coal_ore", ore(3, 0, "coal"));
    public static final Block DEEPSLATE_COAL_ORE = reg("deepslate_coal_ore", ore(4.5F, 0, "coal"));
    public static final Block IRON_ORE = reg("iron_ore", ore(3, 1, "raw_iron"));
    public static final Block DEEPSLATE_IRON_ORE = reg("deepslate_iron_ore", ore(4.5F, 1, "raw_iron"));
    public static final Block COPPER_ORE = reg("copper_ore", ore(3, 1, "raw_copper"));
    public static final Block DEEPSLATE_COPPER_ORE = reg("deepslate_copper_ore", ore(4.5F, 1, "raw_copper"));
    public static final Block GOLD_ORE = reg("gold_ore", ore(3, 2, "raw_gold"));
    public static final Block DEEPSLATE_GOLD_ORE = reg("deepslate_gold_ore", ore(4.5F, 2, "raw_gold"));
    public static final Block REDSTONE_ORE = reg("redstone_ore", ore(3, 2, "redstone").states(LIT));
    public static final Block DEEPSLATE_REDSTONE_ORE = reg("deepslate_redstone_ore", ore(4.5F, 2, "redstone").states(LIT));
    public static final Block LAPIS_ORE = reg("lapis_ore", ore(3, 1, "lapis_lazuli"));
    public static final Block DEEPSLATE_LAPIS_ORE = reg("deepslate_lapis_ore", ore(4.5F, 1, "lapis_lazuli"));
    public static final Block DIAMOND_ORE = reg("diamond_ore", ore(3, 2, "diamond"));
    public static final Block DEEPSLATE_DIAMOND_ORE = reg("deepslate_diamond_ore", ore(4.5F, 2, "diamond"));
    public static final Block EMERALD_ORE = reg("emerald_ore", ore(3, 2, "emerald"));
    public static final Block DEEPSLATE_EMERALD_ORE = reg("deepslate_emerald_ore", ore(4.5F, 2, "emerald"));
    public static final Block NETHER_QUARTZ_ORE = reg("nether_quartz_ore", ore(3, 0, "quartz"));
    public static final Block NETHER_GOLD_ORE = reg("nether_gold_ore", ore(3, 0, "gold_nugget"));
    public static final Block ANCIENT_DEBRIS = reg("ancient_debris", pick(30, 3));
    public static final Block COAL_BLOCK = reg("coal_block", pick(5, 0));
    public static final Block IRON_BLOCK = reg("iron_block", pick(5, 1));
    public static final Block GOLD_BLOCK = reg("gold_block", pick(3, 2));
    public static final Block DIAMOND_BLOCK = reg("diamond_block", pick(5, 2));
    public static final Block REDSTONE_BLOCK = reg("redstone_block", pick(5, 0).seeThrough());

    public static final Block NETHERRACK = reg("netherrack", pick(0.4F, 0));
    public static final Block CRIMSON_NYLIUM = reg("crimson_nylium", pick(0.4F, 0).drops("netherrack"));
    public static final Block WARPED_NYLIUM = reg("warped_nylium", pick(0.4F, 0).drops("netherrack"));
    public static final Block SOUL_SAND = reg("soul_sand", shovel(0.5F));
    public static final Block SOUL_SOIL = reg("soul_soil", shovel(0.5F));
    public static final Block GLOWSTONE = reg("glowstone", p(0.3F).seeThrough().drops("glowstone_dust"));
    public static final Block MAGMA_BLOCK = reg("magma_block", pick(0.5F, 0));
    public static final Block BASALT = reg("basalt", pick(1.25F, 0).states(AXIS));
    public static final Block BLACKSTONE = reg("blackstone", pick(1.5F, 0));
    public static final Block NETHER_BRICKS = reg("nether_bricks", pick(2, 0));
    public static final Block END_STONE = reg("end_stone", pick(3, 0));
    public static final Block END_STONE_BRICKS = reg("end_stone_bricks", pick(3, 0));
    public static final Block PURPUR_BLOCK = reg("purpur_block", pick(1.5F, 0));
    public static final Block OBSIDIAN = reg("obsidian", pick(50, 3));
    public static final Block CRYING_OBSIDIAN = reg("crying_obsidian", pick(50, 3));

    public static final Block WATER = reg("water", p -> new LiquidBlock(Fluids.WATER, p), fluid());
    public static final Block LAVA = reg("lava", p -> new LiquidBlock(Fluids.LAVA, p), fluid());
    public static final Block ICE = reg("ice", p(0.5F).tool("pickaxe", -1).seeThrough().noDrops());
    public static final Block PACKED_ICE = reg("packed_ice", p(0.5F).tool("pickaxe", -1).noDrops());
    public static final Block BLUE_ICE = reg("blue_ice", p(2.8F).tool("pickaxe", -1).noDrops());
    public static final Block FROSTED_ICE = reg("frosted_ice", p(0.5F).tool("pickaxe", -1).seeThrough().noDrops().noItem());
    public static final Block SNOW_BLOCK = reg("snow_block", p(0.2F).tool("shovel", 0).drops("snowball"));
    public static final Block SNOW = reg("snow", p(0.1F).tool("shovel", 0).noCollision().replaceable().needsSupport().drops("snowball").states(LAYERS));
    public static final Block POWDER_SNOW = reg("powder_snow", p(0.25F).tool("shovel", -1).noCollision().noDrops().noItem());
    public static final Block POINTED_DRIPSTONE = reg("pointed_dripstone", pick(1.5F, 0).seeThrough().states(WATERLOGGED));
    public static final Block DRIPSTONE_BLOCK = reg("dripstone_block", pick(1.5F, 0));

    public static final Block NETHER_PORTAL = reg("nether_portal", p(-1).noCollision().noDrops().noItem().states(AXIS));
    public static final Block END_PORTAL = reg("end_portal", p(-1).noCollision().noDrops().noItem());
    public static final Block END_GATEWAY = reg("end_gateway", p(-1).noCollision().noDrops().noItem());
    public static final Block END_PORTAL_FRAME = reg("end_portal_frame", p(-1).seeThrough().states(HORIZONTAL_FACING));
    public static final Block FIRE = reg("fire", p(0).noCollision().replaceable().noDrops().noItem());
    public static final Block SOUL_FIRE = reg("soul_fire", p(0).noCollision().replaceable().noDrops().noItem());

    public static final Block GLASS = reg("glass", p(0.3F).seeThrough().noDrops());
    public static final Block GLASS_PANE = reg("glass_pane", p(0.3F).seeThrough().noDrops().states(NORTH, EAST, SOUTH, WEST, WATERLOGGED));
    public static final Block IRON_BARS = reg("iron_bars", pick(5, 0).seeThrough().states(NORTH, EAST, SOUTH, WEST, WATERLOGGED));
    public static final Block COBWEB = reg("cobweb", p(4).tool("sword", 0).noCollision().drops("string"));
    public static final Block HAY_BLOCK = reg("hay_block", p(0.5F).tool("hoe", -1).states(AXIS));
    public static final Block SLIME_BLOCK = reg("slime_block", p(0).seeThrough());
    public static final Block HONEY_BLOCK = reg("honey_block", p(0).seeThrough());
    public static final Block TNT = reg("tnt", p(0));
    public static final Block CACTUS = reg("cactus", p(0.4F).seeThrough().needsSupport().states(AGE_7));
    public static final Block SUGAR_CANE = reg("sugar_cane", plant());
    public static final Block PUMPKIN = reg("pumpkin", axe(1));
    public static final Block MELON = reg("melon", axe(1).drops("melon_slice"));
    public static final Block BOOKSHELF = reg("bookshelf", axe(1.5F));

    /**
     * Both chests and the barrel use ChestBlockEntity here and are plain Block, while Minecraft
     * has ChestBlock and BarrelBlock and gives the trapped chest and the barrel their own
     * TrappedChestBlockEntity and BarrelBlockEntity.
     */
    public static final Block CHEST = reg("chest", axe(2.5F).seeThrough().states(HORIZONTAL_FACING, CHEST_TYPE, WATERLOGGED).blockEntity(ChestBlockEntity::new));
    public static final Block TRAPPED_CHEST = reg("trapped_chest", axe(2.5F).seeThrough().states(HORIZONTAL_FACING, CHEST_TYPE, WATERLOGGED).blockEntity(ChestBlockEntity::new));
    public static final Block BARREL = reg("barrel", axe(2.5F).states(FACING, OPEN).blockEntity(ChestBlockEntity::new));
    public static final Block HOPPER = reg("hopper", pick(3, 0).seeThrough().states(FACING).blockEntity(HopperBlockEntity::new));
    public static final Block CRAFTING_TABLE = reg("crafting_table", axe(2.5F));
    public static final Block FURNACE = reg("furnace", pick(3.5F, 0).states(HORIZONTAL_FACING, LIT));
    public static final Block TORCH = reg("torch", p(0).noCollision().needsSupport());
    public static final Block WALL_TORCH = reg("wall_torch", p(0).noCollision().drops("torch").noItem().states(HORIZONTAL_FACING));
    public static final Block LADDER = reg("ladder", p(0.4F).tool("axe", -1).noCollision().states(HORIZONTAL_FACING, WATERLOGGED));
    public static final Block VINE = reg("vine", p(0.2F).tool("axe", -1).noCollision().replaceable().noDrops().states(UP, NORTH, EAST, SOUTH, WEST));
    public static final Block SCAFFOLDING = reg("scaffolding", p(0).noCollision().states(DISTANCE, BOTTOM, WATERLOGGED));
    public static final Block RAIL = reg("rail", pick(0.7F, -1).noCollision().needsSupport());

    /**
     * Short grass, ferns and dead bushes drop nothing here; in Minecraft short grass and ferns
     * sometimes drop wheat seeds, dead bushes drop sticks, and shears make all three drop
     * themselves.
     */
    public static final Block SHORT_GRASS = reg("short_grass", VegetationBlock::new, plant().replaceable().noDrops());
    public static final Block FERN = reg("fern", VegetationBlock::new, plant().replaceable().noDrops());
    public static final Block DEAD_BUSH = reg("dead_bush", VegetationBlock::new, plant().replaceable().noDrops());
    public static final Block TALL_GRASS = reg("tall_grass", DoublePlantBlock::new, plant().replaceable().noDrops().states(DOUBLE_BLOCK_HALF));
    public static final Block LARGE_FERN = reg("large_fern", DoublePlantBlock::new, plant().replaceable().noDrops().states(DOUBLE_BLOCK_HALF));
    public static final Block SUNFLOWER = reg("sunflower", DoublePlantBlock::new, plant().states(DOUBLE_BLOCK_HALF));
    public static final Block LILAC = reg("lilac", DoublePlantBlock::new, plant().states(DOUBLE_BLOCK_HALF));
    public static final Block ROSE_BUSH = reg("rose_bush", DoublePlantBlock::new, plant().states(DOUBLE_BLOCK_HALF));
    public static final Block PEONY = reg("peony", DoublePlantBlock::new, plant().states(DOUBLE_BLOCK_HALF));
    public static final Block DANDELION = reg("dandelion", FlowerBlock::new, plant());
    public static final Block POPPY = reg("poppy", FlowerBlock::new, plant());
    public static final Block BLUE_ORCHID = reg("blue_orchid", FlowerBlock::new, plant());
    public static final Block ALLIUM = reg("allium", FlowerBlock::new, plant());
    public static final Block AZURE_BLUET = reg("azure_bluet", FlowerBlock::new, plant());
    public static final Block OXEYE_DAISY = reg("oxeye_daisy", FlowerBlock::new, plant());
    public static final Block CORNFLOWER = reg("cornflower", FlowerBlock::new, plant());
    public static final Block LILY_OF_THE_VALLEY = reg("lily_of_the_valley", FlowerBlock::new, plant());
    /**
     * Crops drop one of the named item here whatever their age, while in Minecraft young wheat and
     * beetroots drop only seeds and grown crops drop more.
     */
    public static final Block WHEAT = reg("wheat", CropBlock::new, plant().noItem().drops("wheat").states(AGE_7));
    public static final Block CARROTS = reg("carrots", CropBlock::new, plant().noItem().drops("carrot").states(AGE_7));
    public static final Block POTATOES = reg("potatoes", CropBlock::new, plant().noItem().drops("potato").states(AGE_7));
    public static final Block BEETROOTS = reg("beetroots", CropBlock::new, plant().noItem().drops("beetroot").states(AGE_7));

    public static final Block WHITE_WOOL = reg("white_wool", p(0.8F));
    public static final Block WHITE_CARPET = reg("white_carpet", CarpetBlock::new, carpet());
    /**
     * Beds here are plain Block with no block entity, unlike Minecraft's BedBlock with its
     * BedBlockEntity.
     */
    public static final Block WHITE_BED = reg("white_bed", bed());
    public static final Block RED_BED = reg("red_bed", bed());

    static {
        // Only the 16 dye colours and the eight types in WOODS are covered, with no pale oak,
        // bamboo, crimson or warped wood, and these blocks register after all the fields above, so
        // registry order differs from Minecraft's.
        for (String c : COLOURS) {
            if (!c.equals("white")) {
                reg(c + "_wool", p(0.8F));
                reg(c + "_carpet", CarpetBlock::new, carpet());
                if (!c.equals("red")) reg(c + "_bed", bed());
            }
            reg(c + "_concrete", pick(1.8F, 0));
            reg(c + "_terracotta", pick(1.25F, 0));
            reg(c + "_stained_glass", p(0.3F).seeThrough().noDrops());
        }
        reg("terracotta", pick(1.25F, 0));
        for (String w : WOODS) {
            if (w.equals("oak")) continue;
            reg(w + "_log", axe(2).states(AXIS));
            reg(w + "_planks", axe(2));
            reg(w + "_leaves", leaves());
            reg(w + "_sapling", SaplingBlock::new, plant().states(STAGE));
            reg(w + "_door", DoorBlock::new, door(3, "axe"));
            reg(w + "_slab", axe(2).seeThrough().states(SLAB_TYPE, WATERLOGGED));
            reg(w + "_stairs", axe(2).seeThrough().states(HORIZONTAL_FACING, HALF, STAIRS_SHAPE, WATERLOGGED));
            reg(w + "_fence", axe(2).seeThrough().states(NORTH, EAST, SOUTH, WEST, WATERLOGGED));
        }
    }

    private static Properties p(float hardness) { return Properties.of(hardness); }
    private static Properties pick(float hardness, int level) { return p(hardness).tool("pickaxe", level); }
    private static Properties axe(float hardness) { return p(hardness).tool("axe", -1); }
    private static Properties shovel(float hardness) { return p(hardness).tool("shovel", -1); }
    private static Properties ore(float hardness, int level, String drop) { return pick(hardness, level).drops(drop); }
    private static Properties leaves() { return p(0.2F).tool("hoe", -1).seeThrough().noDrops().states(DISTANCE, PERSISTENT, WATERLOGGED); }
    private static Properties plant() { return p(0).noCollision().needsSupport(); }
    private static Properties carpet() { return p(0.1F).noCollision().needsSupport(); }
    private static Properties door(float hardness, String tool) {
        return p(hardness).tool(tool, -1).seeThrough().needsSupport().states(HORIZONTAL_FACING, DOUBLE_BLOCK_HALF, DOOR_HINGE, OPEN, POWERED);
    }
    private static Properties bed() { return p(0.2F).seeThrough().states(HORIZONTAL_FACING, BED_PART, OCCUPIED); }
    private static Properties fluid() { return p(100).noCollision().replaceable().noDrops().noItem(); }

    private static Block reg(String id, Properties p) { return reg(id, Block::new, p); }

    private static <B extends Block> B reg(String id, Function<Properties, B> factory, Properties p) {
        B block = Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), factory.apply(p));
        TABLE.put(id, block);
        return block;
    }

    /** Every block of the table by id path, in registration order (read without a registry lookup). */
    public static Map<String, Block> table() { return Collections.unmodifiableMap(TABLE); }

    private Blocks() {}
}
