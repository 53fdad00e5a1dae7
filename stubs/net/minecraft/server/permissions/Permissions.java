/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.server.permissions;

/** A player's permission level, 0 to 4, and what each permission needs. */
public record Permissions(int level) {
    /** Held from level 2, the level of the game's operators. */
    public static final int COMMANDS_GAMEMASTER = 2;

    public boolean hasPermission(int needed) {
        return level >= needed;
    }
}
