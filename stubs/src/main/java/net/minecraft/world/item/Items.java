// Stand-in for Minecraft's net.minecraft.world.item.Items (plain, written for this project).
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * The stand-in's item table. Every block with an item gets a BlockItem of the same id. Tools carry TOOL
 * (speed, category, level) and ATTRIBUTE_MODIFIERS (attack damage added to the base 1); armour and elytra
 * EQUIPPABLE; food FOOD. Tiers: wooden, stone, copper, iron, golden, diamond, netherite.
 */
public final class Items {
    private static final String[] TIERS = {"wooden", "stone", "copper", "iron", "golden", "diamond", "netherite"};
    private static final int[] LEVEL = {0, 1, 1, 2, 0, 3, 4};
    private static final float[] SPEED = {2, 4, 5, 6, 12, 8, 9};
    private static final int[] USES = {59, 131, 190, 250, 32, 1561, 2031};
    private static final float[] BONUS = {0, 1, 1, 2, 0, 3, 4};

    public static final Item AIR = item("air");

    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item DEEPSLATE = block(Blocks.DEEPSLATE);
    public static final Item COBBLED_DEEPSLATE = block(Blocks.COBBLED_DEEPSLATE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item NETHERRACK = block(Blocks.NETHERRACK);
    public static final Item END_STONE = block(Blocks.END_STONE);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item CRYING_OBSIDIAN = block(Blocks.CRYING_OBSIDIAN);
    public static final Item ICE = block(Blocks.ICE);
    public static final Item MAGMA_BLOCK = block(Blocks.MAGMA_BLOCK);
    public static final Item POINTED_DRIPSTONE = block(Blocks.POINTED_DRIPSTONE);
    public static final Item COBWEB = block(Blocks.COBWEB);
    public static final Item HAY_BLOCK = block(Blocks.HAY_BLOCK);
    public static final Item SLIME_BLOCK = block(Blocks.SLIME_BLOCK);
    public static final Item HONEY_BLOCK = block(Blocks.HONEY_BLOCK);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item LADDER = block(Blocks.LADDER);
    public static final Item SCAFFOLDING = block(Blocks.SCAFFOLDING);
    public static final Item WHITE_BED = reg("white_bed", new BedItem(Blocks.WHITE_BED, new Item.Properties()));
    public static final Item RED_BED = reg("red_bed", new BedItem(Blocks.RED_BED, new Item.Properties()));
    public static final Item WHEAT_SEEDS = reg("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item BEETROOT_SEEDS = reg("beetroot_seeds", new BlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item CARROT = reg("carrot", new BlockItem(Blocks.CARROTS, food(3, 3.6F)));
    public static final Item POTATO = reg("potato", new BlockItem(Blocks.POTATOES, food(1, 0.6F)));

    public static final Item WOODEN_PICKAXE = tool("pickaxe", 0), WOODEN_AXE = tool("axe", 0), WOODEN_SHOVEL = tool("shovel", 0),
            WOODEN_HOE = tool("hoe", 0), WOODEN_SWORD = tool("sword", 0), WOODEN_SPEAR = tool("spear", 0);
    public static final Item STONE_PICKAXE = tool("pickaxe", 1), STONE_AXE = tool("axe", 1), STONE_SHOVEL = tool("shovel", 1),
            STONE_HOE = tool("hoe", 1), STONE_SWORD = tool("sword", 1), STONE_SPEAR = tool("spear", 1);
    public static final Item COPPER_PICKAXE = tool("pickaxe", 2), COPPER_AXE = tool("axe", 2), COPPER_SHOVEL = tool("shovel", 2),
            COPPER_HOE = tool("hoe", 2), COPPER_SWORD = tool("sword", 2), COPPER_SPEAR = tool("spear", 2);
    public static final Item IRON_PICKAXE = tool("pickaxe", 3), IRON_AXE = tool("axe", 3), IRON_SHOVEL = tool("shovel", 3),
            IRON_HOE = tool("hoe", 3), IRON_SWORD = tool("sword", 3), IRON_SPEAR = tool("spear", 3);
    public static final Item GOLDEN_PICKAXE = tool("pickaxe", 4), GOLDEN_AXE = tool("axe", 4), GOLDEN_SHOVEL = tool("shovel", 4),
            GOLDEN_HOE = tool("hoe", 4), GOLDEN_SWORD = tool("sword", 4), GOLDEN_SPEAR = tool("spear", 4);
    public static final Item DIAMOND_PICKAXE = tool("pickaxe", 5), DIAMOND_AXE = tool("axe", 5), DIAMOND_SHOVEL = tool("shovel", 5),
            DIAMOND_HOE = tool("hoe", 5), DIAMOND_SWORD = tool("sword", 5), DIAMOND_SPEAR = tool("spear", 5);
    public static final Item NETHERITE_PICKAXE = tool("pickaxe", 6), NETHERITE_AXE = tool("axe", 6), NETHERITE_SHOVEL = tool("shovel", 6),
            NETHERITE_HOE = tool("hoe", 6), NETHERITE_SWORD = tool("sword", 6), NETHERITE_SPEAR = tool("spear", 6);
    public static final Item SHEARS = item("shears", new Item.Properties().durability(238)
            .component(DataComponents.TOOL, new Tool(15, "sword", 0, 1)));

    public static final Item BOW = reg("bow", new BowItem(new Item.Properties().durability(384)));
    /**
     * A plain Item here, so using it does nothing, while Minecraft's crossbow charges and fires.
     */
    public static final Item CROSSBOW = item("crossbow", new Item.Properties().durability(465));
    public static final Item ARROW = item("arrow");
    public static final Item SPECTRAL_ARROW = item("spectral_arrow");
    public static final Item TIPPED_ARROW = item("tipped_arrow");
    public static final Item TRIDENT = reg("trident", new TridentItem(weapon(new Item.Properties().durability(250), 8, -2.9)));
    public static final Item MACE = item("mace", weapon(new Item.Properties().durability(500), 5, -3.4));
    public static final Item SHIELD = reg("shield", new ShieldItem(new Item.Properties().durability(336)));
    public static final Item ELYTRA = item("elytra", new Item.Properties().durability(432)
            .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST)));
    public static final Item FIREWORK_ROCKET = reg("firework_rocket", new FireworkRocketItem(new Item.Properties()
            .component(DataComponents.FIREWORKS, new Fireworks(1))));
    public static final Item FISHING_ROD = reg("fishing_rod", new FishingRodItem(new Item.Properties().durability(64)));
    /**
     * Has no DEATH_PROTECTION component here, while Minecraft's totem carries one.
     */
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item WIND_CHARGE = reg("wind_charge", new WindChargeItem(new Item.Properties()));
    /**
     * Plain Items here, so using them does nothing, while Minecraft throws an ender pearl or
     * snowball.
     */
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = item("snowball", new Item.Properties().stacksTo(16));
    public static final Item BUCKET = reg("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = reg("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = reg("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().stacksTo(1)));
    /**
     * Plain Items here, so neither places powder snow nor can be drunk, unlike Minecraft's
     * buckets.
     */
    public static final Item POWDER_SNOW_BUCKET = item("powder_snow_bucket", new Item.Properties().stacksTo(1));
    public static final Item MILK_BUCKET = item("milk_bucket", new Item.Properties().stacksTo(1));
    /**
     * A plain equippable item here, while Minecraft's player head is a block item that places a
     * head.
     */
    public static final Item PLAYER_HEAD = item("player_head", new Item.Properties()
            .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD)));

    public static final Item APPLE = item("apple", food(4, 2.4F));
    public static final Item BREAD = item("bread", food(5, 6));
    public static final Item BEEF = item("beef", food(3, 1.8F));
    public static final Item COOKED_BEEF = item("cooked_beef", food(8, 12.8F));
    public static final Item PORKCHOP = item("porkchop", food(3, 1.8F));
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop", food(8, 12.8F));
    /**
     * Only FOOD is set here, so eating it gives no effect, while Minecraft's raw chicken can cause
     * Hunger.
     */
    public static final Item CHICKEN = item("chicken", food(2, 1.2F));
    public static final Item COOKED_CHICKEN = item("cooked_chicken", food(6, 7.2F));
    public static final Item COD = item("cod", food(2, 0.4F));
    public static final Item COOKED_COD = item("cooked_cod", food(5, 6));
    public static final Item SALMON = item("salmon", food(2, 0.4F));
    public static final Item COOKED_SALMON = item("cooked_salmon", food(6, 9.6F));
    public static final Item BAKED_POTATO = item("baked_potato", food(5, 6));
    public static final Item BEETROOT = item("beetroot", food(1, 1.2F));
    public static final Item MELON_SLICE = item("melon_slice", food(2, 1.2F));
    public static final Item GOLDEN_CARROT = item("golden_carrot", food(6, 14.4F));
    /**
     * Gives no effects here, while Minecraft's golden apple grants Regeneration and Absorption.
     */
    public static final Item GOLDEN_APPLE = item("golden_apple", new Item.Properties()
            .component(DataComponents.FOOD, new FoodProperties(4, 9.6F, true)));
    /**
     * Gives no effect here, while Minecraft's rotten flesh can cause Hunger.
     */
    public static final Item ROTTEN_FLESH = item("rotten_flesh", food(4, 0.8F));

    public static final Item COAL = item("coal"), CHARCOAL = item("charcoal"), RAW_IRON = item("raw_iron"),
            RAW_COPPER = item("raw_copper"), RAW_GOLD = item("raw_gold"), IRON_INGOT = item("iron_ingot"),
            COPPER_INGOT = item("copper_ingot"), GOLD_INGOT = item("gold_ingot"), GOLD_NUGGET = item("gold_nugget"),
            IRON_NUGGET = item("iron_nugget"), DIAMOND = item("diamond"), EMERALD = item("emerald"),
            REDSTONE = item("redstone"), LAPIS_LAZULI = item("lapis_lazuli"), QUARTZ = item("quartz"),
            NETHERITE_SCRAP = item("netherite_scrap"), NETHERITE_INGOT = item("netherite_ingot"), STICK = item("stick"),
            STRING = item("string"), FEATHER = item("feather"), FLINT = item("flint"), BONE = item("bone"),
            BONE_MEAL = item("bone_meal"), GUNPOWDER = item("gunpowder"), LEATHER = item("leather"), PAPER = item("paper"),
            BOOK = item("book"), CLAY_BALL = item("clay_ball"), GLOWSTONE_DUST = item("glowstone_dust"),
            BLAZE_ROD = item("blaze_rod"), BREEZE_ROD = item("breeze_rod"), SLIME_BALL = item("slime_ball"),
            WHEAT = item("wheat"), ENDER_EYE = item("ender_eye");

    public static final Item LEATHER_HELMET = armor("leather", 5, 0), LEATHER_CHESTPLATE = armor("leather", 5, 1),
            LEATHER_LEGGINGS = armor("leather", 5, 2), LEATHER_BOOTS = armor("leather", 5, 3);
    public static final Item CHAINMAIL_HELMET = armor("chainmail", 15, 0), CHAINMAIL_CHESTPLATE = armor("chainmail", 15, 1),
            CHAINMAIL_LEGGINGS = armor("chainmail", 15, 2), CHAINMAIL_BOOTS = armor("chainmail", 15, 3);
    public static final Item IRON_HELMET = armor("iron", 15, 0), IRON_CHESTPLATE = armor("iron", 15, 1),
            IRON_LEGGINGS = armor("iron", 15, 2), IRON_BOOTS = armor("iron", 15, 3);
    public static final Item GOLDEN_HELMET = armor("golden", 7, 0), GOLDEN_CHESTPLATE = armor("golden", 7, 1),
            GOLDEN_LEGGINGS = armor("golden", 7, 2), GOLDEN_BOOTS = armor("golden", 7, 3);
    public static final Item DIAMOND_HELMET = armor("diamond", 33, 0), DIAMOND_CHESTPLATE = armor("diamond", 33, 1),
            DIAMOND_LEGGINGS = armor("diamond", 33, 2), DIAMOND_BOOTS = armor("diamond", 33, 3);
    public static final Item NETHERITE_HELMET = armor("netherite", 37, 0), NETHERITE_CHESTPLATE = armor("netherite", 37, 1),
            NETHERITE_LEGGINGS = armor("netherite", 37, 2), NETHERITE_BOOTS = armor("netherite", 37, 3);

    static {
        for (Map.Entry<String, Block> e : Blocks.table().entrySet()) {
            Block b = e.getValue();
            if (!b.hasItem() || BlockItem.byBlock(b) != null) continue;
            reg(e.getKey(), e.getKey().endsWith("_bed") ? new BedItem(b, new Item.Properties()) : new BlockItem(b, new Item.Properties()));
        }
    }


    private static Item reg(String id, Item item) { return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), item); }
    private static Item item(String id) { return item(id, new Item.Properties()); }
    private static Item item(String id, Item.Properties p) { return reg(id, new Item(p)); }

    private static Item block(Block b) {
        String id = null;
        for (Map.Entry<String, Block> e : Blocks.table().entrySet()) if (e.getValue() == b) id = e.getKey();
        return reg(id, new BlockItem(b, new Item.Properties()));
    }

    private static Item.Properties food(int nutrition, float saturation) {
        return new Item.Properties().component(DataComponents.FOOD, new FoodProperties(nutrition, saturation, false));
    }

    private static Item.Properties weapon(Item.Properties p, double damage, double speed) {
        return p.component(DataComponents.WEAPON, new Weapon(1, 0)).component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers(damage, speed));
    }

    private static ItemAttributeModifiers modifiers(double damage, double speed) {
        return new ItemAttributeModifiers(List.of(
                new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        Identifier.withDefaultNamespace("base_attack_damage"), damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND),
                new ItemAttributeModifiers.Entry(Attributes.ATTACK_SPEED, new AttributeModifier(
                        Identifier.withDefaultNamespace("base_attack_speed"), speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)));
    }

    /** An armour piece: piece 0 helmet, 1 chestplate, 2 leggings, 3 boots; durability grows with factor. */
    private static Item armor(String material, int factor, int piece) {
        String[] names = {"helmet", "chestplate", "leggings", "boots"};
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        int[] base = {11, 16, 15, 13};
        // Only durability and EQUIPPABLE are set, so the piece adds no armour or toughness, while
        // Minecraft's armour carries these as attribute modifiers.
        return item(material + "_" + names[piece], new Item.Properties().durability(base[piece] * factor)
                .component(DataComponents.EQUIPPABLE, new Equippable(slots[piece])));
    }

    /** A tier's tool: kind is pickaxe, axe, shovel, hoe, sword or spear; tier indexes TIERS. */
    private static Item tool(String kind, int tier) {
        float bonus = BONUS[tier];
        double damage, speed;
        Item.Properties p = new Item.Properties().durability(USES[tier]);
        switch (kind) {
            case "sword" -> { damage = 3 + bonus; speed = -2.4; }
            // Attack speed here rises 0.1 per tier bonus (wooden -3.1, stone -3.0, netherite
            // -2.7), while Minecraft's axes use -3.2 for wooden and stone, -3.1 for iron, and -3.0
            // for golden, diamond and netherite.
            case "axe" -> { damage = tier == 0 || tier == 4 ? 6 : bonus >= 4 ? 9 : 8; speed = -3.1 + 0.1 * bonus; }
            case "pickaxe" -> { damage = 1 + bonus; speed = -2.8; }
            case "shovel" -> { damage = 1.5 + bonus; speed = -3.0; }
            case "spear" -> { damage = 2 + bonus; speed = -2.8; }
            // For hoes the speed is -3 plus the bonus, which gives the netherite hoe 1, while
            // Minecraft's netherite hoe has 0, like diamond.
            default -> { damage = 0; speed = -3 + bonus; }
        }
        Function<Item.Properties, Item> factory = kind.equals("axe") ? AxeItem::new : kind.equals("spear") ? SpearItem::new : Item::new;
        if (kind.equals("sword")) p.component(DataComponents.TOOL, new Tool(15, "sword", LEVEL[tier], 2));
        else if (!kind.equals("spear")) p.component(DataComponents.TOOL, new Tool(SPEED[tier], kind, LEVEL[tier], 1));
        if (kind.equals("sword") || kind.equals("spear")) p.component(DataComponents.WEAPON, new Weapon(1, 0));
        p.component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers(damage, speed));
        return reg(TIERS[tier] + "_" + kind, factory.apply(p));
    }

    private Items() {}
}
