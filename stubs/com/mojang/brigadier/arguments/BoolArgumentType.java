// Stand-in for the host (Mojang brigadier), see README: only what the mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** {@code true} or {@code false}. */
public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(String token) {
        if (token.equals("true")) return true;
        if (token.equals("false")) return false;
        throw new IllegalArgumentException("Invalid boolean, expected true or false but found '" + token + "'");
    }
}
