// Stand-in for Brigadier's com.mojang.brigadier.StringReader (plain, written for this project).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }
    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readWhile(String allowed) {
        int start = cursor;
        while (canRead() && allowed.indexOf(peek()) >= 0) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        // Takes '+' but not '.': "+5" gives 5 and "1.5" gives 1, leaving ".5"; Brigadier reads
        // digits, '.' and '-', so both inputs fail there.
        String s = readWhile("0123456789-+");
        if (s.isEmpty()) throw new CommandSyntaxException("Expected integer", this);
        try { return Integer.parseInt(s); }
        catch (NumberFormatException e) { cursor = start; throw new CommandSyntaxException("Invalid integer '" + s + "'", this); }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        // '+' is read here too; Brigadier stops at it, so "+2.5" fails there.
        String s = readWhile("0123456789-+.");
        if (s.isEmpty()) throw new CommandSyntaxException("Expected double", this);
        try { return Double.parseDouble(s); }
        catch (NumberFormatException e) { cursor = start; throw new CommandSyntaxException("Invalid double '" + s + "'", this); }
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') throw new CommandSyntaxException("Expected quote to start a string", this);
        skip();
        StringBuilder sb = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') { cursor--; throw new CommandSyntaxException("Invalid escape sequence '" + c + "' in quoted string", this); }
                sb.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == quote) return sb.toString();
            else sb.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string", this);
    }

    public String readString() throws CommandSyntaxException {
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuotedString();
        return readUnquotedString();
    }

    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor;
        // Brigadier reads the value with readString here, so it also accepts a quoted true or
        // false.
        String s = readUnquotedString();
        if (s.isEmpty()) throw new CommandSyntaxException("Expected bool", this);
        if (s.equals("true")) return true;
        if (s.equals("false")) return false;
        cursor = start;
        throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + s + "'", this);
    }
}
