// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateArgument (plain, written for this project).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** A block id (namespace defaults to minecraft), looked up in the block registry; its default state is used. */
public class BlockStateArgument implements ArgumentType<BlockInput> {
    public static BlockStateArgument block(CommandBuildContext context) { return new BlockStateArgument(); }

    public static BlockInput getBlock(CommandContext<?> context, String name) { return context.getArgument(name, BlockInput.class); }

    /**
     * Ignores the build context and reads only a bare block id, giving its default state;
     * Minecraft's parser also reads [properties] and {nbt} and looks blocks up through the
     * context.
     */
    @Override public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-.:/".indexOf(reader.peek()) >= 0) reader.skip();
        String id = reader.getString().substring(start, reader.getCursor());
        Block block = null;
        try {
            if (!id.isEmpty()) block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id.contains(":") ? id : "minecraft:" + id)).orElse(null);
        } catch (RuntimeException ignored) {
            // not a valid identifier
        }
        if (block == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown block type '" + id + "'", reader);
        }
        return new BlockInput(block.defaultBlockState());
    }
}
