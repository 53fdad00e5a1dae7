package com.renretra.chunkwarm.port;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Callback for registering commands, given the server's dispatcher when its command tree is built.
 */
public interface CommandRegistrationCallback {

    /**
     * Implicitly public static final, so all command listeners share this one Event.
     */
    Event<CommandRegistrationCallback> EVENT = new Event<>();

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess,
            Commands.CommandSelection environment);
}
