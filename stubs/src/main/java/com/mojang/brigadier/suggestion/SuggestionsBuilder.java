// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionsBuilder (plain, written for this project).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }

    /** Adds text unless it is what is already typed or does not continue it. */
    public SuggestionsBuilder suggest(String text) {
        String typed = getRemaining();
        // Drops null and, ignoring case, any text not starting with the typed rest; Brigadier
        // drops only an exact match of the rest.
        if (text != null && !text.equals(typed) && text.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT)))
            result.add(new Suggestion(start, text));
        return this;
    }

    public Suggestions build() { return Suggestions.merge(List.of(new Suggestions(new ArrayList<>(result)))); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
