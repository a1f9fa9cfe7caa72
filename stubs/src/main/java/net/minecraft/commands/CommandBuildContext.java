// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (plain, written for this project).
package net.minecraft.commands;

/** What argument types may look up while the command tree is built; nothing is needed here yet. */
public interface CommandBuildContext {}
