// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContextBuilder (plain, written for this project).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    /** A node matched by the parser and the part of the input [start, end) it consumed. */
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {}

    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source) { this.source = source; }

    public S getSource() { return source; }
    public Map<String, Object> getArguments() { return arguments; }
    public List<ParsedNode<S>> getNodes() { return nodes; }
    public Command<S> getCommand() { return command; }

    /**
     * Keeps the bare value; Brigadier keeps a parsed argument with its input range.
     */
    public CommandContextBuilder<S> withArgument(String name, Object value) { arguments.put(name, value); return this; }
    public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }
    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) { nodes.add(new ParsedNode<>(node, start, end)); return this; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(source);
        c.arguments.putAll(arguments);
        c.nodes.addAll(nodes);
        c.command = command;
        return c;
    }

    /**
     * Nodes are dropped from the built context, which Brigadier keeps with range and child.
     */
    public CommandContext<S> build(String input) { return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command); }
}
