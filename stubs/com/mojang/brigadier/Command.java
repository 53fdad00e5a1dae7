/* A small working replacement of the command library, written from its callers in Chunkwarm. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node runs; the int it returns is the command's result. */
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
