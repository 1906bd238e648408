// Stand-in for the host (Mojang brigadier), see README: only what the mod uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one space-free token of a command line into a value. */
public interface ArgumentType<T> {
    /** @throws IllegalArgumentException with a readable message when the token is not valid */
    T parse(String token);
}
