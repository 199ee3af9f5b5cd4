/* Stand-in for brigadier's CommandContextBuilder: the context as the parser fills it in. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final CommandNode<S> rootNode;
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private final CommandDispatcher<S> dispatcher;
    private S source;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private RedirectModifier<S> modifier;
    private int start;
    private int end;

    public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.rootNode = rootNode;
        this.start = start;
        this.end = start;
    }

    public CommandContextBuilder<S> withSource(S source) {
        this.source = source;
        return this;
    }

    public S getSource() {
        return source;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public Map<String, ParsedArgument<S, ?>> getArguments() {
        return arguments;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    /**
     * Unlike brigadier, this stub does not keep each node's own range, and it does not take the
     * node's fork flag, so the built context never records a fork.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, int nodeStart, int nodeEnd) {
        nodes.add(node);
        this.start = Math.min(this.start, nodeStart);
        this.end = Math.max(this.end, nodeEnd);
        this.modifier = node.getRedirectModifier();
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, start);
        copy.command = command;
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.child = child;
        copy.modifier = modifier;
        copy.end = end;
        return copy;
    }

    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
        this.child = child;
        return this;
    }

    public CommandContextBuilder<S> getChild() {
        return child;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * Brigadier returns ParsedCommandNode entries that pair each node with its range; this list
     * holds bare nodes.
     */
    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public CommandDispatcher<S> getDispatcher() {
        return dispatcher;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode,
                new ArrayList<>(nodes), child == null ? null : child.build(input), modifier);
    }
}
