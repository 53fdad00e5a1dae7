/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: here always a player, with the player's place and permission level. */
public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public Vec3 getPosition() {
        return new Vec3(player.getX(), player.getY(), player.getZ());
    }

    public MinecraftServer getServer() {
        return player.getServer();
    }

    public ServerLevel getLevel() {
        return player.level();
    }

    public boolean hasPermission(int level) {
        return player.permissions().hasPermission(level);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        player.receive(message.get().getString());
    }
}
