/* A plain stand-in of the game server (Minecraft), just enough for Chunkwarm to run; not the game. */
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** A bar at the top of the screen: a name, a fill between 0 and 1, and a colour. */
public class BossEvent {
    public enum BossBarColor {
        GREEN, YELLOW
    }

    public enum BossBarOverlay {
        NOTCHED_10
    }

    private Component name;
    private float progress = 1;
    private BossBarColor color;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public BossBarColor getColor() {
        return color;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }
}
