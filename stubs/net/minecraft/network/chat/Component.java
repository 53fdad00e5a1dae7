/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.network.chat;

/** A line of chat text. */
public class Component {
    private final String text;

    protected Component(String text) {
        this.text = text;
    }

    public static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    public static MutableComponent empty() {
        return new MutableComponent("");
    }

    public String getString() {
        return text;
    }
}
