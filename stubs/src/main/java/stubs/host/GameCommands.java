// Stand-in host: the game's own commands for making input (Minecraft's /setblock, /fill, /summon, /give, /tp, /tick and Carpet's /player).
package stubs.host;

import carpet.helpers.EntityPlayerActionPack;
import carpet.helpers.EntityPlayerActionPack.Action;
import carpet.helpers.EntityPlayerActionPack.ActionType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

final class GameCommands {
    private GameCommands() {}

    interface Pos { Vec3 at(CommandSourceStack src); }

    /** x y z as numbers or '~' / '~n' relative to the source; whole x and z numbers mean the block's centre. */
    static final ArgumentType<Pos> VEC3 = r -> {
        Function<Vec3, Double>[] parts = new Function[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!r.canRead() || r.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", r);
                r.skip();
            }
            final int axis = i;
            // Only absolute and '~' coordinates are read here; Minecraft's Vec3Argument also
            // accepts '^' local coordinates, which this parser does not support.
            if (r.canRead() && r.peek() == '~') {
                r.skip();
                double off = r.canRead() && r.peek() != ' ' ? r.readDouble() : 0;
                parts[i] = o -> (axis == 0 ? o.x : axis == 1 ? o.y : o.z) + off;
            } else {
                int start = r.getCursor();
                double v = r.readDouble();
                boolean whole = r.getString().substring(start, r.getCursor()).indexOf('.') < 0;
                double c = whole && axis != 1 ? v + 0.5 : v;
                parts[i] = o -> c;
            }
        }
        return src -> { Vec3 o = src.getPosition(); return new Vec3(parts[0].apply(o), parts[1].apply(o), parts[2].apply(o)); };
    };

    static final ArgumentType<Identifier> ID = r -> {
        int start = r.getCursor();
        while (r.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-.:/".indexOf(r.peek()) >= 0) r.skip();
        String s = r.getString().substring(start, r.getCursor());
        try { return Identifier.parse(s.contains(":") ? s : "minecraft:" + s); }
        catch (RuntimeException e) { r.setCursor(start); throw new CommandSyntaxException("Invalid id '" + s + "'", r); }
    };

    static final ArgumentType<Float> FLOAT = r -> (float) r.readDouble();

    static void register(CommandDispatcher<CommandSourceStack> d, Host host) {
        CommandBuildContext ctx = new CommandBuildContext() {};
        if (EntityTypes.PLAYER == null || Items.AIR == null) throw new IllegalStateException(); // loads both registries
        d.register(literal("setblock").then(argument("pos", BlockPosArgument.blockPos())
            .then(argument("block", BlockStateArgument.block(ctx)).executes(c -> {
                BlockPos p = BlockPosArgument.getBlockPos(c, "pos");
                // This always reports success, even when the block was already the same;
                // Minecraft's /setblock fails with "Could not set the block" in that case.
                c.getSource().getLevel().setBlock(p, BlockStateArgument.getBlock(c, "block").getState(), 3);
                return ok(c, "Changed the block at " + p.toShortString());
            }))));
        d.register(literal("fill").then(argument("from", BlockPosArgument.blockPos()).then(argument("to", BlockPosArgument.blockPos())
            .then(argument("block", BlockStateArgument.block(ctx)).executes(c -> {
                BlockPos a = BlockPosArgument.getBlockPos(c, "from"), b = BlockPosArgument.getBlockPos(c, "to");
                BlockState s = BlockStateArgument.getBlock(c, "block").getState();
                long n = (long) (Math.abs(a.getX() - b.getX()) + 1) * (Math.abs(a.getY() - b.getY()) + 1) * (Math.abs(a.getZ() - b.getZ()) + 1);
                // The limit is fixed at 32768 here; in Minecraft it comes from a game rule whose
                // default is 32768.
                if (n > 32768) throw new CommandSyntaxException("Too many blocks in the specified area (maximum 32768, specified " + n + ")");
                for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
                    for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++)
                        for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                            c.getSource().getLevel().setBlock(new BlockPos(x, y, z), s, 3);
                // n counts every block in the box, whether it changed or not; Minecraft's /fill
                // counts only the blocks that actually changed and fails when none did.
                return ok(c, "Successfully filled " + n + " block(s)");
            })))));
        // Here the position is required and no data tag is accepted; Minecraft's /summon defaults
        // to the source's position and takes an optional tag.
        d.register(literal("summon").then(argument("entity", ID).then(argument("pos", VEC3).executes(c -> {
            Identifier id = c.getArgument("entity", Identifier.class);
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
            Entity e = type == null ? null : type.create(c.getSource().getLevel());
            if (e == null) throw new CommandSyntaxException("Unable to summon entity '" + id + "'");
            e.setPos(c.getArgument("pos", Pos.class).at(c.getSource()));
            c.getSource().getLevel().addFreshEntity(e);
            return ok(c, "Summoned new " + type.getDescription().getString());
        }))));
        // A plain player name is taken instead of a target selector, and any count from 1 to 6400
        // is allowed. Minecraft caps /give at 100 stacks of the item, for example 1600 for an item
        // that stacks to 16.
        d.register(literal("give").then(argument("player", StringArgumentType.word()).then(argument("item", ID)
            .executes(c -> give(c, 1))
            .then(argument("count", IntegerArgumentType.integer(1, 6400)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // Only players can be moved here; Minecraft's /tp also teleports other entities and
        // accepts selectors.
        d.register(literal("tp")
            .then(argument("pos", VEC3).executes(c -> tp(c, c.getSource().getPlayer())))
            .then(argument("who", StringArgumentType.word()).then(argument("pos", VEC3).executes(c -> tp(c, player(c, "who"))))));
        d.register(literal("tick").then(literal("sprint").then(argument("ticks", IntegerArgumentType.integer(1)).executes(c -> {
            int n = IntegerArgumentType.getInteger(c, "ticks");
            host.sprint(n);
            return ok(c, "Sprinting " + n + " ticks");
        }))));
        // Only these /player subcommands exist here; Carpet's /player also has others, such as
        // spawning and killing fake players.
        d.register(literal("player").then(argument("name", StringArgumentType.word())
            .then(pack("sneak", a -> a.setSneaking(true)))
            .then(pack("unsneak", a -> a.setSneaking(false)))
            .then(pack("stop", EntityPlayerActionPack::stopAll))
            .then(action("jump", ActionType.JUMP)).then(action("use", ActionType.USE)).then(action("attack", ActionType.ATTACK))
            .then(literal("move").executes(c -> act(c, EntityPlayerActionPack::stopMovement))
                .then(pack("forward", a -> a.setForward(1))).then(pack("backward", a -> a.setForward(-1)))
                .then(pack("left", a -> a.setStrafing(1))).then(pack("right", a -> a.setStrafing(-1))))
            .then(literal("look").then(argument("yaw", FLOAT).then(argument("pitch", FLOAT).executes(c ->
                act(c, a -> a.look(c.getArgument("yaw", Float.class), c.getArgument("pitch", Float.class)))))))));
    }

    private static int ok(CommandContext<CommandSourceStack> c, String msg) {
        c.getSource().sendSuccess(() -> Component.literal(msg), true);
        return 1;
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> c, String arg) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayerByName(StringArgumentType.getString(c, arg));
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer p = player(c, "player");
        Identifier id = c.getArgument("item", Identifier.class);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) throw new CommandSyntaxException("Unknown item '" + id + "'");
        for (int left = count; left > 0; ) {
            ItemStack s = new ItemStack(item, Math.min(left, new ItemStack(item).getMaxStackSize()));
            left -= s.getCount();
            if (!p.getInventory().add(s) && !s.isEmpty()) p.drop(s, false, false);
        }
        return ok(c, "Gave " + count + " [" + id.getPath() + "] to " + p.getGameProfile().getName());
    }

    private static int tp(CommandContext<CommandSourceStack> c, ServerPlayer p) throws CommandSyntaxException {
        if (p == null) throw new CommandSyntaxException("A player is required to run this command here");
        Vec3 v = c.getArgument("pos", Pos.class).at(c.getSource());
        p.teleportTo(c.getSource().getLevel(), v.x, v.y, v.z, Set.of(), p.getYRot(), p.getXRot(), true);
        return ok(c, "Teleported " + p.getGameProfile().getName() + String.format(" to %.2f, %.2f, %.2f", v.x, v.y, v.z));
    }

    private static int act(CommandContext<CommandSourceStack> c, Consumer<EntityPlayerActionPack> f) throws CommandSyntaxException {
        f.accept(player(c, "name").getActionPack());
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> pack(String name, Consumer<EntityPlayerActionPack> f) {
        return literal(name).executes(c -> act(c, f));
    }

    /** Carpet's actions: once by default, or continuous / interval n. */
    private static LiteralArgumentBuilder<CommandSourceStack> action(String name, ActionType type) {
        return literal(name).executes(c -> act(c, a -> a.start(type, Action.once())))
            .then(pack("once", a -> a.start(type, Action.once())))
            .then(pack("continuous", a -> a.start(type, Action.continuous())))
            .then(literal("interval").then(argument("ticks", IntegerArgumentType.integer(1)).executes(c ->
                act(c, a -> a.start(type, Action.interval(IntegerArgumentType.getInteger(c, "ticks")))))));
    }
}
