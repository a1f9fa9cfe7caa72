// Stand-in for Minecraft's net.minecraft.client.gui.Gui (plain, written for this project): holds the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private static final int WIDTH = 427, HEIGHT = 240;
    private final Minecraft minecraft;
    public Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen getScreen() { return screen; }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(minecraft, WIDTH, HEIGHT);
    }
}
