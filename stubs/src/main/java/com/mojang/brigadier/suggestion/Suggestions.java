// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (plain, written for this project).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = list; }

    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
    @Override public String toString() { return list.toString(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    /** Joins several results, without duplicate texts, sorted case-insensitively. */
    public static Suggestions merge(Collection<Suggestions> all) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        // Duplicates are found by text alone, keeping the first; Brigadier also compares each
        // suggestion's range and tooltip.
        for (Suggestions s : all) for (Suggestion x : s.list) byText.putIfAbsent(x.getText(), x);
        List<Suggestion> out = new ArrayList<>(byText.values());
        out.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(out);
    }
}
