/* A small working replacement of the command library, written from its callers in Chunkwarm. */
package com.mojang.brigadier.exceptions;

/** Input that does not fit the command tree, or an argument that does not parse. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
