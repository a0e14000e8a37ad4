// Stand-in for Brigadier's dispatcher: registers literal trees and parses and runs a command line against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    private static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the literal's tree under the root (merging with a same-named one) and returns its node. */
    @SuppressWarnings("unchecked")
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Parses the input (without '/') and runs the command of the node it ends on, returning its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parseChildren(root, new StringReader(input), source, new HashMap<>());
        return parsed.command().run(new CommandContext<>(source, parsed.arguments()));
    }

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {
    }

    // Reads one usable child of the node at the cursor and continues from it; if none gets through, throws the
    // error that got furthest into the input.
    private Parsed<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : relevantChildren(node, reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArguments = new HashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                // The first child that parses through to a command wins, unlike Brigadier, which
                // parses every candidate and keeps the best.
                return parseAfter(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                // Keeps the furthest error, unlike Brigadier, which rethrows a child's error only
                // when exactly one failed.
                if (failure == null || e.getCursor() > failure.getCursor()) failure = e;
                reader.setCursor(start);
            }
        }
        if (failure != null) throw failure;
        throw reader.error(node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT);
    }

    // A literal named by the next word is the only candidate; otherwise the argument children are.
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader) {
        int start = reader.getCursor();
        CommandNode<S> literal = node.getChild(reader.readUntilSpace());
        reader.setCursor(start);
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) arguments.add(child);
        }
        return arguments;
    }

    // After a node's part: at the end of input its command runs; otherwise one space, then its children (or,
    // for a redirect, the target's children with fresh arguments).
    private Parsed<S> parseAfter(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw reader.error(UNKNOWN_COMMAND);
            return new Parsed<>(node.getCommand(), arguments);
        }
        if (reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
        reader.skip();
        if (!reader.canRead() || reader.peek() == ' ') throw reader.error(UNKNOWN_ARGUMENT);
        if (node.getRedirect() != null) return parseChildren(node.getRedirect(), reader, source, new HashMap<>());
        return parseChildren(node, reader, source, arguments);
    }
}
