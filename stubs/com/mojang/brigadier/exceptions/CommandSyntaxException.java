// Stand-in for the host (Mojang brigadier), see README: only what the mod uses.
package com.mojang.brigadier.exceptions;

/** A command line that does not parse, names an unknown or refused node, or has a bad argument. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() {
        return input;
    }

    /** Where in the input the error was found. */
    public int getCursor() {
        return cursor;
    }
}
