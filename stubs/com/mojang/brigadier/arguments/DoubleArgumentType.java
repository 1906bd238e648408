// Stand-in for the host (Mojang brigadier), see README: only what the mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** A double within [min, max]; values outside the range are refused while parsing. */
public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double min;
    private final double max;

    private DoubleArgumentType(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    public double getMinimum() {
        return min;
    }

    public double getMaximum() {
        return max;
    }

    /**
     * Refusals here throw IllegalArgumentException, which the stub dispatcher turns into a syntax
     * error; Brigadier's parse reads a StringReader and throws CommandSyntaxException.
     */
    @Override
    public Double parse(String token) {
        double v;
        if (!token.matches("[-0-9.]+")) throw new IllegalArgumentException("Invalid double '" + token + "'");
        try {
            v = Double.parseDouble(token);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid double '" + token + "'");
        }
        if (Double.isNaN(v)) throw new IllegalArgumentException("Invalid double '" + token + "'");
        if (v < min) throw new IllegalArgumentException("Double must not be less than " + min + ", found " + v);
        if (v > max) throw new IllegalArgumentException("Double must not be more than " + max + ", found " + v);
        return v;
    }
}
