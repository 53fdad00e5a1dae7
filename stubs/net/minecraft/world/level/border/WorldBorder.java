/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.world.level.border;

import net.minecraft.world.level.ChunkPos;

/** A square around a centre, by default the game's full width around 0, 0. */
public class WorldBorder {
    private double size = 59_999_968, centerX, centerZ;

    /** The full width in blocks. */
    public double getSize() {
        return size;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    /** Whether the whole chunk lies inside. */
    public boolean isWithinBounds(ChunkPos pos) {
        double half = size / 2;
        return pos.x() * 16 >= centerX - half && pos.x() * 16 + 16 <= centerX + half
                && pos.z() * 16 >= centerZ - half && pos.z() * 16 + 16 <= centerZ + half;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }
}
