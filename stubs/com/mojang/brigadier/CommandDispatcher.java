/* A small working replacement of the command library, written from its callers in Chunkwarm. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the registered command trees and runs a line of input through them. */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Walks the tree word by word and runs the command of the node where the input ends. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        // Splits the input at spaces, so each argument is exactly one word, unlike Brigadier,
        // which reads by type and accepts quoted strings with spaces.
        for (String word : input.trim().split(" +")) {
            node = find(children, word, source, arguments);
            children = node.getArguments();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> find(List<ArgumentBuilder<S, ?>> children, String word, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException failed = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (!literal.getLiteral().equals(word)) continue;
                // Throws when the permission check fails, unlike Brigadier, which skips nodes the
                // source cannot use.
                if (!child.getRequirement().test(source)) throw new CommandSyntaxException("Not permitted: " + word);
                return child;
            }
            if (!child.getRequirement().test(source)) continue;
            RequiredArgumentBuilder<?, ?> argument = (RequiredArgumentBuilder<?, ?>) child;
            try {
                arguments.put(argument.getName(), argument.getType().parse(word));
                return child;
            } catch (CommandSyntaxException e) {
                failed = e;
            }
        }
        throw failed != null ? failed : new CommandSyntaxException("Unknown or surplus word: " + word);
    }
}
