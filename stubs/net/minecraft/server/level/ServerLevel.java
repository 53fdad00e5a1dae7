/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;

/** A dimension on the server; it records every chunk generated in it, once, in order. */
public class ServerLevel extends Level {
    public final Set<ChunkPos> generated = new LinkedHashSet<>();
    private final WorldBorder border = new WorldBorder();
    private final ServerChunkCache chunks = new ServerChunkCache(this);

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public ServerChunkCache getChunkSource() {
        return chunks;
    }
}
