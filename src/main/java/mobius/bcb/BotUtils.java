/*
 * Provides static helpers for the bot lifecycle code: grouping ore variants by registry path,
 * finding blocks in already-loaded chunks around a fake player, depositing inventory into a
 * container, scoring enchantments and weapons, choosing and swapping tools, weapons and food into
 * the hotbar, and dropping everything. The synchronous scanners walk chunk rings outward, scan
 * each chunk's sections and sort the hits by Manhattan distance. IncrementalScanner does the same
 * walk but gathers section arrays on the caller's thread and hands the block loop to a shared
 * two-thread pool, so its owner must keep calling tick until it returns true before reading
 * results. The score methods feed weaponPriority and selectBestMiningTool, which move the winning
 * stack into a fixed hotbar slot and select it.
 */
package mobius.bcb;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Shared logic used by all lifecycle modes.
 * Inventory management, block scanning, health, and communication helpers.
 */
public final class BotUtils {

    private BotUtils() { }

    // ── Ore variant grouping ──────────────────────────────────────────

    /**
     * Given any single ore block, returns the full set of ore variants
     * that should be scanned for. E.g. minecraft:diamond_ore →
     * {diamond_ore, deepslate_diamond_ore}.
     * Uses block registry paths like "stone_variant" / "deepslate_variant".
     */
    public static Set<Block> getOreVariants(Block base) {
        // A LinkedHashSet keeps base as the first element. This matters to IncrementalScanner's
        // set constructor, which takes the first element as its single target.
        Set<Block> result = new LinkedHashSet<>();
        result.add(base);
        Registry<Block> blocks = BuiltInRegistries.BLOCK;
        Identifier baseId = blocks.getKey(base);
        // A block with no registry key gets back a set holding only itself.
        if (baseId == null) return result;
        String path = baseId.getPath();
        // Stripping the prefix lets either form find both: for deepslate_diamond_ore the stem is
        // diamond_ore, and the loop then accepts diamond_ore and deepslate_diamond_ore. Blocks in
        // other namespaces with the same path also match, because only the path is compared.
        String stem = path.startsWith("deepslate_") ? path.substring("deepslate_".length()) : path;
        // Walks every registered block once per call.
        for (Block b : blocks) {
            Identifier id = blocks.getKey(b);
            if (id == null) continue;
            String p = id.getPath();
            if (p.equals(stem) || p.equals("deepslate_" + stem)) {
                result.add(b);
            }
        }
        return result;
    }

    // ── Helpers ────────────────────────────────────────────────────────

    public static MinecraftServer getServer(EntityPlayerMPFake bot) {
        return bot.level().getServer();
    }

    public static void broadcast(EntityPlayerMPFake bot, String message) {
        MinecraftServer server = getServer(bot);
        if (server == null) return;
        Component c = Component.literal(message);
        // Every online player gets the message, not only the bot; nothing is sent when the level
        // reports no server.
        server.getPlayerList().getPlayers().forEach(p -> p.sendSystemMessage(c));
    }

    // ── Block scanning (chunk-section level) ───────────────────────────

    /**
     * Scans loaded chunks around the player for {@code target} blocks.
     * Returns up to {@code maxResults} positions, sorted by distance.
     * Never forces chunk generation — only reads already-loaded chunks.
     */
    public static List<BlockPos> scanForBlock(EntityPlayerMPFake bot, ServerLevel world,
                                               Block target, int maxResults, int chunkRadius) {
        List<BlockPos> results = new ArrayList<>();
        BlockPos center = bot.blockPosition();
        // Shifting right by 4 floor-divides by 16 even for negatives, so block x = -1 maps to
        // chunk -1, not 0.
        int originCX = center.getX() >> 4;
        int originCZ = center.getZ() >> 4;
        int minY = world.getMinY();
        int height = world.getHeight();

        // Expanding ring from closest chunks outward
        for (int r = 0; r <= chunkRadius; r++) {
            for (int cx = -r; cx <= r; cx++) {
                for (int cz = -r; cz <= r; cz++) {
                    // Ring r visits only chunks on the square's border: r = 0 is the bot's chunk
                    // and r = 1 the 8 around it. Ring r holds 8r chunks, and a radius R covers
                    // (2R+1)² chunks in total.
                    if (Math.abs(cx) != r && Math.abs(cz) != r) continue; // only new ring
                    // getChunkNow yields null for chunks that are not loaded, and those are
                    // skipped rather than loaded or generated.
                    LevelChunk chunk = world.getChunkSource()
                            .getChunkNow(originCX + cx, originCZ + cz);
                    if (chunk == null) continue;
                    scanChunk(chunk, target, originCX + cx, originCZ + cz,
                            minY, height, results, maxResults);
                    // Hitting the cap stops the walk at once; the kept hits are the first ones
                    // found in ring and section order, which are then sorted by distance.
                    if (results.size() >= maxResults) {
                        sortByDistance(results, center);
                        return results;
                    }
                }
            }
        }
        sortByDistance(results, center);
        return results;
    }

    /**
     * Scans loaded chunks for any block in {@code targets}.
     * Used for ore variant grouping (e.g. diamond_ore + deepslate_diamond_ore).
     */
    public static List<BlockPos> scanForBlock(EntityPlayerMPFake bot, ServerLevel world,
                                               Set<Block> targets, int maxResults, int chunkRadius) {
        // Same ring walk as the single-block overload; only the per-chunk match differs, using set
        // membership instead of state.is.
        List<BlockPos> results = new ArrayList<>();
        BlockPos center = bot.blockPosition();
        int originCX = center.getX() >> 4;
        int originCZ = center.getZ() >> 4;
        int minY = world.getMinY();
        int height = world.getHeight();

        for (int r = 0; r <= chunkRadius; r++) {
            for (int cx = -r; cx <= r; cx++) {
                for (int cz = -r; cz <= r; cz++) {
                    if (Math.abs(cx) != r && Math.abs(cz) != r) continue;
                    LevelChunk chunk = world.getChunkSource()
                            .getChunkNow(originCX + cx, originCZ + cz);
                    if (chunk == null) continue;
                    scanChunkMulti(chunk, targets, originCX + cx, originCZ + cz,
                            minY, height, results, maxResults);
                    if (results.size() >= maxResults) {
                        sortByDistance(results, center);
                        return results;
                    }
                }
            }
        }
        sortByDistance(results, center);
        return results;
    }

    /**
     * Appends matching positions from one chunk into the shared results list and returns as soon
     * as the list reaches max, so the caller must recheck the size after each chunk.
     */
    private static void scanChunkMulti(LevelChunk chunk, Set<Block> targets,
                                        int chunkX, int chunkZ,
                                        int minY, int height,
                                        List<BlockPos> results, int max) {
        LevelChunkSection[] sections = chunk.getSections();
        // The section count comes from the level height, for example 384 gives 24; the loop also
        // stops at the array length if the chunk holds fewer.
        int sectionCount = height >> 4;
        for (int si = 0; si < sections.length && si < sectionCount; si++) {
            LevelChunkSection section = sections[si];
            // All-air sections are skipped without reading any of their 4096 states.
            if (section == null || section.hasOnlyAir()) continue;
            // Section si starts at minY + 16·si; with minY -64, section 0 covers y -64 to -49 and
            // section 4 starts at y 0.
            int baseY = minY + (si << 4);
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (targets.contains(section.getBlockState(x, y, z).getBlock())) {
                            // OR-ing the local coordinate into chunkX << 4 equals adding it,
                            // because the low four bits are zero even for negatives: chunk -1
                            // gives -16 | 5 = -11.
                            results.add(new BlockPos(
                                    (chunkX << 4) | x, baseY + y, (chunkZ << 4) | z));
                            if (results.size() >= max) return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Single-target twin of scanChunkMulti; it tests each state with state.is(target) and stops at
     * max the same way.
     */
    private static void scanChunk(LevelChunk chunk, Block target,
                                   int chunkX, int chunkZ,
                                   int minY, int height,
                                   List<BlockPos> results, int max) {
        LevelChunkSection[] sections = chunk.getSections();
        int sectionCount = height >> 4;
        for (int si = 0; si < sections.length && si < sectionCount; si++) {
            LevelChunkSection section = sections[si];
            if (section == null || section.hasOnlyAir()) continue;
            int baseY = minY + (si << 4);
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (state.is(target)) {
                            results.add(new BlockPos(
                                    (chunkX << 4) | x, baseY + y, (chunkZ << 4) | z));
                            if (results.size() >= max) return;
                        }
                    }
                }
            }
        }
    }

    private static void sortByDistance(List<BlockPos> positions, BlockPos origin) {
        // The sort key is the Manhattan distance to origin: from (0, 64, 0), a hit at (3, 60, -2)
        // scores 3 + 4 + 2 = 9. Ties keep their scan order because List.sort is stable.
        positions.sort(Comparator.comparingInt(pos ->
                Math.abs(pos.getX() - origin.getX()) +
                Math.abs(pos.getY() - origin.getY()) +
                Math.abs(pos.getZ() - origin.getZ())));
    }

    // ── Inventory management ───────────────────────────────────────────

    /**
     * Deposits non-essential items from the main inventory (slots 0-35)
     * into the given container.
     *
     * Slots kept:
     * - The inventory slot with the largest stack of block items (building material)
     *
     * Does not deposit: items with a tool, equippable or food component,
     * totems of undying and fishing rods.
     */
    public static void depositToChest(EntityPlayerMPFake bot, Container inv) {
        // Find inventory slot with most blocks to keep
        int bestBlockSlot = -1;
        // Starts at -1 so the first block item found always wins; with no block item in slots
        // 0-35, bestBlockSlot stays -1 and no slot is kept.
        int bestBlockCount = -1;
        for (int i = 0; i < 36; i++) {
            ItemStack s = bot.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            Item item = s.getItem();
            if (!(item instanceof BlockItem)) continue;
            // Strict > means that among equal counts the lowest slot is kept, so 64 in slot 3
            // beats 64 in slot 10.
            if (s.getCount() > bestBlockCount) {
                bestBlockCount = s.getCount();
                bestBlockSlot = i;
            }
        }

        // Deposit everything else
        for (int i = 0; i < 36; i++) {
            ItemStack stack = bot.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            if (i == bestBlockSlot) continue;
            // Skip anything with a tool/food/equippable component — data-driven,
            // catches all mod items that share the standard DataComponents pipeline
            if (stack.has(DataComponents.TOOL)
                    || stack.has(DataComponents.EQUIPPABLE)
                    || stack.has(DataComponents.FOOD)) continue;
            if (stack.is(Items.TOTEM_OF_UNDYING)) continue;
            if (stack.is(Items.FISHING_ROD)) continue;

            // Two passes follow: first top up container stacks of the same item and components,
            // then fill empty slots. Worked: 40 coal against a chest stack of 50 coal moves 14 (64
            // − 50), leaving 26 for the first empty slot.
            int remaining = stack.getCount();
            for (int slot = 0; slot < inv.getContainerSize() && remaining > 0; slot++) {
                ItemStack containerStack = inv.getItem(slot);
                if (!containerStack.isEmpty()
                        && ItemStack.isSameItemSameComponents(containerStack, stack)) {
                    int space = containerStack.getMaxStackSize() - containerStack.getCount();
                    if (space > 0) {
                        int transfer = Math.min(space, remaining);
                        containerStack.grow(transfer);
                        remaining -= transfer;
                    }
                }
            }
            // Each empty slot gets at most one max-size copy, so the container never holds the
            // bot's own ItemStack object.
            for (int slot = 0; slot < inv.getContainerSize() && remaining > 0; slot++) {
                ItemStack containerStack = inv.getItem(slot);
                if (containerStack.isEmpty()) {
                    int transfer = Math.min(remaining, stack.getMaxStackSize());
                    inv.setItem(slot, stack.copyWithCount(transfer));
                    remaining -= transfer;
                }
            }
            // A full transfer clears the slot; a partial one, with the container full, leaves the
            // leftover count in the bot's inventory.
            if (remaining <= 0) {
                bot.getInventory().setItem(i, ItemStack.EMPTY);
            } else {
                bot.getInventory().getItem(i).setCount(remaining);
            }
        }
    }

    // ── Equipment assessment ──────────────────────────────────────────

    /**
     * Weapon enchantment score based on value, not just level.
     * Sharpness ranks above everything because it's the dominant factor
     * in DPS. Returns a composite score that can be compared directly.
     */
    public static double weaponEnchantScore(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // Enchantments are matched by registry path only, so one from another namespace with the
        // same path counts too. An unregistered holder yields an empty path and matches no case.
        ItemEnchantments ench = stack.get(DataComponents.ENCHANTMENTS);
        if (ench == null) return 0;
        double score = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : ench.entrySet()) {
            String id = entry.getKey().unwrapKey().map(k -> k.identifier().getPath()).orElse("");
            int level = entry.getIntValue();
            // Worked: Sharpness V and Unbreaking III give 5 × 1.5 + 3 × 0.3 = 8.4. Enchantments
            // not listed add nothing.
            switch (id) {
                case "sharpness"         -> score += level * 1.5;
                case "smite"             -> score += level * 0.8;
                case "bane_of_arthropods"-> score += level * 0.5;
                case "looting"           -> score += level * 0.3;
                case "fire_aspect"       -> score += level * 0.4;
                case "unbreaking"        -> score += level * 0.3;
                case "mending"           -> score += level * 0.5;
            }
        }
        return score;
    }

    /**
     * Armor enchant score: protection weighs most; feather falling only
     * counts on boots.
     * Returns a score for comparison across armor pieces.
     */
    public static double armorEnchantScore(ItemStack stack, EquipmentSlot slot) {
        if (stack.isEmpty()) return 0;
        ItemEnchantments ench = stack.get(DataComponents.ENCHANTMENTS);
        if (ench == null) return 0;
        double score = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : ench.entrySet()) {
            String id = entry.getKey().unwrapKey().map(k -> k.identifier().getPath()).orElse("");
            int level = entry.getIntValue();
            switch (id) {
                case "protection"          -> score += level * 2.0;
                case "blast_protection"    -> score += level * 1.0;
                case "fire_protection"     -> score += level * 1.0;
                case "projectile_protection" -> score += level * 1.0;
                // Feather falling counts only when scoring for the FEET slot: Protection IV with
                // Feather Falling IV gives 8 + 6 = 14 on boots but 8 on a chestplate.
                case "feather_falling"     -> { if (slot == EquipmentSlot.FEET) score += level * 1.5; }
                case "thorns"              -> score += level * 0.5;
                case "unbreaking"          -> score += level * 0.3;
                case "mending"             -> score += level * 0.5;
                case "swift_sneak"         -> score += level * 0.4;
            }
        }
        return score;
    }

    /**
     * Tool enchantment bonus for mining tools.
     * Efficiency is the main pickaxe enchant. Fortune is bonus loot.
     */
    public static double toolEnchantBonus(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        ItemEnchantments ench = stack.get(DataComponents.ENCHANTMENTS);
        if (ench == null) return 0;
        double score = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : ench.entrySet()) {
            String id = entry.getKey().unwrapKey().map(k -> k.identifier().getPath()).orElse("");
            int level = entry.getIntValue();
            // Silk touch and mending add a flat 0.3 whatever their level. Efficiency V alone adds
            // 10, which selectBestMiningTool sums with the raw destroy speed.
            switch (id) {
                case "efficiency"  -> score += level * 2.0; // best pickaxe enchant
                case "fortune"     -> score += level * 0.5;
                case "silk_touch"  -> score += 0.3;
                case "unbreaking"  -> score += level * 0.2;
                case "mending"     -> score += 0.3;
            }
        }
        return score;
    }

    /**
     * Bow/crossbow enchantment score.
     */
    public static double bowEnchantScore(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        ItemEnchantments ench = stack.get(DataComponents.ENCHANTMENTS);
        if (ench == null) return 0;
        double score = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : ench.entrySet()) {
            String id = entry.getKey().unwrapKey().map(k -> k.identifier().getPath()).orElse("");
            int level = entry.getIntValue();
            // Flame and infinity add a flat amount regardless of level; Power V with Infinity
            // gives 7.5 + 1.5 = 9.
            switch (id) {
                case "power"     -> score += level * 1.5;
                case "punch"     -> score += level * 0.5;
                case "flame"     -> score += 1.0;
                case "infinity"  -> score += 1.5;
                case "unbreaking" -> score += level * 0.3;
                case "mending"   -> score += level * 0.3;
            }
        }
        return score;
    }

    /**
     * Fishing rod enchantment score.
     */
    public static double rodEnchantScore(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        ItemEnchantments ench = stack.get(DataComponents.ENCHANTMENTS);
        if (ench == null) return 0;
        double score = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : ench.entrySet()) {
            String id = entry.getKey().unwrapKey().map(k -> k.identifier().getPath()).orElse("");
            int level = entry.getIntValue();
            // Worked: Luck of the Sea III with Lure III scores 4.5 + 3 = 7.5.
            switch (id) {
                case "luck_of_the_sea" -> score += level * 1.5;
                case "lure"            -> score += level * 1.0;
                case "unbreaking"      -> score += level * 0.3;
                case "mending"         -> score += level * 0.5;
            }
        }
        return score;
    }

    // ── Mining tool selection ─────────────────────────────────────────

    /**
     * Selects the best tool from the bot's inventory for breaking the given block.
     * A tool outside the hotbar is swapped into hotbar slot 8 before it is selected.
     * Returns the selected slot index (0-8).
     */
    public static int selectBestMiningTool(EntityPlayerMPFake bot, BlockState state) {
        Inventory inv = bot.getInventory();
        // Starting at -1 lets any usable non-empty stack win; if every stack is empty or skipped,
        // the currently selected slot is kept and returned.
        float bestSpeed = -1;
        int bestSlot = inv.getSelectedSlot();

        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            // Skip near-broken tools
            if (stack.isDamageableItem() && (stack.getMaxDamage() - stack.getDamageValue()) < 10)
                continue;
            // Raw destroy speed plus enchant bonus, for example a pickaxe with speed 8 and
            // Efficiency V scores 8 + 10 = 18. A tool with fewer than 10 uses left never competes.
            float speed = stack.getDestroySpeed(state) + (float) toolEnchantBonus(stack);
            // Strict > keeps the earliest slot on ties, so hotbar slots beat the rest of the
            // inventory at equal speed.
            if (speed > bestSpeed) {
                bestSpeed = speed;
                bestSlot = i;
            }
        }

        // Select the best tool, moving it into hotbar slot 8 if needed
        if (bestSlot != 8 && bestSlot < 9) {
            // A winner already in hotbar slots 0-7 is selected where it stands.
            inv.setSelectedSlot(bestSlot);
        } else if (bestSlot >= 9) {
            // Swap into slot 8
            ItemStack bestStack = inv.getItem(bestSlot).copy();
            // Both stacks are copied before either slot is written; the previous slot-8 item moves
            // to the tool's old slot.
            ItemStack hotbarStack = inv.getItem(8).copy();
            inv.setItem(bestSlot, hotbarStack);
            inv.setItem(8, bestStack);
            inv.setSelectedSlot(8);
            bestSlot = 8;
        } else {
            // Reached only when the winner is already in slot 8.
            inv.setSelectedSlot(8);
        }
        return bestSlot;
    }

    /**
     * Returns the best possible mining speed in the bot's inventory
     * (peeks at all tools, not just the one in hotbar).
     * Cheaper than full selectBestMiningTool.
     */
    public static float bestMiningSpeed(EntityPlayerMPFake bot, BlockState state) {
        // The 1.0 floor means an empty inventory, or one with only weak items, reports bare-hand
        // speed. Unlike selectBestMiningTool, this ignores enchant bonus and durability and
        // changes nothing.
        float best = 1.0f;
        for (int i = 0; i < bot.getInventory().getNonEquipmentItems().size(); i++) {
            ItemStack s = bot.getInventory().getItem(i);
            if (!s.isEmpty()) {
                float speed = s.getDestroySpeed(state);
                if (speed > best) best = speed;
            }
        }
        return best;
    }

    // ── Inventory/combat helpers ──────────────────────────────────────

    /**
     * Selects the mainhand slot with the highest weapon priority score.
     * Highest-number selection key wins. Prefers swords, falling
     * back to any item with a weapon component, finishing with axes.
     */
    public static void selectBestWeapon(EntityPlayerMPFake bot) {
        Inventory inv = bot.getInventory();
        int bestSlot = inv.getSelectedSlot();
        // Starts from the held item's score, so a swap only happens for a strictly better weapon
        // elsewhere.
        int bestPriority = weaponPriority(inv.getItem(bestSlot));

        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            int p = weaponPriority(inv.getItem(i));
            if (p > bestPriority) {
                bestPriority = p;
                // Winners in slots 0-8 are only remembered. A winner past the hotbar is swapped
                // into slot 7 at once; a later, better find swaps again and moves the earlier
                // winner out to that later slot.
                if (i < 9) bestSlot = i;
                else {
                    // Swap into slot 7
                    ItemStack best = inv.getItem(i).copy();
                    ItemStack hotbar = inv.getItem(7).copy();
                    inv.setItem(i, hotbar);
                    inv.setItem(7, best);
                    bestSlot = 7;
                }
            }
        }
        // Selection happens once, after the whole inventory has been compared.
        inv.setSelectedSlot(bestSlot);
    }

    /**
     * Composite weapon priority score for selecting the best weapon.
     * Higher = better. Includes tag/component type, attack damage,
     * and enchantment value.
     *
     * Base scores:
     *   Swords (3000) — best DPS per tick, fastest attack
     *   Anything with WEAPON component (2500) — explicitly designed as weapons
     *   Axes (2000) — highest individual damage, slowest attack
     *   Other (1, no bonus) — least preferred
     *   Empty or fully broken (0)
     *
     * Bonus: attack damage (x10) + enchant score (x5) — lets damage
     * and enchantments break ties within the same category.
     */
    public static int weaponPriority(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        // A damageable item worn to its max damage scores 0, below even an ordinary item's 1.
        if (stack.getMaxDamage() > 0 && stack.getDamageValue() >= stack.getMaxDamage()) return 0;

        int base;
        if (stack.is(ItemTags.SWORDS)) {
            base = 3000;
        } else if (stack.get(DataComponents.WEAPON) != null) {
            base = 2500;
        } else if (stack.is(ItemTags.AXES)) {
            base = 2000;
        } else {
            // All non-weapon items tie at 1 with no bonus, so selectBestWeapon never swaps between
            // them.
            return 1; // tools, blocks, other items
        }

        // Tiebreaker: actual attack damage and enchantments
        int bonus = (int)(getAttackDamage(stack) * 10);
        // Worked: a sword whose mainhand modifiers total 6.0, with Sharpness V, scores 3000 + 60 +
        // (int)(7.5 × 5) = 3097. The 500-point gaps between categories hold unless the bonuses
        // reach that size.
        int ench = (int)(weaponEnchantScore(stack) * 5);
        return base + bonus + ench;
    }

    /** Returns total attack damage from an item stack's equipment modifiers. */
    public static double getAttackDamage(ItemStack stack) {
        ItemAttributeModifiers mods = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods == null) return 0;
        // A one-element array lets the lambda add to the total, since captured locals must be
        // effectively final.
        double[] total = {0};
        mods.forEach(EquipmentSlotGroup.MAINHAND, (attr, mod, display) -> {
            // Every mainhand ATTACK_DAMAGE modifier amount is summed, whatever its operation.
            if (attr.value() == Attributes.ATTACK_DAMAGE.value()) {
                total[0] += mod.amount();
            }
        });
        return total[0];
    }

    /** Returns the bot's food/hunger level (0-20). */
    public static int getFoodLevel(EntityPlayerMPFake bot) {
        return bot.getFoodData().getFoodLevel();
    }

    /**
     * If food is at or below {@code threshold}, finds a food item in the inventory,
     * moves it into the hotbar if needed and right-clicks it to eat.
     * Stops sprinting since eating animation conflicts with it.
     * Returns true if eating started OR continues (call repeatedly).
     */
    public static boolean tryEatIfHungry(EntityPlayerMPFake bot, int threshold) {
        // Check if per-bot eating disabled
        BotController ctrl = BotRegistry.get(bot.getName().getString());
        // A bot with no controller in BotRegistry may eat; only a registered bot with eating
        // turned off opts out.
        if (ctrl != null && !ctrl.getSettings().eating) return false;

        // The threshold is inclusive: with threshold 14, food 14 goes on to eat and food 15
        // returns false.
        if (getFoodLevel(bot) > threshold) return false;

        EntityPlayerActionPack ap = ((ServerPlayerInterface) bot).getActionPack();
        // Sprinting is cleared both in the action pack and on the entity itself.
        ap.setSprinting(false);
        // Stop sprinting so the eating animation isn't canceled
        bot.setSprinting(false);

        // Already mid-eating — keep going, don't re-swap
        if (bot.isUsingItem() && bot.getUseItem().get(DataComponents.FOOD) != null) {
            // Returning true without reselecting keeps an eat already in progress from being
            // restarted on each call.
            return true;
        }

        Inventory inv = bot.getInventory();
        int foodSlot = -1;
        // Searches from slot 0 upward, so hotbar food is found before food further in.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.get(DataComponents.FOOD) != null) {
                foodSlot = i;
                break;
            }
        }
        // With no food anywhere, it reports not eating so the caller can react.
        if (foodSlot < 0) return false;

        // Use hotbar slot 0 as food slot
        if (foodSlot >= 9) {
            // Swap food item into slot 0
            ItemStack food = inv.getItem(foodSlot).copy();
            // Both stacks are copied before writing, so the old slot-0 item lands in the food's
            // old slot.
            ItemStack hotbarStack = inv.getItem(0).copy();
            inv.setItem(foodSlot, hotbarStack);
            inv.setItem(0, food);
            foodSlot = 0;
        }
        inv.setSelectedSlot(foodSlot);

        // Release any item currently in use, then force the eating animation
        // The food case returned earlier, so any item still in use here is a non-food item, and it
        // is let go before the new use begins.
        if (bot.isUsingItem()) {
            ap.start(EntityPlayerActionPack.ActionType.USE, null);
            bot.releaseUsingItem();
        }
        // Starts using the selected stack in the main hand; returning true only signals that use
        // was requested.
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(foodSlot),
                InteractionHand.MAIN_HAND);
        return true;
    }

    /**
     * Drops all items in the bot's inventory. Clears everything.
     */
    public static void dropAll(EntityPlayerMPFake bot) {
        Inventory inv = bot.getInventory();
        // Each stack is handed to drop and then its slot is emptied, so the bot keeps no copy.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                bot.drop(stack, false, false);
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // Armor slots
        for (int i = 36; i <= 39; i++) {
            // In this inventory's numbering, indices 36-39 are treated as armor and 40 as the
            // offhand.
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                bot.drop(stack, false, false);
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        ItemStack offhand = inv.getItem(40);
        if (!offhand.isEmpty()) {
            bot.drop(offhand, false, false);
            inv.setItem(40, ItemStack.EMPTY);
        }
    }

    // ── Shared multi-threaded scan pool (2 threads) ─────────────────────

    private static final ExecutorService SCAN_POOL = Executors.newFixedThreadPool(2, r -> {
        // Daemon threads never keep the JVM running; more than two concurrent scans wait in the
        // pool's queue.
        Thread t = new Thread(r, "BCB-Scanner");
        t.setDaemon(true);
        return t;
    });

    /** Chunk columns to process per tick in incremental scanning. */
    private static final int CHUNKS_PER_TICK = 8;

    // ── Incremental block scanner (used to avoid tick hang) ─────────────

    /**
     * Scans chunks in a background thread pool so the main thread never blocks.
     * Prefetches chunk section references on the main thread, then dispatches
     * the CPU-intensive block scanning to a pool thread.
     * Call {@link #tick()} each tick until it returns true; then call {@link #getResults()}.
     */
    public static class IncrementalScanner {
        private final ServerLevel world;
        private final Block target;
        private Set<Block> targetSet = null;
        private final int maxResults;
        private final int chunkRadius;
        private final int playerChunkX, playerChunkZ;
        private final int minY, height;
        private final BlockPos playerPos;
        private final List<BlockPos> results = new ArrayList<>();
        private int r = 0;
        private int cx, cz;  // both start at -r
        private boolean done = false;

        public IncrementalScanner(EntityPlayerMPFake bot, ServerLevel world,
                                   Set<Block> targets,
                                   int maxResults, int chunkRadius) {
            // targets must be non-empty because its first element is taken as target. targetSet is
            // assigned after the delegated constructor returns, and runFull checks it before
            // falling back to target.
            this(bot, world, targets.iterator().next(), maxResults, chunkRadius);
            this.targetSet = targets;
        }

        public IncrementalScanner(EntityPlayerMPFake bot, ServerLevel world,
                                   Block target, int maxResults, int chunkRadius) {
            this.world = world;
            this.target = target;
            this.maxResults = maxResults;
            this.chunkRadius = chunkRadius;
            // The position is captured once, so the scan centre and the sort origin stay fixed
            // even if the bot moves.
            this.playerPos = bot.blockPosition();
            this.playerChunkX = playerPos.getX() >> 4;
            this.playerChunkZ = playerPos.getZ() >> 4;
            this.minY = world.getMinY();
            this.height = world.getHeight();
            this.cx = -r;
            this.cz = -r;
        }

        private volatile Future<?> future = null;
        /**
         * Filled once on the first tick and afterwards only read by the pool thread.
         */
        private List<LevelChunkSection[]> prefetchedSections = null;
        private List<int[]> prefetchedOrigins = null; // {chunkX, chunkZ}

        /** Returns true when scan is complete. */
        public boolean tick() {
            // Once finish has run, every call returns true at once.
            if (done) return true;

            // Prefetch: grab all loaded chunk sections on the main thread (cheap ref copies)
            if (prefetchedSections == null) {
                // The first call does every chunk lookup on the calling thread, in the same ring
                // order as scanForBlock, and then returns false.
                prefetchedSections = new ArrayList<>();
                prefetchedOrigins = new ArrayList<>();
                for (int ri = 0; ri <= chunkRadius; ri++) {
                    for (int cxi = -ri; cxi <= ri; cxi++) {
                        for (int czi = -ri; czi <= ri; czi++) {
                            if (Math.abs(cxi) != ri && Math.abs(czi) != ri) continue;
                            LevelChunk chunk = world.getChunkSource()
                                    .getChunkNow(playerChunkX + cxi, playerChunkZ + czi);
                            if (chunk == null) continue;
                            // clone copies only the array; the sections inside are the chunk's own
                            // objects, which the pool thread reads later.
                            prefetchedSections.add(chunk.getSections().clone());
                            prefetchedOrigins.add(new int[]{playerChunkX + cxi, playerChunkZ + czi});
                        }
                    }
                }
                // Dispatch the entire scan to a background thread
                future = SCAN_POOL.submit(this::runFull);
                return false;
            }

            // Later calls only poll the future and stay cheap.
            if (!future.isDone()) return false;

            // Background scan completed
            future = null;
            // finish ran inside runFull before the task completed, so results are complete and
            // sorted when this returns true.
            return true;
        }

        /** Full scan — runs on a background thread. */
        private void runFull() {
            try {
                for (int i = 0; i < prefetchedSections.size(); i++) {
                    LevelChunkSection[] sections = prefetchedSections.get(i);
                    int[] origin = prefetchedOrigins.get(i);
                    int sectionCount = height >> 4;
                    for (int si = 0; si < sections.length && si < sectionCount; si++) {
                        LevelChunkSection section = sections[si];
                        if (section == null || section.hasOnlyAir()) continue;
                        int baseY = minY + (si << 4);
                        for (int yi = 0; yi < 16; yi++) {
                            for (int zi = 0; zi < 16; zi++) {
                                for (int xi = 0; xi < 16; xi++) {
                                    // Compare the block directly, or look it up in the variant set
                                    Block blk = section.getBlockState(xi, yi, zi).getBlock();
                                    // Uses set membership when built from a set, identity
                                    // comparison otherwise.
                                    boolean match = (targetSet != null) ? targetSet.contains(blk) : (blk == target);
                                    if (match) {
                                        results.add(new BlockPos(
                                                (origin[0] << 4) | xi, baseY + yi, (origin[1] << 4) | zi));
                                        // Reaching the cap sorts and ends the scan early, like the
                                        // synchronous scanners.
                                        if (results.size() >= maxResults) {
                                            finish();
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}

            // Any exception is swallowed and the scan still finishes, so tick does not wait
            // forever; the results then hold whatever was found before it.
            finish();
        }

        private void finish() {
            // Sorting happens before done is set, so a caller that sees done gets an ordered list.
            BotUtils.sortByDistance(results, playerPos);
            this.done = true;
        }

        public boolean isDone() { return done; }
        /**
         * Returns the live list, not a copy; read it only after tick returns true.
         */
        public List<BlockPos> getResults() { return results; }
    }
}
