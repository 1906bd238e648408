// Stand-in for the host (Mojang brigadier), see README: only what the mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the command tree and runs command lines through it. A line is split at spaces; each word
 * goes to a literal child of that name, else to the first argument child whose type parses it. A
 * node whose {@code requires} refuses the source is not there for that source. The last node's
 * command runs; its result is returned.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Runs one command line (without a leading slash) for the source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        String[] words = line.trim().isEmpty() ? new String[0] : line.trim().split(" +");
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        for (String word : words) {
            CommandNode<S> next = null;
            CommandNode<S> literal = node.getChild(word);
            if (literal != null && literal.isLiteral() && literal.canUse(source)) {
                next = literal;
            } else {
                String refused = null;
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.isLiteral() || !child.canUse(source)) continue;
                    try {
                        arguments.put(child.getName(), child.getType().parse(word));
                        next = child;
                        break;
                    } catch (IllegalArgumentException e) {
                        if (refused == null) refused = e.getMessage();
                    }
                }
                if (next == null) {
                    throw new CommandSyntaxException(
                            refused != null ? refused : (node == root ? "Unknown command" : "Incorrect argument for command"),
                            input, cursor);
                }
            }
            node = next;
            cursor = line.indexOf(word, cursor) + word.length();
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException(node == root ? "Unknown command" : "Unknown or incomplete command", input, cursor);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }
}
