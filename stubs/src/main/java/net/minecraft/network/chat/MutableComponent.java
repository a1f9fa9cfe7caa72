// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (plain, written for this project).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final StringBuilder text;
    private final List<ChatFormatting> style = new ArrayList<>();

    MutableComponent(String text) { this.text = new StringBuilder(text); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Collections.addAll(style, formats);
        return this;
    }

    /**
     * Copies only the text, dropping the other's style; Minecraft keeps it as a styled sibling.
     */
    public MutableComponent append(Component other) {
        text.append(other.getString());
        return this;
    }

    public List<ChatFormatting> getStyle() { return Collections.unmodifiableList(style); }
    @Override public String getString() { return text.toString(); }
    @Override public String toString() { return getString(); }
}
