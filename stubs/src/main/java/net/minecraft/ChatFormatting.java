// Stand-in for Minecraft's net.minecraft.ChatFormatting (plain, written for this project).
package net.minecraft;

/**
 * Holds only each code char; the game's enum also carries RGB colours.
 */
public enum ChatFormatting {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), OBFUSCATED('k'), BOLD('l'), STRIKETHROUGH('m'),
    UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char PREFIX_CODE = '\u00a7';
    private final char code;

    ChatFormatting(char code) { this.code = code; }

    public char getChar() { return code; }
    public boolean isColor() { return code <= 'f'; }
    @Override public String toString() { return "" + PREFIX_CODE + code; }
}
