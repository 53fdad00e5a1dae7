package com.renretra.chunkwarm.port;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Callback for HUD rendering, given the {@code GuiGraphics} and the frame
 * {@code DeltaTracker}.
 */
public interface HudRenderCallback {

    /**
     * Implicitly public static final, so all HUD listeners share this one Event.
     */
    Event<HudRenderCallback> EVENT = new Event<>();

    void onHudRender(GuiGraphics context, DeltaTracker deltaTracker);
}
