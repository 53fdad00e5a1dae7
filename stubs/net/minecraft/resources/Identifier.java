/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.resources;

/** A name such as {@code minecraft:overworld}. */
public record Identifier(String namespace, String path) {
    /** Text without a namespace is in {@code minecraft}. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", text)
                : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
