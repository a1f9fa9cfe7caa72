// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument (plain, written for this project).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Three block coordinates: integers, or '~' / '~offset' relative to the source's position. */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    private record Part(boolean relative, double value) {
        int resolve(double origin) { return relative ? (int) Math.floor(origin + value) : (int) value; }
    }

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /**
     * Reads only absolute and '~' coordinates; Minecraft's parser also accepts local '^'
     * coordinates, which are relative to the way the source faces.
     */
    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Part x = part(reader);
        expectSpace(reader, start);
        Part y = part(reader);
        expectSpace(reader, start);
        Part z = part(reader);
        return source -> {
            Vec3 p = source.getPosition();
            return new BlockPos(x.resolve(p.x), y.resolve(p.y), z.resolve(p.z));
        };
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == ' ') { reader.skip(); return; }
        reader.setCursor(start);
        throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader);
    }

    private static Part part(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            boolean offset = reader.canRead() && reader.peek() != ' ';
            return new Part(true, offset ? reader.readDouble() : 0);
        }
        return new Part(false, reader.readInt());
    }
}
