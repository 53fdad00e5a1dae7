/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.server.level;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar shown to the players added to it; each player keeps the bars it is shown. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) player.bossBars.add(this);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) player.bossBars.remove(this);
    }

    public void removeAllPlayers() {
        List.copyOf(players).forEach(this::removePlayer);
    }

    public Collection<ServerPlayer> getPlayers() {
        return players;
    }
}
