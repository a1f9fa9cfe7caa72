// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates (plain, written for this project).
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/** Typed coordinates, possibly relative ('~'), resolved against a command source. */
public interface Coordinates {
    BlockPos getBlockPos(CommandSourceStack source);
}
