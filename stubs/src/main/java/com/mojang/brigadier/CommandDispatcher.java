// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (plain, written for this project).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the command tree; a command already registered under the same literal is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        // This stub returns the node already registered under the literal, into which the new one
        // was merged, while Brigadier's register returns the freshly built node.
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int start = original.getCursor();
        // Unlike Brigadier, this stub neither skips children the source is not allowed to use nor
        // follows redirects or forks while parsing.
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand()).withNode(child, start, reader.getCursor());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, original, errors);
        potentials.sort(Comparator.<ParseResults<S>>comparingInt(p -> p.getReader().canRead() ? 1 : 0)
            .thenComparingInt(p -> p.getExceptions().isEmpty() ? 0 : 1));
        return potentials.get(0);
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw new CommandSyntaxException(parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command", reader);
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", reader);
        return context.getCommand().run(context);
    }

    /** Suggestions for the word at the end of the parsed input: literal children and argument suggestions. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContextBuilder<S> builder = parse.getContext();
        String input = parse.getReader().getString();
        CommandNode<S> parent = root;
        int start = 0;
        for (CommandContextBuilder.ParsedNode<S> p : builder.getNodes()) {
            if (p.end() >= input.length()) break;
            parent = p.node();
            start = p.end() + 1;
        }
        CommandContext<S> context = builder.build(input);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            try {
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException | RuntimeException ignored) {}
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
