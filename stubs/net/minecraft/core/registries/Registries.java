/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registries {
    /** The registry of dimensions, whose keys name the levels. */
    public static final ResourceKey<Object> DIMENSION = new ResourceKey<>(null, Identifier.parse("dimension"));
}
