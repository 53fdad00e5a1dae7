/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
