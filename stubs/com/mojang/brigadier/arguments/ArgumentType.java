/* A small working replacement of the command library, written from its callers in Chunkwarm. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Turns one word of input into an argument's value. */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
