/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.network.protocol;

/** Something sent to a client. */
public interface Packet<T> {
}
