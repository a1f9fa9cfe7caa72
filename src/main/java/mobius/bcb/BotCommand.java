/*
 * Registers the server's /bot command tree, plus /botgroups and two standalone portal
 * declarations, all inside one command-registration callback. Most executors follow the same path:
 * read arguments from the context, resolve the bot through requireBot (a registry lookup plus the
 * spawner-ownership check), then hand the work to the bot's controller, the group or portal
 * registries, the workflow store or Carpet's action pack. Executors return 1 after success and 0
 * after sending a failure message. Four dispatcher.register calls target the "bot" literal, and
 * Brigadier merges same-named nodes, so every subcommand ends up under one root.
 */
package mobius.bcb;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobius.bcb.control.TakeControlSession;
import mobius.bcb.process.DimensionalGotoProcess;
import mobius.bcb.workflow.Workflow;
import mobius.bcb.workflow.WorkflowRecorder;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Has no fields. Bot state lives in BotRegistry, GroupRegistry, PortalRegistry and the controllers
 * they hand out, and every command body here reads or changes that state through static calls.
 */
public class BotCommand {

    /**
     * Only subscribes to the registration event. The trees are built each time the event fires,
     * and the registryAccess it supplies is what lets the block argument of mine parse block
     * states.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {

            // /bot <name> spawn|kill|status|stop ...
            dispatcher.register(Commands.literal("bot")
                .then(Commands.argument("name", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Suggests each name key in the bot registry's map. Group names are not
                        // suggested, even though the group commands further down reuse this same
                        // name argument.
                        BotRegistry.getAll().keySet().forEach(builder::suggest);
                        return builder.buildFuture();
                    })
                    .then(Commands.literal("spawn")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            var src = ctx.getSource();
                            // Names are capped at 16 characters, the player-name length limit. For
                            // example, a 17-character name is refused here, before any registry
                            // lookup or entity work happens.
                            if (name.length() > 16) {
                                src.sendFailure(Component.literal(
                                    "§cBot name '" + name + "' is too long (max 16 characters). This would crash the server."));
                                return 0;
                            }
                            // The checks run in a fixed order: length, existing bot, group clash,
                            // then an active Take Control session. Only a name that passes all
                            // four reaches BotRegistry.spawn.
                            if (BotRegistry.has(name)) {
                                src.sendFailure(Component.literal("Bot '" + name + "' already exists"));
                                return 0;
                            }
                            // Checks groups of every owner, not only the sender's, because group
                            // commands share the name slot with bots. makegroup makes the mirror
                            // check, refusing a group named like an existing bot.
                            if (GroupRegistry.isGroupAnywhere(name)) {
                                src.sendFailure(Component.literal("'" + name + "' is a group name - can't spawn a bot with it."));
                                return 0;
                            }
                            // don't spawn if someone's actively controlling this bot via Take Control
                            if (TakeControlSession.isBotControlled(name)) {
                                src.sendFailure(Component.literal("Bot '" + name + "' is currently being controlled — cannot respawn"));
                                return 0;
                            }
                            ServerLevel world = src.getLevel();
                            Vec3 pos = src.getPosition();
                            float yaw = src.getRotation().y;
                            float pitch = src.getRotation().x;
                            // Console and command-block sources have no player, so ownerUuid is
                            // left null. requireBot treats a null owner as a bot that any sender
                            // may control.
                            UUID ownerUuid = ctx.getSource().getPlayer() != null
                                    ? ctx.getSource().getPlayer().getUUID() : null;
                            BotRegistry.spawn(name, world, pos, yaw, pitch, ownerUuid);
                            // The reply says "Spawning" rather than confirming success. Until the
                            // registry holds a controller for this name, requireBot answers that
                            // the bot is still spawning.
                            src.sendSuccess(() -> Component.literal("Spawning bot '" + name + "'..."), false);
                            return 1;
                        })
                    )
                    .then(Commands.literal("kill")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            if (!BotRegistry.has(name)) {
                                ctx.getSource().sendFailure(Component.literal("No bot '" + name + "'"));
                                return 0;
                            }
                            // The ownership check runs only when a controller exists. A name that
                            // is registered but still spawning has no controller yet, so it is
                            // killed without an owner check.
                            if (BotRegistry.get(name) != null && requireBot(ctx.getSource(), name) == null) return 0;
                            BotRegistry.kill(name);
                            ctx.getSource().sendSuccess(() -> Component.literal("Killed bot '" + name + "'"), false);
                            return 1;
                        })
                    )

                    // /bot <name> goto <x y z> [nether | end | overworld]
                    .then(Commands.literal("goto")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                // BlockPosArgument resolves relative and local coordinates against
                                // the command sender, so "~ ~ ~" means the sender's block, not the
                                // bot's.
                                BlockPos goal = BlockPosArgument.getBlockPos(ctx, "pos");
                                bot.goto_(goal, 0);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Bot '" + name + "' → " + goal.toShortString()), false);
                                return 1;
                            })
                            // travel to the coords in the given dimension
                            .then(Commands.literal("nether")
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    BlockPos goal = BlockPosArgument.getBlockPos(ctx, "pos");
                                    // The three dimension branches differ only in the
                                    // TargetDimension constant and the reply text. A change to one
                                    // of them usually has to be repeated in the other two.
                                    bot.startDimGoto(goal, DimensionalGotoProcess.TargetDimension.NETHER);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Bot going to nether: " + goal.toShortString()), false);
                                    return 1;
                                })
                            )
                            .then(Commands.literal("end")
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    BlockPos goal = BlockPosArgument.getBlockPos(ctx, "pos");
                                    bot.startDimGoto(goal, DimensionalGotoProcess.TargetDimension.END);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Bot going to end: " + goal.toShortString()), false);
                                    return 1;
                                })
                            )
                            .then(Commands.literal("overworld")
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    BlockPos goal = BlockPosArgument.getBlockPos(ctx, "pos");
                                    bot.startDimGoto(goal, DimensionalGotoProcess.TargetDimension.OVERWORLD);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Bot going to overworld: " + goal.toShortString()), false);
                                    return 1;
                                })
                            )
                        )
                    )

                    // /bot <name> declareNetherPortal <x y z>
                    .then(Commands.literal("declareNetherPortal")
                        .then(Commands.argument("dpos", BlockPosArgument.blockPos())
                            .executes(ctx -> {
                                // The bot name typed before declareNetherPortal is never read, and
                                // no bot check runs. The portal is registered globally, like the
                                // standalone command, but the reply is not broadcast to admins.
                                BlockPos portalPos = BlockPosArgument.getBlockPos(ctx, "dpos");
                                PortalRegistry.registerNetherPortal(portalPos);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Nether portal declared at " + portalPos.toShortString()), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> declareEndPortal <x y z>
                    .then(Commands.literal("declareEndPortal")
                        .then(Commands.argument("dpos2", BlockPosArgument.blockPos())
                            .executes(ctx -> {
                                // Same as the nether branch: the name slot is ignored and the End
                                // portal is registered globally without an ownership check.
                                BlockPos portalPos = BlockPosArgument.getBlockPos(ctx, "dpos2");
                                PortalRegistry.registerEndPortal(portalPos);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                    "End portal declared at " + portalPos.toShortString()), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> mine <block> [count] | area <x1 y1 z1 x2 y2 z2>
                    .then(Commands.literal("mine")
                        .then(Commands.literal("area")
                            .then(Commands.argument("x1", IntegerArgumentType.integer())
                                .suggests((ctx, builder) -> {
                                    // Each corner suggestion offers the sender's own coordinate,
                                    // truncated toward zero by the int cast; for example x = -12.7
                                    // is offered as -12. The try/catch keeps a failed lookup from
                                    // breaking tab completion.
                                    try { builder.suggest(String.valueOf((int) ctx.getSource().getPosition().x)); } catch (Exception ignored) {}
                                    return builder.buildFuture();
                                })
                            .then(Commands.argument("y1", IntegerArgumentType.integer())
                                .suggests((ctx, builder) -> {
                                    try { builder.suggest(String.valueOf((int) ctx.getSource().getPosition().y)); } catch (Exception ignored) {}
                                    return builder.buildFuture();
                                })
                            .then(Commands.argument("z1", IntegerArgumentType.integer())
                                .suggests((ctx, builder) -> {
                                    try { builder.suggest(String.valueOf((int) ctx.getSource().getPosition().z)); } catch (Exception ignored) {}
                                    return builder.buildFuture();
                                })
                            .then(Commands.argument("x2", IntegerArgumentType.integer())
                                .suggests((ctx, builder) -> {
                                    try { builder.suggest(String.valueOf((int) ctx.getSource().getPosition().x)); } catch (Exception ignored) {}
                                    return builder.buildFuture();
                                })
                            .then(Commands.argument("y2", IntegerArgumentType.integer())
                                .suggests((ctx, builder) -> {
                                    try { builder.suggest(String.valueOf((int) ctx.getSource().getPosition().y)); } catch (Exception ignored) {}
                                    return builder.buildFuture();
                                })
                            .then(Commands.argument("z2", IntegerArgumentType.integer())
                                .suggests((ctx, builder) -> {
                                    try { builder.suggest(String.valueOf((int) ctx.getSource().getPosition().z)); } catch (Exception ignored) {}
                                    return builder.buildFuture();
                                })
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                int x1 = IntegerArgumentType.getInteger(ctx, "x1");
                                int y1 = IntegerArgumentType.getInteger(ctx, "y1");
                                int z1 = IntegerArgumentType.getInteger(ctx, "z1");
                                int x2 = IntegerArgumentType.getInteger(ctx, "x2");
                                int y2 = IntegerArgumentType.getInteger(ctx, "y2");
                                int z2 = IntegerArgumentType.getInteger(ctx, "z2");
                                // The corners go to startAreaMine exactly as typed, in whatever
                                // order. No min/max sorting is done here, so the first corner may
                                // lie above or east of the second.
                                BlockPos c1 = new BlockPos(x1, y1, z1);
                                BlockPos c2 = new BlockPos(x2, y2, z2);
                                bot.startAreaMine(c1, c2);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Mining area " + c1.toShortString() + " to " + c2.toShortString()), false);
                                return 1;
                            })
                        )))))))
                        .then(Commands.argument("block", BlockStateArgument.block(registryAccess))
                            .executes(ctx -> {
                                // Only the Block is kept. Any properties typed in the block-state
                                // argument are dropped, so stone_slab[type=top] mines any stone
                                // slab.
                                BlockState state = BlockStateArgument.getBlock(ctx, "block").getState();
                                Block block = state.getBlock();
                                // With no count given, Integer.MAX_VALUE stands for no limit, and
                                // startMine prints it as ∞.
                                return startMine(ctx.getSource(), StringArgumentType.getString(ctx, "name"), block, Integer.MAX_VALUE);
                            })
                            .then(Commands.argument("count", IntegerArgumentType.integer(1, 9999))
                                .executes(ctx -> {
                                    BlockState state = BlockStateArgument.getBlock(ctx, "block").getState();
                                    Block block = state.getBlock();
                                    return startMine(ctx.getSource(), StringArgumentType.getString(ctx, "name"), block,
                                        IntegerArgumentType.getInteger(ctx, "count"));
                                })
                            )
                        )
                    )

                    // /bot <name> allowbow <true/false>
                    // refused while allowmace, allowspear or allowelytra is on
                    .then(Commands.literal("allowbow")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                // Enabling the bow is refused while any of mace, spear or elytra
                                // is on. Turning the bow off always passes, and the mace, spear
                                // and elytra toggles below do not check the bow setting.
                                if (enabled && (bot.getSettings().allowMace || bot.getSettings().allowSpear || bot.getSettings().allowElytra)) {
                                    ctx.getSource().sendFailure(Component.literal(
                                        "allowbow requires allowmace, allowspear, allowelytra to be OFF"));
                                    return 0;
                                }
                                bot.setAllowBow(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal("Bow: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> allowmace <true/false>
                    .then(Commands.literal("allowmace")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                // Forwarded to the controller with no cross-check against the bow
                                // or the other combat toggles.
                                bot.setAllowMace(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal("Mace smash: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> allowspear <true/false>
                    .then(Commands.literal("allowspear")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                bot.setAllowSpear(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal("Spear charge: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> allowelytra <true/false>
                    .then(Commands.literal("allowelytra")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                bot.setAllowElytra(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal("Elytra: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> hunt player <name>  — hunt by player username
                    // /bot <name> hunt <entitytype>   — hunt by entity registry name (no "minecraft:" prefix)
                    .then(Commands.literal("hunt")
                        .then(Commands.literal("player")
                            .then(Commands.argument("player_name", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggests the names of players online now. The executor still
                                    // accepts any single word and does not check that the player
                                    // exists or is online.
                                    ctx.getSource().getServer().getPlayerList().getPlayers()
                                        .forEach(p -> builder.suggest(p.getName().getString()));
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    String target = StringArgumentType.getString(ctx, "player_name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    // The boolean tells hunt how to read the target: true for a
                                    // player name, false for an entity-type path, as in the branch
                                    // below.
                                    bot.hunt(target, true);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Bot '" + name + "' hunting player '" + target + "'"), false);
                                    return 1;
                                })
                            )
                        )
                        .then(Commands.argument("entity_type", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                // Offers the path of each registered entity type with the
                                // namespace dropped, so minecraft:zombie is suggested as zombie.
                                BuiltInRegistries.ENTITY_TYPE.registryKeySet()
                                    .forEach(key -> builder.suggest(key.identifier().getPath()));
                                return builder.buildFuture();
                            })
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                String entityType = StringArgumentType.getString(ctx, "entity_type");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                // The typed word is looked up in the default "minecraft"
                                // namespace, so "zombie" becomes minecraft:zombie. A null lookup
                                // rejects the command before the bot's task changes.
                                if (BuiltInRegistries.ENTITY_TYPE.getValue(
                                    Identifier.withDefaultNamespace(entityType)) == null) {
                                    ctx.getSource().sendFailure(Component.literal(
                                        "Unknown entity type '" + entityType + "'"));
                                    return 0;
                                }
                                bot.hunt(entityType, false);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Bot '" + name + "' hunting '" + entityType + "'"), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> bodyguard start <player>  — guard the given player
                    // /bot <name> bodyguard stop             — stop guarding
                    .then(Commands.literal("bodyguard")
                        .then(Commands.literal("stop")
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                // The protectee is read before cancel() so the reply can still
                                // name who was being guarded. A null value means bodyguard mode is
                                // not active, and the bot's current task is left untouched.
                                String prev = bot.getBodyguardProtectee();
                                if (prev == null) {
                                    ctx.getSource().sendFailure(Component.literal(
                                        "Bot '" + name + "' is not in bodyguard mode."));
                                    return 0;
                                }
                                bot.cancel();
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Bot '" + name + "' stopped guarding '" + prev + "'"), false);
                                return 1;
                            })
                        )
                        .then(Commands.literal("start")
                            .then(Commands.argument("protectee", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    ctx.getSource().getServer().getPlayerList().getPlayers()
                                        .forEach(p -> builder.suggest(p.getName().getString()));
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    String protectee = StringArgumentType.getString(ctx, "protectee");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    // The protectee name is passed as typed. Suggestions list
                                    // online players, but nothing here checks the name against
                                    // them.
                                    bot.startBodyguard(protectee);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Bot '" + name + "' now guarding '" + protectee + "'"), false);
                                    return 1;
                                })
                            )
                        )
                    )

                    // /bot <name> openInv — opens a chest mirror of the bot's inventory;
                    // changes are written back to the bot when the menu closes
                    .then(Commands.literal("openInv")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            ServerPlayer viewer = ctx.getSource().getPlayer();
                            // A player viewer is required because the menu opens on that player.
                            // The bot has already passed requireBot, so only its spawner may open
                            // it, or anyone if the bot was spawned from the console.
                            if (viewer == null) { ctx.getSource().sendFailure(Component.literal("Must be run by a player.")); return 0; }
                            try {
                                EntityPlayerMPFake fake = bot.getPlayer();
                                Inventory botInv = fake.getInventory();

                                // The client mod is detected by whether the viewer's connection
                                // accepts the schematic request payload. That answer picks between
                                // the 54-slot mirror and the 45-slot fallback.
                                boolean hasClientMod = ServerPlayNetworking
                                        .canSend(viewer, SchematicPackets.RequestPayload.ID);

                                if (hasClientMod) {
                                    // ── Client mod: 6-row mirror ────────
                                    // slots 0-3: armour (head, chest, legs, feet), 4: offhand,
                                    // 5-31: main inventory, 32-40: hotbar
                                    SimpleContainer mirror =
                                            new SimpleContainer(54) {
                                        // Indexed by mirror slot: mirror slots 0 to 3 hold head,
                                        // chest, legs and feet in that order.
                                        private static final EquipmentSlot[] BOT_ARMOR_SLOTS = {
                                            EquipmentSlot.HEAD,
                                            EquipmentSlot.CHEST,
                                            EquipmentSlot.LEGS,
                                            EquipmentSlot.FEET,
                                        };
                                        // Slots 0 to 3 take only equipment whose EQUIPPABLE slot
                                        // matches. For example, a helmet offered to slot 1 carries
                                        // HEAD, not CHEST, so it is refused. Every other slot
                                        // accepts any stack.
                                        @Override public boolean canPlaceItem(int s, ItemStack st) {
                                            if (s >= 0 && s <= 3) {
                                                var eq = st.get(DataComponents.EQUIPPABLE);
                                                return eq != null && eq.slot() == BOT_ARMOR_SLOTS[s];
                                            }
                                            return true;
                                        }
                                        // Runs when the viewer closes the menu and copies each
                                        // mapped mirror slot over the bot's inventory. Anything
                                        // that changed in the bot's own inventory while the menu
                                        // was open is overwritten. Mirror slots 41 to 53 map to no
                                        // bot slot.
                                        @Override public void stopOpen(ContainerUser p) {
                                            // sync armour + offhand back to bot
                                            botInv.setItem(39, getItem(0).copy());
                                            botInv.setItem(38, getItem(1).copy());
                                            botInv.setItem(37, getItem(2).copy());
                                            botInv.setItem(36, getItem(3).copy());
                                            botInv.setItem(40, getItem(4).copy());
                                            // sync main inventory (slots 5-31 → bot main inv)
                                            for (int i = 0; i < 27; i++) {
                                                // Mirror 5 to 31 map to main-inventory indices 9 to
                                                // 35; for example, mirror 5 goes to 9 and mirror 31
                                                // goes to 35.
                                                botInv.setItem(9 + i, getItem(5 + i).copy());
                                            }
                                            // sync hotbar (slots 32-40 → bot hotbar)
                                            for (int i = 0; i < 9; i++) {
                                                // Mirror 32 to 40 map to hotbar indices 0 to 8.
                                                botInv.setItem(i, getItem(32 + i).copy());
                                            }
                                        }
                                    };
                                    // setup armour mapping for bot
                                    mirror.setItem(0, botInv.getItem(39).copy()); // head
                                    mirror.setItem(1, botInv.getItem(38).copy()); // chest
                                    mirror.setItem(2, botInv.getItem(37).copy()); // legs
                                    mirror.setItem(3, botInv.getItem(36).copy()); // feet
                                    mirror.setItem(4, botInv.getItem(40).copy()); // offhand
                                    
                                    // setup bot main inv
                                    for (int i = 0; i < 27; i++) {
                                        // The same mapping as stopOpen, run in reverse: bot 9+i
                                        // fills mirror 5+i. Copies keep the mirror's stacks
                                        // separate from the bot's, so menu edits reach the bot
                                        // only when stopOpen writes them back.
                                        mirror.setItem(5 + i, botInv.getItem(9 + i).copy());
                                    }
                                    // setup bot hotbar
                                    for (int i = 0; i < 9; i++) {
                                        // Bot hotbar index i fills mirror 32+i, so hotbar slot 0
                                        // appears at mirror 32.
                                        mirror.setItem(32 + i, botInv.getItem(i).copy());
                                    }
                                    
                                    // tell the client mod which bot the screen belongs to
                                    int botEntityId = fake.getId();
                                    // On an integrated server the client shares the process, so
                                    // the bot's entity id and the -2 value are written straight
                                    // into the client-side static state. On a dedicated server the
                                    // same values go out in a packet. Both happen before openMenu.
                                    boolean isDedicated = viewer.level().getServer().isDedicatedServer();
                                    if (!isDedicated) {
                                        ScreenPackets.ClientState.pendingBotEntityId = botEntityId;
                                        ScreenPackets.ClientState.pendingSyncId = -2;
                                    } else {
                                        ScreenPackets.send(viewer, botEntityId, -2, 0);
                                    }
                                    
                                    // The menu is built per open, with the viewer's sync id.
                                    // GENERIC_9x6 with 6 rows matches the 54-slot mirror.
                                    viewer.openMenu(new SimpleMenuProvider(
                                        (syncId, inv, player) -> {
                                            return new ChestMenu(
                                                    MenuType.GENERIC_9x6, syncId, inv, mirror, 6) {
                                                {
                                                    // only matching equipment may go into the four armour slots
                                                    var armorSlots = new EquipmentSlot[] {
                                                        EquipmentSlot.HEAD,
                                                        EquipmentSlot.CHEST,
                                                        EquipmentSlot.LEGS,
                                                        EquipmentSlot.FEET
                                                    };
                                                    // The menu's first four slots are the mirror's slots
                                                    // 0 to 3. Each is replaced by a Slot at the same
                                                    // screen position whose mayPlace demands matching
                                                    // equipment, so the menu filters clicks as well as
                                                    // the container's canPlaceItem.
                                                    for (int i = 0; i < 4; i++) {
                                                        final var eSlot = armorSlots[i];
                                                        final int invIdx = i;
                                                        Slot old = this.slots.get(i);
                                                        this.slots.set(i, new Slot(mirror, invIdx, old.x, old.y) {
                                                            @Override public boolean mayPlace(ItemStack s) {
                                                                var eq = s.get(DataComponents.EQUIPPABLE);
                                                                return eq != null && eq.slot() == eSlot;
                                                            }
                                                        });
                                                    }
                                                }
                                            };
                                        },
                                        Component.literal("§8" + name + "'s Inventory")
                                    ));
                                } else {
                                    // ── No client mod: 5-row fallback, slots 40-43 unused ───────
                                    SimpleContainer fallbackMirror =
                                            new SimpleContainer(45);
                                    // Fallback layout in five rows of nine: 0 to 26 hold main
                                    // inventory (bot 9 to 35), 27 to 35 the hotbar, 36 to 39
                                    // armour in the bot's own feet-to-head order, 40 to 43 stay
                                    // empty, and 44 holds the offhand.
                                    for (int i = 0; i < 27; i++) fallbackMirror.setItem(i, botInv.getItem(9 + i).copy());
                                    for (int i = 0; i < 9;  i++) fallbackMirror.setItem(27 + i, botInv.getItem(i).copy());
                                    fallbackMirror.setItem(36, botInv.getItem(36).copy()); // feet
                                    fallbackMirror.setItem(37, botInv.getItem(37).copy()); // legs
                                    fallbackMirror.setItem(38, botInv.getItem(38).copy()); // chest
                                    fallbackMirror.setItem(39, botInv.getItem(39).copy()); // head
                                    fallbackMirror.setItem(44, botInv.getItem(40).copy()); // offhand

                                    // Indexed by container slot minus 36, matching the fallback's
                                    // feet-to-head order; for example, slot 38 looks up
                                    // armorSlots[2], which is CHEST.
                                    var armorSlots = new EquipmentSlot[] {
                                            EquipmentSlot.FEET,
                                            EquipmentSlot.LEGS,
                                            EquipmentSlot.CHEST,
                                            EquipmentSlot.HEAD
                                    };

                                    viewer.openMenu(new SimpleMenuProvider(
                                        (syncId, inv, player) ->
                                            new ChestMenu(
                                                    MenuType.GENERIC_9x5, syncId, inv, fallbackMirror, 5) {
                                                // Decides only which slots a double-click gathers
                                                // matching stacks from. Armour slots give up only
                                                // fitting equipment, and the spare slots 40 to 43
                                                // are always skipped.
                                                @Override public boolean canTakeItemForPickAll(ItemStack stack,
                                                                                                Slot slot) {
                                                    int si = slot.getContainerSlot();
                                                    if (si >= 36 && si <= 39) {
                                                        var eq = stack.get(DataComponents.EQUIPPABLE);
                                                        return eq != null && eq.slot() == armorSlots[si - 36];
                                                    }
                                                    if (si >= 40 && si <= 43) return false;
                                                    return super.canTakeItemForPickAll(stack, slot);
                                                }
                                                // Writes back after super.removed. The stacks are
                                                // handed over without copying, so the bot's
                                                // inventory takes the mirror's ItemStack objects.
                                                // Slots 40 to 43 have no target.
                                                @Override public void removed(Player p) {
                                                    super.removed(p);
                                                    for (int i = 0; i < 27; i++) botInv.setItem(9 + i, fallbackMirror.getItem(i));
                                                    for (int i = 0; i < 9;  i++) botInv.setItem(i, fallbackMirror.getItem(27 + i));
                                                    botInv.setItem(36, fallbackMirror.getItem(36));
                                                    botInv.setItem(37, fallbackMirror.getItem(37));
                                                    botInv.setItem(38, fallbackMirror.getItem(38));
                                                    botInv.setItem(39, fallbackMirror.getItem(39));
                                                    botInv.setItem(40, fallbackMirror.getItem(44));
                                                }
                                            },
                                        Component.literal("§8" + name + " §7| row5: boots legs chest head .... offhand | get BCB mod for full UI")
                                    ));
                                }
                                // Returns once the menu is opened. Changes reach the bot later,
                                // when the menu is closed.
                                return 1;
                            } catch (Exception e) {
                                // Any exception while building or opening either menu is logged
                                // with its stack trace and reported to the sender, and the command
                                // returns 0 instead of throwing.
                                BaritoneCarpetBotMod.LOGGER.error("[Möbius Automata] openInv failed", e);
                                ctx.getSource().sendFailure(Component.literal("openInv error: " + e.getMessage()));
                                return 0;
                            }
                        })
                    )

                    // /bot <name> dropall — bot drops all its items
                    .then(Commands.literal("dropall")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            EntityPlayerMPFake fake = bot.getPlayer();
                            // Acts on the fake player entity directly; the controller's current
                            // task is not cancelled.
                            BotUtils.dropAll(fake);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "Bot '" + name + "' dropped all items"), false);
                            return 1;
                        })
                    )

                    // /bot <name> stop
                    .then(Commands.literal("stop")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            // Stop clears three layers: the controller's task via cancel, the
                            // operator actions remembered by doAction via clearOperatorActions,
                            // and Carpet's live actions via stopAll. Without the last step, for
                            // example, a continuous attack started with the attack command would
                            // keep running.
                            bot.cancel();
                            // also release any operator-set actions
                            bot.clearOperatorActions();
                            EntityPlayerMPFake fake = bot.getPlayer();
                            // The cast works because Carpet mixes ServerPlayerInterface into
                            // server players, and that interface exposes the action pack.
                            if (fake != null) ((ServerPlayerInterface) fake).getActionPack().stopAll();
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "§c[Möbius Automata] §7Bot '" + name + "' stopped."), false);
                            return 1;
                        })
                    )

                    // /bot <name> status
                    .then(Commands.literal("status")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            // Prints the controller's state in its string form and the bot's block
                            // position as "x, y, z".
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "Bot '" + name + "' | state=" + bot.getState() +
                                " | pos=" + bot.getPlayer().blockPosition().toShortString()), false);
                            return 1;
                        })
                    )

                    // /bot <name> build           ← prints schematic list to chat
                    // /bot <name> build <file> <x> <y> <z>
                    // /bot <name> build stop
                    .then(Commands.literal("build")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            var src = ctx.getSource();

                            // list .litematic files in the server's schematics folder
                            Path schematicDir = ctx.getSource().getServer()
                                    .getServerDirectory().resolve("schematics");
                            if (!Files.isDirectory(schematicDir)) {
                                src.sendFailure(Component.literal("Schematics folder not found: "
                                        + schematicDir + ". Create it and add .litematic files, or install Litematica to auto-create it."));
                                return 0;
                            }
                            List<String> files = new ArrayList<>();
                            // The glob keeps only names ending in .litematic, and
                            // try-with-resources closes the directory stream even if iteration
                            // fails.
                            try (var stream = Files.newDirectoryStream(schematicDir, "*.litematic")) {
                                for (Path p : stream) files.add(p.getFileName().toString());
                            } catch (IOException e) {
                                src.sendFailure(Component.literal("Error reading schematics: " + e.getMessage()));
                                return 0;
                            }
                            if (files.isEmpty()) {
                                src.sendFailure(Component.literal("No .litematic files in " + schematicDir));
                                return 0;
                            }
                            // Natural String order is case-sensitive, so "Tower.litematic" sorts
                            // before "barn.litematic".
                            files.sort(String::compareTo);
                            src.sendSuccess(() -> Component.literal("Schematics (" + files.size() + "):"), false);
                            for (String f : files)
                                src.sendSuccess(() -> Component.literal("  " + f), false);
                            src.sendSuccess(() -> Component.literal("Usage: /bot " + name + " build < file> <x> <y> <z>"), false);
                            return 1;
                        })

                    // /bot <name> build <file> <x> <y> <z>
                    .then(Commands.argument("schematic", StringArgumentType.string())
                        .suggests((ctx, builder) -> {
                            // Suggestions come from the file list this player's client last sent.
                            // A fresh list is requested only after suggesting, so these reflect
                            // the cache as it stood.
                            ServerPlayer p = ctx.getSource().getPlayer();
                            if (p != null) {
                                SchematicPackets.getCachedFiles(p).forEach(f -> {
                                    // Strips the 10-character ".litematic" suffix, so
                                    // "house.litematic" is offered as "house". The executor adds
                                    // the suffix back.
                                    String noExt = f.endsWith(".litematic") ? f.substring(0, f.length() - 10) : f;
                                    builder.suggest(noExt);
                                });
                                SchematicPackets.requestFileList(p);
                            }
                            return builder.buildFuture();
                        })
                        .then(Commands.argument("bx", IntegerArgumentType.integer())
                            .suggests((ctx, builder) -> {
                                // Suggests the sender's coordinate truncated toward zero, the same
                                // way as the area-mine corners.
                                try { int px = (int) ctx.getSource().getPosition().x; builder.suggest(String.valueOf(px)); } catch (Exception ignored) {}
                                return builder.buildFuture();
                            })
                        .then(Commands.argument("by", IntegerArgumentType.integer())
                            .suggests((ctx, builder) -> {
                                try { int py = (int) ctx.getSource().getPosition().y; builder.suggest(String.valueOf(py)); } catch (Exception ignored) {}
                                return builder.buildFuture();
                            })
                        .then(Commands.argument("bz", IntegerArgumentType.integer())
                            .suggests((ctx, builder) -> {
                                try { int pz = (int) ctx.getSource().getPosition().z; builder.suggest(String.valueOf(pz)); } catch (Exception ignored) {}
                                return builder.buildFuture();
                            })
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                var src = ctx.getSource();

                                String file = StringArgumentType.getString(ctx, "schematic");

                                int bx = IntegerArgumentType.getInteger(ctx, "bx");
                                int by = IntegerArgumentType.getInteger(ctx, "by");
                                int bz = IntegerArgumentType.getInteger(ctx, "bz");
                                BlockPos origin = new BlockPos(bx, by, bz);

                                // "house" becomes "house.litematic", and "house.litematic" is left
                                // unchanged.
                                String fname = file.endsWith(".litematic") ? file : file + ".litematic";
                                ServerPlayer cmdPlayer = ctx.getSource().getPlayer();
                                // The file is read from the sender's client, so console senders
                                // are refused. This check comes after bot resolution, so an
                                // unknown or foreign bot is reported first.
                                if (cmdPlayer == null) {
                                    src.sendFailure(Component.literal("Must be run by a player (not console)."));
                                    return 0;
                                }

                                // request the file content from the player's client
                                src.sendSuccess(() -> Component.literal("Requesting '" + fname + "' from your client..."), false);
                                // The callback runs later, when the client answers; by then the
                                // command has already returned 1. src is kept to report the
                                // result. An empty byte array is treated as file not found.
                                SchematicPackets.requestFromClient(cmdPlayer, fname, (fn, bytes) -> {
                                    if (bytes.length == 0) {
                                        src.sendFailure(Component.literal("File '" + fn + "' not found in your .minecraft/schematics/ folder."));
                                        return;
                                    }
                                    try {
                                        // fn is the file name carried by the reply. It is passed
                                        // to the reader along with the bytes.
                                        LitematicReader.Schematic schem = LitematicReader.loadBytes(bytes, fn);
                                        src.sendSuccess(() -> Component.literal(
                                            "§c[Möbius Automata] §7Loaded " + schem.blocks.size() +
                                            " blocks, origin=" + origin.toShortString() +
                                            " first=" + (schem.blocks.isEmpty() ? "none" : schem.blocks.get(0).pos().toShortString())), false);
                                        // initBuild comes first so that startBuild has the parsed
                                        // schematic and the origin to work from.
                                        bot.initBuild(schem, origin);
                                        // try starting immediately; a non-null result means no storage is set yet
                                        String buildErr = bot.startBuild();
                                        String msg = "Loaded '" + fn + "': " + schem.blocks.size()
                                                + " blocks at " + origin.toShortString();
                                        if (buildErr != null) {
                                            msg += ". Set storage first: /bot " + name + " buildstorage <x> <y> <z> <radius>";
                                        } else {
                                            msg += ". Building started.";
                                        }
                                        // msg is reassigned above, so it is not effectively final.
                                        // fm gives the lambda a final copy.
                                        String fm = msg;
                                        src.sendSuccess(() -> Component.literal(fm), false);
                                    } catch (Exception e) {
                                        // Any parse failure ends here and is shown to the sender
                                        // with the exception's message.
                                        src.sendFailure(Component.literal("Failed to parse schematic: " + e.getMessage()));
                                    }
                                });
                                return 1;
                            })
                        ))))

                    // /bot <name> build stop
                    .then(Commands.literal("stop")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            // Calls only stopBuild. Other tasks and actions on the bot are left to
                            // /bot <name> stop.
                            bot.stopBuild();
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "Build cancelled for '" + name + "'"), false);
                            return 1;
                        })
                    )
                    )

                    // /bot <name> buildstorage <x> <y> <z> <radius>
                    .then(Commands.literal("buildstorage")
                        .then(Commands.argument("sx", IntegerArgumentType.integer())
                            .suggests((ctx, builder) -> { try { int px = (int) ctx.getSource().getPosition().x; builder.suggest(String.valueOf(px)); } catch (Exception ignored) {} return builder.buildFuture(); })
                        .then(Commands.argument("sy", IntegerArgumentType.integer())
                            .suggests((ctx, builder) -> { try { int py = (int) ctx.getSource().getPosition().y; builder.suggest(String.valueOf(py)); } catch (Exception ignored) {} return builder.buildFuture(); })
                        .then(Commands.argument("sz", IntegerArgumentType.integer())
                            .suggests((ctx, builder) -> { try { int pz = (int) ctx.getSource().getPosition().z; builder.suggest(String.valueOf(pz)); } catch (Exception ignored) {} return builder.buildFuture(); })
                            .then(Commands.argument("radius", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    int sx = IntegerArgumentType.getInteger(ctx, "sx");
                                    int sy = IntegerArgumentType.getInteger(ctx, "sy");
                                    int sz = IntegerArgumentType.getInteger(ctx, "sz");
                                    // The parser has already held radius to 1..64. The position
                                    // and radius go to the controller as typed, with no check of
                                    // what block sits there.
                                    int radius = IntegerArgumentType.getInteger(ctx, "radius");
                                    BlockPos storagePos = new BlockPos(sx, sy, sz);
                                    bot.setStorage(storagePos, radius);
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Storage set at " + storagePos.toShortString() + " radius " + radius), false);
                                    return 1;
                                })
                            ))))
                    )

                    // /bot <name> gatherstorage <x> <y> <z> <radius>
                    .then(Commands.literal("gatherstorage")
                        .then(Commands.argument("sx", IntegerArgumentType.integer())
                            .suggests((ctx, builder) -> { try { builder.suggest(String.valueOf((int) ctx.getSource().getPosition().x)); } catch (Exception ignored) {} return builder.buildFuture(); })
                            .then(Commands.argument("sy", IntegerArgumentType.integer())
                                .suggests((ctx, builder) -> { try { builder.suggest(String.valueOf((int) ctx.getSource().getPosition().y)); } catch (Exception ignored) {} return builder.buildFuture(); })
                                .then(Commands.argument("sz", IntegerArgumentType.integer())
                                    .suggests((ctx, builder) -> { try { builder.suggest(String.valueOf((int) ctx.getSource().getPosition().z)); } catch (Exception ignored) {} return builder.buildFuture(); })
                                    .then(Commands.argument("radius", IntegerArgumentType.integer(1, 64))
                                        .executes(ctx -> {
                                            String name = StringArgumentType.getString(ctx, "name");
                                            BotController bot = requireBot(ctx.getSource(), name);
                                            if (bot == null) return 0;
                                            int sx = IntegerArgumentType.getInteger(ctx, "sx");
                                            int sy = IntegerArgumentType.getInteger(ctx, "sy");
                                            int sz = IntegerArgumentType.getInteger(ctx, "sz");
                                            int radius = IntegerArgumentType.getInteger(ctx, "radius");
                                            BlockPos pos = new BlockPos(sx, sy, sz);
                                            // Mirrors buildstorage, with the same 1..64 radius
                                            // bound, but goes to setGatherStorage, a separate
                                            // setting.
                                            bot.setGatherStorage(pos, radius);
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                "Gather storage set at " + pos.toShortString() + " radius " + radius), false);
                                            return 1;
                                        })
                                    ))))
                    )

                    // /bot <name> allowtrident <true/false>
                    .then(Commands.literal("allowtrident")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                // Forwarded without any cross-check against the other combat
                                // toggles.
                                bot.setAllowTrident(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal("Allow trident: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> pickmineitems <true/false>
                    .then(Commands.literal("pickmineitems")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                // Like the other boolean toggles, this only forwards the flag and
                                // confirms it with ON or OFF.
                                bot.setPickMineItems(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal("Pick mine items: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> mobdefense <true/false>
                    .then(Commands.literal("mobdefense")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                bot.setMobDefense(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal("Mob defense: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> breathing <true/false>
                    .then(Commands.literal("breathing")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                bot.setBreathing(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal("Breathing: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> eating <true/false>
                    .then(Commands.literal("eating")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                bot.setEating(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal("Eating: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> recordworkflow <workflow> — record the operator's actions into a named workflow.
                    // players only (recording is pinned to an operator).
                    .then(Commands.literal("recordworkflow")
                        .then(Commands.argument("workflow", StringArgumentType.word())
                            .executes(ctx -> {
                                // Recording is keyed to the sender. The <name> argument is never
                                // read and no bot check runs, so any single word works in that
                                // slot.
                                ServerPlayer op = ctx.getSource().getPlayer();
                                if (op == null) {
                                    ctx.getSource().sendFailure(Component.literal("Players only."));
                                    return 0;
                                }
                                // No reply is sent here, so any feedback has to come from
                                // WorkflowRecorder.
                                WorkflowRecorder.begin(op, StringArgumentType.getString(ctx, "workflow"));
                                return 1;
                            })
                        )
                    )

                    // /bot <name> doworkflow <workflow> — replay a recorded workflow
                    .then(Commands.literal("doworkflow")
                        .then(Commands.argument("workflow", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                // Suggests only the sender's own saved workflows, looked up by
                                // UUID. Console senders get no suggestions.
                                if (ctx.getSource().getPlayer() != null) {
                                    Workflow.list(ctx.getSource().getServer(),
                                        ctx.getSource().getPlayer().getUUID())
                                        .forEach(builder::suggest);
                                }
                                return builder.buildFuture();
                            })
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                String wfName = StringArgumentType.getString(ctx, "workflow");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                ServerPlayer op = ctx.getSource().getPlayer();
                                if (op == null) {
                                    ctx.getSource().sendFailure(Component.literal("Players only."));
                                    return 0;
                                }
                                // Workflows are stored per player: load is keyed by the sender's
                                // UUID, so a name another player saved is not found. null means no
                                // such workflow.
                                Workflow wf = Workflow.load(
                                    ctx.getSource().getServer(), op.getUUID(), wfName);
                                if (wf == null) {
                                    ctx.getSource().sendFailure(Component.literal(
                                        "You have no workflow '" + wfName + "'"));
                                    return 0;
                                }
                                // Compares full dimension ids as strings, such as
                                // "minecraft:the_nether" against "minecraft:overworld". The bot
                                // must be in the dimension where the workflow was recorded.
                                String botDim = bot.getPlayer().level().dimension().identifier().toString();
                                if (!botDim.equals(wf.dim)) {
                                    ctx.getSource().sendFailure(Component.literal(
                                        "Workflow '" + wfName + "' was recorded in " + wf.dim
                                            + " - the bot is in " + botDim));
                                    return 0;
                                }
                                bot.startWorkflow(wf);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Bot '" + name + "' running workflow '" + wfName + "'"), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> workflowloop <true/false>
                    .then(Commands.literal("workflowloop")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                                if (bot == null) return 0;
                                // Only sets the flag; a workflow already running is not started or
                                // stopped here.
                                bot.setWorkflowLoop(enabled);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Workflow loop: " + (enabled ? "ON" : "OFF")), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <name> makegroup <group> — create a group seeded with this existing bot
                    .then(Commands.literal("makegroup")
                        .then(Commands.argument("group", StringArgumentType.word())
                            .executes(ctx -> {
                                // Here <name> is the bot that seeds the group, and requireBot
                                // below means the sender must control it.
                                String bot = StringArgumentType.getString(ctx, "name");
                                String group = StringArgumentType.getString(ctx, "group");
                                ServerPlayer player = ctx.getSource().getPlayer();
                                if (player == null) {
                                    ctx.getSource().sendFailure(Component.literal("Players only."));
                                    return 0;
                                }
                                if (requireBot(ctx.getSource(), bot) == null) return 0;
                                // Keeps bot names and group names apart; spawn makes the reverse
                                // check with isGroupAnywhere.
                                if (BotRegistry.has(group)) {
                                    ctx.getSource().sendFailure(Component.literal(
                                        "'" + group + "' is a bot name - pick another."));
                                    return 0;
                                }
                                // A false result from makeGroup is reported as this player already
                                // having a group by that name.
                                if (!GroupRegistry.makeGroup(player.getUUID(), group, bot)) {
                                    ctx.getSource().sendFailure(Component.literal(
                                        "You already have a group '" + group + "'."));
                                    return 0;
                                }
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                    "§aGroup '" + group + "' created with '" + bot + "'"), false);
                                return 1;
                            })
                        )
                    )

                    // /bot <group> add <bot> — add a bot to an existing group
                    .then(Commands.literal("add")
                        .then(Commands.argument("bot", StringArgumentType.word())
                            .executes(ctx -> groupAddKick(ctx, true))))

                    // /bot <group> kick <bot> — remove a bot from a group
                    .then(Commands.literal("kick")
                        .then(Commands.argument("bot", StringArgumentType.word())
                            .executes(ctx -> groupAddKick(ctx, false))))

                    // /bot <group> disband — delete a group
                    .then(Commands.literal("disband")
                        .executes(ctx -> {
                            // Here <name> names the group, not a bot, and it is resolved among the
                            // sender's groups only.
                            String group = StringArgumentType.getString(ctx, "name");
                            ServerPlayer player = ctx.getSource().getPlayer();
                            if (player == null) {
                                ctx.getSource().sendFailure(Component.literal("Players only."));
                                return 0;
                            }
                            // A false result from disband is reported as the sender having no such
                            // group.
                            if (!GroupRegistry.disband(player.getUUID(), group)) {
                                ctx.getSource().sendFailure(Component.literal(
                                    "You have no group '" + group + "'."));
                                return 0;
                            }
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "§7Group '" + group + "' disbanded."), false);
                            return 1;
                        })
                    )

                    // /bot <name> fish [count]
                    .then(Commands.literal("fish")
                        .executes(ctx -> startFish(ctx.getSource(), StringArgumentType.getString(ctx, "name"), Integer.MAX_VALUE))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 9999))
                            .executes(ctx -> startFish(ctx.getSource(),
                                StringArgumentType.getString(ctx, "name"),
                                IntegerArgumentType.getInteger(ctx, "count")))
                        )
                    )
                )
            );

            // /bot <name> move|use|attack|jump|drop|dropStack|swapHands ...
            dispatcher.register(Commands.literal("bot")
                .then(Commands.argument("name", StringArgumentType.word())
                    .then(Commands.literal("move")
                        .then(Commands.literal("forward").executes(ctx -> move(ctx, 1, 0)))
                        .then(Commands.literal("backward").executes(ctx -> move(ctx, -1, 0)))
                        .then(Commands.literal("left").executes(ctx -> move(ctx, 0, 1)))
                        .then(Commands.literal("right").executes(ctx -> move(ctx, 0, -1)))
                        .then(Commands.literal("stop").executes(ctx -> {
                            // Reads <name> first, since the same name slot also carries group
                            // names in other branches.
                            String name = StringArgumentType.getString(ctx, "name");
                            // getBotPlayer returns null while the bot has no controller, so a
                            // still-spawning bot gets "No bot" here. requireBot then adds the
                            // ownership check.
                            EntityPlayerMPFake bot = getBotPlayer(name);
                            if (bot == null) { ctx.getSource().sendFailure(Component.literal("No bot '" + name + "'")); return 0; }
                            if (requireBot(ctx.getSource(), name) == null) return 0;
                            ((ServerPlayerInterface) bot).getActionPack().stopMovement();
                            return 1;
                        }))
                    )
                    .then(makeActionCmd("use", EntityPlayerActionPack.ActionType.USE))
                    .then(makeActionCmd("attack", EntityPlayerActionPack.ActionType.ATTACK))
                    .then(makeActionCmd("jump", EntityPlayerActionPack.ActionType.JUMP))
                    .then(makeActionCmd("drop", EntityPlayerActionPack.ActionType.DROP_ITEM))
                    .then(makeActionCmd("dropStack", EntityPlayerActionPack.ActionType.DROP_STACK))
                    .then(makeActionCmd("swapHands", EntityPlayerActionPack.ActionType.SWAP_HANDS))
                )
            );

            // /bot <name> takeControl <true/false>
            dispatcher.register(Commands.literal("bot")
                .then(Commands.argument("name", StringArgumentType.word())
                    .then(Commands.literal("takeControl")
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                            .executes(ctx -> {
                                // Must be a player because a Take Control session is tied to the
                                // viewer.
                                boolean enable = BoolArgumentType.getBool(ctx, "enabled");
                                String name = StringArgumentType.getString(ctx, "name");
                                ServerPlayer viewer = ctx.getSource().getPlayer();
                                if (viewer == null) {
                                    ctx.getSource().sendFailure(Component.literal("Must be a player."));
                                    return 0;
                                }
                                // Enabling requires a registered bot name. Disabling ignores the
                                // name and ends whatever session the viewer holds, giving
                                // "released" as the reason.
                                if (enable) {
                                    if (!BotRegistry.has(name)) {
                                        ctx.getSource().sendFailure(Component.literal("No bot '" + name + "'."));
                                        return 0;
                                    }
                                    // False is reported as the bot being busy or already
                                    // controlled; no ownership check is made on this path.
                                    boolean ok = TakeControlSession.start(viewer, name);
                                    if (!ok) {
                                        ctx.getSource().sendFailure(Component.literal(
                                            "§cCannot take control of '" + name + "'. Bot busy or already controlled."));
                                        return 0;
                                    }
                                } else {
                                    TakeControlSession.stop(viewer, "released");
                                }
                                // Success sends no reply, so any feedback comes from
                                // TakeControlSession.
                                return 1;
                            })
                        )
                    )
                )
            );

            // /botgroups - list your groups and their bots
            dispatcher.register(Commands.literal("botgroups")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayer();
                    if (p == null) { ctx.getSource().sendFailure(Component.literal("Players only.")); return 0; }
                    // Groups are per owner, so only the sender's groups are listed.
                    List<String> groups = GroupRegistry.groupNames(p.getUUID());
                    if (groups.isEmpty()) {
                        ctx.getSource().sendSuccess(() -> Component.literal("§7You have no bot groups."), false);
                        return 1;
                    }
                    ctx.getSource().sendSuccess(() -> Component.literal("§6Your bot groups:"), false);
                    for (String g : groups) {
                        // Each group is printed on its own line with comma-separated members, or
                        // "(empty)" when the group has no bots.
                        List<String> mem = GroupRegistry.members(p.getUUID(), g);
                        ctx.getSource().sendSuccess(() -> Component.literal(
                            "§e" + g + "§7 - " + (mem.isEmpty() ? "(empty)" : String.join(", ", mem))), false);
                    }
                    return 1;
                })
            );

            // /declareNetherPortal <pos> - standalone global portal declaration
            dispatcher.register(Commands.literal("declareNetherPortal")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(ctx -> {
                        BlockPos p = BlockPosArgument.getBlockPos(ctx, "pos");
                        // Unlike the /bot <name> variant, the broadcast flag is true, so the
                        // declaration is also echoed to admins.
                        PortalRegistry.registerNetherPortal(p);
                        ctx.getSource().sendSuccess(() -> Component.literal(
                            "Nether portal declared at " + p.toShortString()), true);
                        return 1;
                    })
                )
            );

            // /declareEndPortal <pos> — standalone global End Portal declaration
            dispatcher.register(Commands.literal("declareEndPortal")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .executes(ctx -> {
                        BlockPos p = BlockPosArgument.getBlockPos(ctx, "pos");
                        // Registers the End portal globally and broadcasts to admins, like the
                        // nether command above.
                        PortalRegistry.registerEndPortal(p);
                        ctx.getSource().sendSuccess(() -> Component.literal(
                            "End portal declared at " + p.toShortString()), true);
                        return 1;
                    })
                )
            );
        });
    }

    // ─── helpers ─────────────────────────────────────────────────────────────

    private static int startMine(CommandSourceStack src, String name, Block block, int count) {
        // Shared by both mine branches. requireBot reports the failure itself, so a null result
        // just returns 0.
        BotController bot = requireBot(src, name);
        if (bot == null) return 0;
        bot.mine(block, count);
        // Uses the registry path without the namespace in the reply; for example,
        // minecraft:diamond_ore prints as diamond_ore.
        String blockName = BuiltInRegistries.BLOCK.getKey(block).getPath();
        // Integer.MAX_VALUE, the no-count marker, prints as ∞, and any other count prints as its
        // number.
        String countStr = (count == Integer.MAX_VALUE) ? "∞" : String.valueOf(count);
        src.sendSuccess(() -> Component.literal("Bot '" + name + "' mining " + countStr + "x " + blockName), false);
        return 1;
    }

    private static int startFish(CommandSourceStack src, String name, int count) {
        BotController bot = requireBot(src, name);
        if (bot == null) return 0;
        // As with mine, Integer.MAX_VALUE is passed through unchanged as the unlimited count.
        bot.fish(count);
        String countStr = (count == Integer.MAX_VALUE) ? "∞" : String.valueOf(count);
        src.sendSuccess(() -> Component.literal("Bot '" + name + "' fishing (" + countStr + ")"), false);
        return 1;
    }

    /**
     * Shared by add and kick. <name> is the group, <bot> the bot, and the bot name is not checked
     * against the bot registry.
     */
    private static int groupAddKick(CommandContext<CommandSourceStack> ctx, boolean add) {
        String group = StringArgumentType.getString(ctx, "name");
        String bot = StringArgumentType.getString(ctx, "bot");
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) { ctx.getSource().sendFailure(Component.literal("Players only.")); return 0; }
        // Only groups owned by the sender count, so another player's group of the same name is
        // reported as missing.
        if (!GroupRegistry.isGroup(p.getUUID(), group)) {
            ctx.getSource().sendFailure(Component.literal("You have no group '" + group + "'."));
            return 0;
        }
        if (add) {
            // The result of add is not inspected, so the reply always reports success.
            GroupRegistry.add(p.getUUID(), group, bot);
            ctx.getSource().sendSuccess(() -> Component.literal(
                "§aAdded '" + bot + "' to group '" + group + "'"), false);
        } else {
            // Kicking a bot that is not in the group is not a failure: it still returns 1 and says
            // so in grey text.
            boolean removed = GroupRegistry.kick(p.getUUID(), group, bot);
            ctx.getSource().sendSuccess(() -> Component.literal(removed
                ? "§7Removed '" + bot + "' from group '" + group + "'"
                : "§7'" + bot + "' isn't in group '" + group + "'"), false);
        }
        return 1;
    }

    /**
     * Central gate for most bot commands: it returns the controller, or null after sending the
     * matching failure, so each caller just returns 0 on null.
     */
    private static BotController requireBot(CommandSourceStack src, String name) {
        BotController bot = BotRegistry.get(name);
        if (bot == null) {
            // No controller but a registered name means the bot is still spawning; a name in
            // neither is unknown.
            if (BotRegistry.has(name)) {
                // registered but not spawned yet
                src.sendFailure(Component.literal("Bot '" + name + "' is still spawning"));
            } else {
                src.sendFailure(Component.literal("No bot '" + name + "'"));
            }
            return null;
        }
        // ownership check: only the spawning player may control the bot
        UUID owner = bot.getSettings().ownerUuid;
        // Refuses only when the bot has an owner, the sender is a player, and the UUIDs differ.
        // For example, if A spawned the bot and B issues a command, B is refused; the console, or
        // any player for a console-spawned bot, passes.
        if (owner != null && src.getPlayer() != null && !src.getPlayer().getUUID().equals(owner)) {
            src.sendFailure(Component.literal("You did not spawn bot '" + name + "'"));
            return null;
        }
        return bot;
    }

    private static EntityPlayerMPFake getBotPlayer(String name) {
        // Returns null when no controller exists yet and makes no ownership check, so callers pair
        // it with requireBot.
        BotController ctrl = BotRegistry.get(name);
        return ctrl != null ? ctrl.getPlayer() : null;
    }

    /**
     * fwd is 1 for forward and -1 for backward; strafe is 1 for left and -1 for right.
     */
    private static int move(CommandContext<CommandSourceStack> ctx, float fwd, float strafe) {
        String name = StringArgumentType.getString(ctx, "name");
        EntityPlayerMPFake bot = getBotPlayer(name);
        if (bot == null) { ctx.getSource().sendFailure(Component.literal("No bot '" + name + "'")); return 0; }
        if (requireBot(ctx.getSource(), name) == null) return 0;
        var ap = ((ServerPlayerInterface) bot).getActionPack();
        // Only the non-zero axis is set and the other keeps its value. For example, "left" then
        // "forward" leaves strafe 1 and forward 1, so the bot moves diagonally until move stop.
        if (fwd != 0) ap.setForward(fwd);
        if (strafe != 0) ap.setStrafing(strafe);
        return 1;
    }

    /**
     * Builds one action literal. The bare label and "continuous" both start a continuous action;
     * "once", "interval <ticks>" with ticks of at least 1, and "stop" cover the rest.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> makeActionCmd(
            String label, EntityPlayerActionPack.ActionType type) {
        // trackInterval is -1 for continuous, the tick count for interval, and null for once and
        // stop, so only repeating actions get remembered.
        return Commands.literal(label)
            .executes(ctx -> doAction(ctx, type, EntityPlayerActionPack.Action.continuous(), -1))
            .then(Commands.literal("once")
                .executes(ctx -> doAction(ctx, type, EntityPlayerActionPack.Action.once(), null)))
            .then(Commands.literal("continuous")
                .executes(ctx -> doAction(ctx, type, EntityPlayerActionPack.Action.continuous(), -1)))
            .then(Commands.literal("interval")
                .then(Commands.argument("ticks", IntegerArgumentType.integer(1))
                    .executes(ctx -> doAction(ctx, type,
                        EntityPlayerActionPack.Action.interval(
                            IntegerArgumentType.getInteger(ctx, "ticks")),
                        IntegerArgumentType.getInteger(ctx, "ticks")))))
            .then(Commands.literal("stop")
                .executes(ctx -> doAction(ctx, type, null, null)));
    }

    /**
     * @param trackInterval operator-set interval; -1 = continuous, null = not remembered (once / stop).
     * Remembered actions are recorded on the bot's controller.
     */
    private static int doAction(CommandContext<CommandSourceStack> ctx,
                                EntityPlayerActionPack.ActionType type,
                                EntityPlayerActionPack.Action action,
                                Integer trackInterval) {
        // The bot is looked up twice: getBotPlayer for the entity whose action pack is driven, and
        // requireBot to enforce ownership before anything starts.
        String name = StringArgumentType.getString(ctx, "name");
        EntityPlayerMPFake bot = getBotPlayer(name);
        if (bot == null) { ctx.getSource().sendFailure(Component.literal("No bot '" + name + "'")); return 0; }
        if (requireBot(ctx.getSource(), name) == null) return 0;
        ((ServerPlayerInterface) bot).getActionPack().start(type, action);
        // After starting the action, the controller records it. For example, "attack interval 20"
        // remembers ATTACK with 20, while "attack once" or "attack stop" forgets ATTACK; /bot
        // <name> stop clears what was remembered.
        BotController ctrl = BotRegistry.get(name);
        if (ctrl != null) {
            // Remembering needs both a non-null action and an interval, which only continuous and
            // interval calls supply.
            if (action != null && trackInterval != null) ctrl.rememberOperatorAction(type, trackInterval);
            else ctrl.forgetOperatorAction(type);
        }
        return 1;
    }
}
