// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode (plain, written for this project).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.concurrent.CompletableFuture;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command) { super(command); this.literal = literal; }

    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }

    @Override public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int end = reader.getCursor() + literal.length();
        String s = reader.getString();
        if (s.startsWith(literal, reader.getCursor()) && (end == s.length() || s.charAt(end) == ' ')) {
            // Brigadier also records this node and its range in the context builder through
            // withNode on a match; here the builder is left untouched.
            reader.setCursor(end);
            return;
        }
        throw new CommandSyntaxException("Expected literal " + literal, reader);
    }

    @Override public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return builder.suggest(literal).buildFuture();
    }
}
