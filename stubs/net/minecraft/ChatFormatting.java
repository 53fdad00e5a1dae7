/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft;

public enum ChatFormatting {
    AQUA, GREEN
}
