package mobius.bcb.control;

import carpet.patches.EntityPlayerMPFake;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mobius.bcb.BotController;
import mobius.bcb.BotRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Manages operator "take control" sessions. When active the operator
 * teleports to the bot's position and inherits its inventory/loadout;
 * a per-operator ArmorStand body is left at the original position.
 *
 * On stop the bot is respawned at the operator's current position with the
 * operator's current loadout, and the operator teleports back to the saved position.
 */
public final class TakeControlSession {

    // ── State ──────────────────────────────────────────────────────────────────

    private record SavedState(
            String botName,
            UUID   ownerUuid,              // bot owner, used when respawning the bot
            Vec3   opPos,
            float  opYaw,
            float  opPitch,
            ServerLevel opWorld,
            UUID   armorStandUuid,
            ItemStack[] opMainInv,         // slots 0-35
            ItemStack[] opArmor,           // HEAD, CHEST, LEGS, FEET
            ItemStack   opOffhand,
            int         opSelectedSlot,
            float  opHealth,
            int    opFood,
            float  opSaturation,
            int    opXpLevel,
            float  opXpProgress,
            int    opTotalXp,
            String savedBotName,
            Vec3   botPos,
            float  botYaw,
            float  botPitch,
            ServerLevel botWorld
    ) {}

    /**
     * The two maps must stay in step: every BY_OP entry has a BY_BOT entry keyed by its botName
     * pointing back at the operator. Each teardown path removes from both.
     */
    private static final Map<UUID, SavedState> BY_OP = new HashMap<>();
    /** Maps botName → operator UUID so the session can be found from the bot. */
    private static final Map<String, UUID> BY_BOT = new HashMap<>();

    private static final EquipmentSlot[] ARMOR = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    // ── Start ──────────────────────────────────────────────────────────────────

    public static boolean start(ServerPlayer op, String botName) {
        // One session per operator and one per bot; a second start on either side fails without
        // side effects.
        if (BY_OP.containsKey(op.getUUID())) return false;
        if (BY_BOT.containsKey(botName))     return false;

        BotController ctrl = BotRegistry.get(botName);
        if (ctrl == null) return false;
        EntityPlayerMPFake bot = ctrl.getPlayer();
        if (bot == null) return false;

        Inventory opInv  = op.getInventory();
        Inventory botInv = bot.getInventory();

        ServerLevel opWorld  = op.level();
        ServerLevel botWorld = bot.level();
        UUID ownerUuid = ctrl.getSettings().ownerUuid;

        // ── Save operator state ────────────────────────────────────────────────
        ItemStack[] savedMain = new ItemStack[36];
        // Slots 0-35 are the main inventory and hotbar. Copies are taken so later changes to the
        // live inventory do not alter the snapshot.
        for (int i = 0; i < 36; i++) savedMain[i] = opInv.getItem(i).copy();
        ItemStack[] savedArmor = new ItemStack[4];
        for (int i = 0; i < 4; i++) savedArmor[i] = op.getItemBySlot(ARMOR[i]).copy();

        // ── Spawn ArmorStand body ──────────────────────────────────────────────
        ArmorStand stand = new ArmorStand(EntityTypes.ARMOR_STAND, opWorld);
        stand.setPos(op.getX(), op.getY(), op.getZ());
        stand.setYRot(op.getYRot());
        stand.setCustomName(Component.literal("§7" + op.getName().getString() + "'s body"));
        stand.setCustomNameVisible(true);
        stand.setInvisible(false);
        stand.setNoGravity(true);
        stand.setInvulnerable(true);
        // Give the stand the operator's head so they're recognisable
        ItemStack headStack = new ItemStack(Items.PLAYER_HEAD);
        headStack.set(DataComponents.PROFILE,
                ResolvableProfile.createResolved(op.getGameProfile()));
        stand.setItemSlot(EquipmentSlot.HEAD, headStack);
        // Disable slot interaction via NBT
        var writeView = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING, opWorld.registryAccess());
        // Serialising first captures every current field, so reading the tag back changes only
        // DisabledSlots and leaves name, pose and head intact.
        stand.addAdditionalSaveData(writeView);
        var standData = writeView.buildResult();
        // DisabledSlots is a bitmask read by the stand on load; writing it into saved data and
        // reading it back is how it gets applied to a live stand. Keep the write, put and read in
        // this order or the mask is lost.
        standData.putInt("DisabledSlots", 4144959); // every slot locked: no taking, placing or swapping
        var readView = TagValueInput.create(
                ProblemReporter.DISCARDING, opWorld.registryAccess(), standData);
        stand.readAdditionalSaveData(readView);
        opWorld.addFreshEntity(stand);

        // ── Record session ─────────────────────────────────────────────────────
        BY_OP.put(op.getUUID(), new SavedState(
                botName, ownerUuid,
                op.position(), op.getYRot(), op.getXRot(), opWorld,
                stand.getUUID(),
                savedMain, savedArmor,
                op.getItemBySlot(EquipmentSlot.OFFHAND).copy(), opInv.getSelectedSlot(),
                op.getHealth(), op.getFoodData().getFoodLevel(), op.getFoodData().getSaturationLevel(),
                op.experienceLevel, op.experienceProgress, op.totalExperience,
                botName, bot.position(), bot.getYRot(), bot.getXRot(), botWorld
        ));
        BY_BOT.put(botName, op.getUUID());
        // isControlled is set only after both maps are filled, so anything that sees the flag can
        // also find the session.
        ctrl.isControlled = true;

        // ── Give operator the bot's loadout ────────────────────────────────────
        for (int i = 0; i < 36; i++) opInv.setItem(i, botInv.getItem(i).copy());
        // Copies keep the operator and the bot from holding the same ItemStack objects before the
        // bot is killed.
        for (int i = 0; i < 4;  i++) op.setItemSlot(ARMOR[i], bot.getItemBySlot(ARMOR[i]).copy());
        op.setItemSlot(EquipmentSlot.OFFHAND,  bot.getItemBySlot(EquipmentSlot.OFFHAND).copy());
        opInv.setSelectedSlot(botInv.getSelectedSlot());
        // Do NOT touch health/food — the operator keeps their own body's stats

        // ── Kill bot, teleport operator to bot's position ──────────────────────
        Vec3  botPos   = bot.position();
        float botYaw   = bot.getYRot();
        float botPitch = bot.getXRot();
        // Position and rotation are read before the kill, because the bot entity may not be usable
        // after it is removed.
        BotRegistry.kill(botName);
        // The operator moves only after the inventory swap, so they arrive already holding the
        // bot's loadout.
        op.teleportTo(botWorld, botPos.x, botPos.y, botPos.z, Set.of(), botYaw, botPitch, false);

        op.sendSystemMessage(Component.literal(
                "§c[Möbius Automata] §7Now controlling §e" + botName +
                "§7. Run §f/bot " + botName + " takeControl false §7to exit."));
        return true;
    }

    // ── Stop ───────────────────────────────────────────────────────────────────

    /**
     * @param reason "bot_died" skips respawning the bot, "silent" suppresses the message
     */
    public static void stop(ServerPlayer op, String reason) {
        // Removing first makes a repeated stop a no-op and keeps stop from running twice on one
        // session.
        SavedState s = BY_OP.remove(op.getUUID());
        if (s == null) return;
        BY_BOT.remove(s.botName());

        BotController ctrl = BotRegistry.get(s.botName());
        if (ctrl != null) ctrl.isControlled = false;

        Inventory opInv = op.getInventory();
        ServerLevel opWorld = op.level();

        // 1. Respawn the bot at the operator's current position with the operator's current loadout
        //    (skipped if the bot died)
        if (!reason.equals("bot_died")) {
            // The bot reappears where the operator stands now, not where it was taken over.
            Vec3 spawnPos = op.position();
            float spawnYaw = op.getYRot(), spawnPitch = op.getXRot();
            // The new bot may not exist yet when spawn returns, so its loadout and name go into
            // the pending maps for tickAll to apply.
            BotRegistry.spawn(s.botName(), opWorld, spawnPos, spawnYaw, spawnPitch, s.ownerUuid());
            // Inventory transfer is deferred — the bot's getPlayer() may still be null.
            // tickAll applies it once the bot is ready.
            PENDING_INV.put(s.botName(), new PendingInvCopy(
                    copyInv(opInv), copyArmor(op), copyOffhand(op), opInv.getSelectedSlot()));
            PENDING_NAME.put(s.botName(), "§e" + op.getName().getString() + "§7's bot");
        }

        // 2. Restore operator inventory + armor + health
        for (int i = 0; i < 36; i++) opInv.setItem(i, s.opMainInv()[i].copy());
        for (int i = 0; i < 4;  i++) op.setItemSlot(ARMOR[i], s.opArmor()[i].copy());
        op.setItemSlot(EquipmentSlot.OFFHAND,  s.opOffhand().copy());
        opInv.setSelectedSlot(s.opSelectedSlot());
        op.setHealth(s.opHealth());
        op.getFoodData().setFoodLevel(s.opFood());
        op.getFoodData().setSaturation(s.opSaturation());

        // 3. Teleport operator back to original position
        op.teleportTo(s.opWorld(), s.opPos().x, s.opPos().y, s.opPos().z, Set.of(), s.opYaw(), s.opPitch(), false);

        // 4. Remove the ArmorStand immediately if it can be found,
        //    otherwise park it in a pending map so tickAll can retry.
        removeArmorStand(s.opWorld(), s.armorStandUuid(), BlockPos.containing(s.opPos()));

        // Any reason other than "silent" sends the message, including "bot_died".
        if (!reason.equals("silent"))
            op.sendSystemMessage(Component.literal("§c[Möbius Automata] §7Returned to your body."));
    }

    // ── Deferred helpers ───────────────────────────────────────────────────────

    private record PendingInvCopy(
            ItemStack[] main, ItemStack[] armor,
            ItemStack offhand, int selectedSlot) {}

    private static final Map<String, PendingInvCopy> PENDING_INV  = new HashMap<>();
    /** Maps botName → display name to apply once the bot finishes spawning. */
    private static final Map<String, String>         PENDING_NAME = new HashMap<>();

    /** Call once per server tick — retries pending ArmorStand removals and completes
     *  deferred work (inventory/name) once the bot is ready to receive them. */
    public static void tickAll(MinecraftServer server) {
        // ── Deferred ArmorStand removal ───────────────────────────────────────
        // Retried until the entity is found and discarded, or the timeout runs out.
        if (!PENDING_REMOVALS.isEmpty()) {
            PENDING_REMOVALS.entrySet().removeIf(entry -> {
                UUID uuid = entry.getKey();
                PendingArmorStandRemoval p = entry.getValue();
                // Load the anchor chunk so the entity can be found.
                if (p.chunkAnchor != null) {
                    // Block to chunk coordinates: shifting right by 4 divides by 16 and rounds
                    // toward negative infinity, so x = -1 gives chunk -1, not 0.
                    int cx = p.chunkAnchor.getX() >> 4, cz = p.chunkAnchor.getZ() >> 4;
                    // The stand is not found while its chunk is unloaded, so the chunk is loaded
                    // before each retry.
                    p.world.getChunk(cx, cz); // forces load
                }
                if (tryRemoveArmorStandNow(server, uuid)) return true;
                p.ticksLeft--;
                // ticksLeft counts down only while the stand stays missing; at 200 this gives up
                // after 200 failed polls, and the entry is dropped with the stand possibly still
                // in the world.
                return p.ticksLeft <= 0; // give up after timeout
            });
        }
        // Removals are handled first, so they still run when no inventory or name is pending.
        if (PENDING_INV.isEmpty() && PENDING_NAME.isEmpty()) return;

        // Apply inventory only when bot is fully spawned (getPlayer() != null)
        PENDING_INV.entrySet().removeIf(entry -> {
            BotController ctrl = BotRegistry.get(entry.getKey());
            // Returning false keeps the entry, so it is retried each tick until the bot's player
            // exists. An entry for a bot that never returns stays in the map.
            if (ctrl == null || ctrl.getPlayer() == null) return false;
            EntityPlayerMPFake bot = ctrl.getPlayer();
            Inventory botInv = bot.getInventory();
            PendingInvCopy p = entry.getValue();
            // The arrays were copied when queued; copying again means the bot never shares stacks
            // with the pending entry.
            for (int i = 0; i < 36; i++) botInv.setItem(i, p.main()[i].copy());
            for (int i = 0; i < 4;  i++) bot.setItemSlot(ARMOR[i], p.armor()[i].copy());
            bot.setItemSlot(EquipmentSlot.OFFHAND, p.offhand().copy());
            botInv.setSelectedSlot(p.selectedSlot());
            return true;
        });

        // Apply name only when bot is fully spawned
        PENDING_NAME.entrySet().removeIf(entry -> {
            BotController ctrl = BotRegistry.get(entry.getKey());
            if (ctrl == null || ctrl.getPlayer() == null) return false;
            ctrl.getPlayer().setCustomName(Component.literal(entry.getValue()));
            ctrl.getPlayer().setCustomNameVisible(true);
            return true;
        });
    }

    /**
     * Runs when the bot goes away during a session. The session is always cleared, but the
     * operator is restored only if they are online; otherwise the saved state is dropped.
     */
    public static void onBotRemoved(String botName, MinecraftServer server) {
        UUID opUuid = BY_BOT.remove(botName);
        if (opUuid == null) return;
        SavedState s = BY_OP.remove(opUuid);
        if (s == null) return;

        BotController ctrl = BotRegistry.get(botName);
        if (ctrl != null) ctrl.isControlled = false;

        ServerPlayer op = server.getPlayerList().getPlayer(opUuid);
        // An offline operator gets nothing back: the saved inventory and position are lost with
        // the removed entry.
        if (op == null) return;

        Inventory opInv = op.getInventory();

        // 1. Defer bot inventory/name until the bot is back
        PENDING_INV.put(s.botName(), new PendingInvCopy(
                copyInv(opInv), copyArmor(op), copyOffhand(op), opInv.getSelectedSlot()));
        PENDING_NAME.put(s.botName(), "§e" + op.getName().getString() + "§7's bot");

        // 2. Restore operator inventory + armor + health + XP
        for (int i = 0; i < 36; i++) opInv.setItem(i, s.opMainInv()[i].copy());
        for (int i = 0; i < 4;  i++) op.setItemSlot(ARMOR[i], s.opArmor()[i].copy());
        op.setItemSlot(EquipmentSlot.OFFHAND, s.opOffhand().copy());
        opInv.setSelectedSlot(s.opSelectedSlot());
        op.setHealth(s.opHealth());
        op.getFoodData().setFoodLevel(s.opFood());
        op.getFoodData().setSaturation(s.opSaturation());
        // This path also restores experience, which stop and the death handler leave as gained
        // while in control.
        op.experienceLevel     = s.opXpLevel();
        op.experienceProgress  = s.opXpProgress();
        op.totalExperience     = s.opTotalXp();

        // 3. Teleport operator back to original position
        op.teleportTo(s.opWorld(), s.opPos().x, s.opPos().y, s.opPos().z, Set.of(), s.opYaw(), s.opPitch(), false);

        // 4. Remove the ArmorStand immediately if found, else park for tick poll
        removeArmorStand(s.opWorld(), s.armorStandUuid(), BlockPos.containing(s.opPos()));

        op.sendSystemMessage(Component.literal("§c[Möbius Automata] §cBot died. Returned to your body."));
    }

    /**
     * Called before the operator dies.
     * Returns true to allow death if the player has no session; otherwise ends the
     * session, returns the operator to their body and returns false to cancel death.
     */
    public static boolean onOperatorWouldDie(ServerPlayer op) {
        // Returning true lets death go ahead; any active session is ended here instead, and the
        // operator is sent back to the body with saved health.
        if (!BY_OP.containsKey(op.getUUID())) return true; // not a session — allow death
        // The operator died while controlling the bot: tear down the session, then cancel.
        SavedState s = BY_OP.remove(op.getUUID());
        BY_BOT.remove(s.botName());
        BotController ctrl = BotRegistry.get(s.botName());
        if (ctrl != null) ctrl.isControlled = false;
        Inventory opInv = op.getInventory();
        // The loadout is queued before the operator's slots are overwritten with the saved copies;
        // swapping these steps would hand the bot the operator's own items.
        PENDING_INV.put(s.botName(), new PendingInvCopy(
                copyInv(opInv), copyArmor(op), copyOffhand(op), opInv.getSelectedSlot()));
        PENDING_NAME.put(s.botName(), "§e" + op.getName().getString() + "§7's bot");
        for (int i = 0; i < 36; i++) opInv.setItem(i, s.opMainInv()[i].copy());
        for (int i = 0; i < 4;  i++) op.setItemSlot(ARMOR[i], s.opArmor()[i].copy());
        op.setItemSlot(EquipmentSlot.OFFHAND, s.opOffhand().copy());
        opInv.setSelectedSlot(s.opSelectedSlot());
        op.setHealth(s.opHealth());
        op.getFoodData().setFoodLevel(s.opFood());
        op.getFoodData().setSaturation(s.opSaturation());
        op.teleportTo(s.opWorld(), s.opPos().x, s.opPos().y, s.opPos().z, Set.of(), s.opYaw(), s.opPitch(), false);
        removeArmorStand(s.opWorld(), s.armorStandUuid(), BlockPos.containing(s.opPos()));
        op.sendSystemMessage(Component.literal("§c[Möbius Automata] §cYou died as the bot. Returned to your body."));
        return false; // cancel death
    }

    // ── ArmorStand removal helpers ────────────────────────────────────────────

    /** Entities that couldn't be removed immediately because they weren't found. */
    private static final Map<UUID, PendingArmorStandRemoval> PENDING_REMOVALS = new HashMap<>();

    private static final class PendingArmorStandRemoval {
        final ServerLevel world;
        final BlockPos chunkAnchor;   // position near the chunk to force-load
        int ticksLeft;
        PendingArmorStandRemoval(ServerLevel w, BlockPos a) {
            // 200 ticks is 10 s at 20 ticks per second.
            world = w; chunkAnchor = a; ticksLeft = 200; // 10 s timeout at 20 tps
        }
    }

    /** Tries to find and discard the entity. Returns true if found. */
    private static boolean tryRemoveArmorStandNow(MinecraftServer server,
                                                  UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity e =
                    level.getEntity(uuid);
            // Any entity with this UUID in any level is discarded, so the search does not depend
            // on the stand staying in its original level.
            if (e != null) { e.discard(); return true; }
        }
        return false;
    }

    /**
     * Variant without an anchor: the pending entry has no chunk to load, so retries succeed only
     * if something else loads the chunk.
     */
    private static void removeArmorStand(ServerLevel world, UUID uuid) {
        if (tryRemoveArmorStandNow(world.getServer(), uuid)) return;
        PENDING_REMOVALS.put(uuid, new PendingArmorStandRemoval(world, null));
    }

    private static void removeArmorStand(ServerLevel world, UUID uuid,
                                         BlockPos anchor) {
        if (tryRemoveArmorStandNow(world.getServer(), uuid)) return;
        // Not found — force-load the anchor chunk and retry immediately
        if (anchor != null) {
            int cx = anchor.getX() >> 4, cz = anchor.getZ() >> 4;
            // A direct retry after loading often avoids queueing at all.
            world.getChunk(cx, cz); // synchronously forces load
            if (tryRemoveArmorStandNow(world.getServer(), uuid)) return;
        }
        // A second call with the same UUID replaces the entry and resets the countdown to 200.
        PENDING_REMOVALS.put(uuid, new PendingArmorStandRemoval(world, anchor));
    }

    // ── Snapshot helpers ────────────────────────────────────────────────────

    private static ItemStack[] copyInv(Inventory inv) {
        ItemStack[] result = new ItemStack[36];
        for (int i = 0; i < 36; i++) result[i] = inv.getItem(i).copy();
        return result;
    }

    private static ItemStack[] copyArmor(ServerPlayer player) {
        ItemStack[] result =
                new ItemStack[4];
        for (int i = 0; i < 4; i++) result[i] = player.getItemBySlot(ARMOR[i]).copy();
        return result;
    }

    private static ItemStack copyOffhand(ServerPlayer player) {
        return player.getItemBySlot(EquipmentSlot.OFFHAND).copy();
    }

    // ── Query helpers ──────────────────────────────────────────────────────────

    /** True if this operator is currently taking control of any bot. */
    public static boolean isControlling(UUID opUuid) {
        // Queries read only BY_OP or BY_BOT; they agree while the two maps are kept in step.
        return BY_OP.containsKey(opUuid);
    }

    /** Returns the bot name being controlled by this operator, or null. */
    public static String getBotName(UUID opUuid) {
        SavedState s = BY_OP.get(opUuid);
        return s != null ? s.botName() : null;
    }

    /** True if this bot is currently being controlled by an operator. */
    public static boolean isBotControlled(String botName) {
        return BY_BOT.containsKey(botName);
    }
}
