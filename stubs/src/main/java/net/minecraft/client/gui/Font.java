// Stand-in for Minecraft's net.minecraft.client.gui.Font (plain, written for this project; nothing is drawn).
package net.minecraft.client.gui;

public class Font {
}
