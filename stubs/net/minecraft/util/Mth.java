/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.util;

public final class Mth {
    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
