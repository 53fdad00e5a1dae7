/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.commands;

/** The registries a command tree may look up while it is built; Chunkwarm looks up none. */
public final class CommandBuildContext {
}
