/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.world.level.storage;

/** A place inside the world folder, relative to it. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
