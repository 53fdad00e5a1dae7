/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** A generated chunk; the stand-in keeps only its place. */
public record ChunkAccess(ChunkPos pos) {
}
