/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent extends Component {
    MutableComponent(String text) {
        super(text);
    }

    /** The stand-in shows no colours, so the style is dropped. */
    public MutableComponent withStyle(ChatFormatting style) {
        return this;
    }
}
