/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Mth;

/**
 * A player, who joins the server on creation. What the player receives is printed as one line with
 * the name and kept in {@link #received}, and the boss bars shown are kept in {@link #bossBars}.
 */
public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public final List<String> received = new ArrayList<>();
    public final Set<ServerBossEvent> bossBars = new LinkedHashSet<>();
    private final UUID id = UUID.randomUUID();
    private final MinecraftServer server;
    private final String name;
    private final Permissions permissions;
    private ServerLevel level;
    private double x, y, z;
    private boolean spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        this.server = server;
        this.level = level;
        this.name = name;
        this.permissions = new Permissions(permissionLevel);
        server.getPlayerList().getPlayers().add(this);
    }

    public UUID getUUID() {
        return id;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return Mth.floor(x);
    }

    public int getBlockZ() {
        return Mth.floor(z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves the player into another dimension, keeping the position. */
    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public boolean hasDisconnected() {
        return !server.getPlayerList().getPlayers().contains(this);
    }

    public Permissions permissions() {
        return permissions;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    public void sendSystemMessage(Component message) {
        receive(message.getString());
    }

    /** Shows the player one line: printed with the name, and kept. */
    public void receive(String line) {
        System.out.println("[" + name + "] " + line);
        received.add(line);
    }
}
