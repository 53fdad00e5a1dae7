/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** A server for one world folder, with an overworld and a nether; the host advances its ticks. */
public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = Map.of(
            Level.OVERWORLD, new ServerLevel(Level.OVERWORLD), Level.NETHER, new ServerLevel(Level.NETHER));
    private final PlayerList players = new PlayerList();
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Begins the next tick. */
    public void nextTick() {
        tickCount++;
    }

    public PlayerList getPlayerList() {
        return players;
    }

    /** That dimension's level, or null when the server has none. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** A place in the world folder, which is created when missing. */
    public Path getWorldPath(LevelResource resource) {
        try {
            return Files.createDirectories(worldFolder).resolve(resource.id()).normalize();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
