/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Hands out a level's chunks, generating each one the first time it is asked for. */
public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        ChunkPos pos = new ChunkPos(x, z);
        level.generated.add(pos);
        return new ChunkAccess(pos);
    }

    /** The stand-in generates at once, so the future is already complete. */
    public CompletableFuture<ChunkAccess> getChunkFuture(int x, int z, ChunkStatus status, boolean create) {
        return CompletableFuture.completedFuture(getChunk(x, z, status, create));
    }
}
