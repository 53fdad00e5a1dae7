/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.resources;

/** Names an entry of a registry; keys with the same registry and id are equal. */
public record ResourceKey<T>(ResourceKey<?> registry, Identifier identifier) {
    public static <T> ResourceKey<T> create(ResourceKey<?> registry, Identifier id) {
        return new ResourceKey<>(registry, id);
    }
}
