// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (plain, written for this project).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }
    public CommandSyntaxException(String message, StringReader reader) { this(message, reader.getString(), reader.getCursor()); }
    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces are never recorded here; Brigadier records them unless its static
        // ENABLE_COMMAND_STACK_TRACES flag is off.
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return super.getMessage(); }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override public String getMessage() {
        if (input == null || cursor < 0) return getRawMessage();
        int c = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, c - 10), c);
        return getRawMessage() + " at position " + c + ": " + (c > 10 ? "..." : "") + before + "<--[HERE]";
    }
}
