/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated; the stand-in knows only the finished state. */
public enum ChunkStatus {
    FULL
}
