// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestion (plain, written for this project).
package com.mojang.brigadier.suggestion;

/** A replacement text for the input from position start to its end. */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) { this.start = start; this.text = text; }

    public int getStart() { return start; }
    public String getText() { return text; }
    public String apply(String input) { return input.substring(0, start) + text; }
    @Override public String toString() { return text; }
}
