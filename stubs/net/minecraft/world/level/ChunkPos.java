/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.world.level;

/** A chunk's coordinates: its block coordinates divided by 16. */
public record ChunkPos(int x, int z) {
}
