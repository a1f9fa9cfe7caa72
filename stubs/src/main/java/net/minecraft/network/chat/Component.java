// Stand-in for Minecraft's net.minecraft.network.chat.Component (plain, written for this project).
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, including any section-sign codes that are part of the literal. */
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent empty() { return literal(""); }
}
